/*
 * Callbacks for block progress and the final download result code.
 */
package com.bravefen.o2vcat.classes.tms;

public interface TmsDownloadListener {
    void onProgressUpdate(int total, int current);
    void onTaskComplete(int result);
}

/*
 * Receives the parsed code/name pairs, or null on failure.
 */
package com.bravefen.o2vcat.classes.tms;

import android.util.Pair;

public interface TmsVersionCheckListener{
    void onTaskComplete(Pair<String , String>[] versionList);
}

/*
 * Parses a response string into application names: the first two characters give a decimal count,
 * followed by fixed 16-character slots, each trimmed. For example, "02" plus 32 characters yields
 * two names.
 */
package com.bravefen.o2vcat.classes;

import java.util.ArrayList;

/**
 * QR Application 데이터 처리
 */

public class QrApplicationList {

    private int count;
    private String applicationData;
    private ArrayList<String> applist;

    public QrApplicationList(String response) {
        // Throws NumberFormatException if the prefix is not numeric, and the loop throws
        // StringIndexOutOfBoundsException if fewer than count * 16 characters follow.
        this.count = Integer.parseInt(response.substring(0, 2));
        this.applicationData = response.substring(2);
        this.applist = new ArrayList<String>();

        for (int i = 0; i < count; ++i) {
            applist.add(applicationData.substring(i * 16, i * 16 + 16).trim());
        }
    }

    public int getCount() {
        return count;
    }

    public String[] getApplist() {
        // Returns a new array on each call, so callers cannot change the stored list through it.
        return applist.toArray(new String[applist.size()]);
    }
}

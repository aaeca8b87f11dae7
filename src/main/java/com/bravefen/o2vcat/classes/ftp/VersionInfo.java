/*
 * Reads a version code and a file URL from JSON. isNewerThan compares that code with the installed
 * one.
 */
package com.bravefen.o2vcat.classes.ftp;

import org.json.JSONException;
import org.json.JSONObject;

// 3. 버전 정보 클래스
public class VersionInfo {
    public int versionCode;
    public String fileUrl;

    public static VersionInfo fromJson(JSONObject json) throws JSONException {
        VersionInfo info = new VersionInfo();

        info.versionCode = json.getInt("versionCode");
        info.fileUrl = json.getString("fileUrl");

        return info;
    }

    public boolean isNewerThan(int currentVersion) {
        // True for any difference in either direction. A server code of 7 against a current code
        // of 9 also returns true.
        return this.versionCode != currentVersion;
    }
}

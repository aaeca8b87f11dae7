/*
 * Reads the minimum and current version codes and a file URL from JSON, and reports whether an
 * update is mandatory. Any missing key makes fromJson throw JSONException.
 */
package com.bravefen.o2vcat.classes.ftp;

import org.json.JSONException;
import org.json.JSONObject;

// 버전 정보 클래스
public class MandatoryVersionInfo {
    public int minVersionCode;
    public int versionCode;
    public String fileUrl;

    public static MandatoryVersionInfo fromJson(JSONObject json) throws JSONException {
        MandatoryVersionInfo info = new MandatoryVersionInfo();

        info.minVersionCode = json.getInt("minVersionCode");
        info.versionCode = json.getInt("versionCode");
        info.fileUrl = json.getString("fileUrl");

        return info;
    }

    public boolean shouldMandatoryUpdate(int currentVersion) {
        // The check is strict: a current version equal to minVersionCode is not a mandatory
        // update.
        return currentVersion < this.minVersionCode;
    }
}

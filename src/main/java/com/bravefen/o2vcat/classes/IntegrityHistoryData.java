/*
 * Holds one row of integrity-check history as five plain values: an auto-type code, a date-time
 * string, a device name, a device version and a result code. The getters and setters read and
 * write the fields directly with no checks.
 */
package com.bravefen.o2vcat.classes;

/**
 * 무결성 검사 테이블 데이터
 */

public class IntegrityHistoryData {

    private int autoType;
    private String dateTime;
    private String deviceName;
    private String deviceVersion;
    private int result;

    /**
     * Starts every field at 0 or an empty string, so the getters return non-null strings until a
     * setter or the full constructor passes null.
     */
    public IntegrityHistoryData() {
        this.autoType = 0;
        this.dateTime = "";
        this.deviceName = "";
        this.deviceVersion = "";
        this.result = 0;
    }

    /**
     * Stores each argument as given; nothing is validated or trimmed.
     */
    public IntegrityHistoryData(int autoType, String dateTime, String deviceName, String deviceVersion, int result) {
        this.autoType = autoType;
        this.dateTime = dateTime;
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
        this.result = result;
    }

    public int getAutoType() {
        return autoType;
    }

    public void setAutoType(int autoType) {
        this.autoType = autoType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}

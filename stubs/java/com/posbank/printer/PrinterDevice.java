/*
 * Stand-in for POSBANK's printer SDK (com.posbank.printer), which is not published: a
 * discovered printer (never created here, see PrinterManager).
 */
package com.posbank.printer;

public class PrinterDevice {
    private int mDeviceType;
    private String mDeviceName;
    private Object mDeviceContext;

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public Object getDeviceContext() {
        return mDeviceContext;
    }
}

/*
 * Stand-in for POSBANK's printer SDK (com.posbank.printer), which is not published. Only
 * printer/Printer_PB uses it, and nothing uses Printer_PB: discovery finds no printer here.
 */
package com.posbank.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class PrinterManager {
    private final HashMap<String, PrinterDevice> mDevices = new HashMap<>();

    public PrinterManager(Context context, Handler handler, Looper looper) {
    }

    public void setSerialPorts(String[] ports) {
    }

    /** Finds nothing (no printer hardware here). */
    public void startDiscovery(int deviceType) {
    }

    public HashMap<String, PrinterDevice> getDeviceList() {
        return mDevices;
    }

    /** No printer can be connected here: null. */
    public Printer connectDevice(PrinterDevice device) {
        return null;
    }
}

package com.bravefen.spcnandroidlib.common;

import android.content.Context;

import com.bravefen.spcnandroidlib.common.PosBank.SerialCommCls_PB;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

/**
 * The serial port every device class talks through. Each Open picks the backend from the port
 * name: "USB[nnn]Product" names go to the USB service (UsbSerialCls, shared by all instances, so
 * the device name is set again before every call), "COMn" names to the POSBANK serial port
 * (SerialCommCls_PB). An open port keeps its backend until it is closed, so an instance can be
 * closed and reopened on another device (e.g. the reader's port reused for the sign pad PIN).
 */
public class SerialCommCls implements SerialPortInterface {

    /** Device role, for the log: 0 sign pad, 1 IC reader, 2 printer, 3 RF reader. */
    private final int mDeviceType;
    private final Context mContext;
    private String mPortName;
    private SerialPortInterface mPort = null;
    private boolean DEBUG = false;

    /**
     * @param deviceType 0 sign pad, 1 IC reader, 2 printer, 3 RF reader (used for the log; the
     *                   port itself is named in Open)
     */
    public SerialCommCls(Context context, int deviceType) {
        mContext = context;
        mDeviceType = deviceType;
        mPortName = "";
    }

    public SerialCommCls(Context context, String portName) {
        mContext = context;
        mDeviceType = -1;
        mPortName = portName;
    }

    public void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    /** The current backend; the shared USB one gets this instance's device name first. */
    private SerialPortInterface port() {
        if (mPort instanceof UsbSerialCls) {
            ((UsbSerialCls) mPort).setDeviceName(mPortName);
        }
        return mPort;
    }

    private void debug(String fmt, Object... args) {
        if (DEBUG) {
            CommonUtil.PrintLogcat("SerialCommCls", "[" + mDeviceType + "][" + mPortName + "] " + fmt, args);
        }
    }

    @Override
    public boolean IsOpen() {
        return mPort != null && port().IsOpen();
    }

    @Override
    public int Open(String portName, String baudRate, String parity, String dataBits, String stopBits, String flowControl, int timeout, int interval) {
        if (mPort == null || !port().IsOpen()) {
            mPortName = portName;
            if (portName != null && portName.startsWith("USB")) {
                mPort = UsbSerialCls.getInstance(mContext);
            } else {
                mPort = new SerialCommCls_PB();
            }
        }
        int ret = port().Open(portName, baudRate, parity, dataBits, stopBits, flowControl, timeout, interval);
        debug("Open %s %s -> %d", portName, baudRate, ret);
        CommonUtil.WriteLog(1, ret, "Serial Open [" + mDeviceType + "] " + portName + " " + baudRate);
        return ret;
    }

    @Override
    public int Clear() {
        return mPort == null ? -1 : port().Clear();
    }

    @Override
    public int ResetSerial(int timeout, int interval) {
        return mPort == null ? -1 : port().ResetSerial(timeout, interval);
    }

    @Override
    public int Close() {
        if (mPort == null) {
            return -1;
        }
        int ret = port().Close();
        debug("Close -> %d", ret);
        return ret;
    }

    @Override
    public int Read_Com_Direct(byte[] data, int index, int length) {
        if (mPort == null) {
            return -1;
        }
        int ret = port().Read_Com_Direct(data, index, length);
        debug("Read %d -> %d", length, ret);
        return ret;
    }

    @Override
    public int Write_Com_Direct(byte[] bytes, int len) {
        if (mPort == null) {
            return -1;
        }
        int ret = port().Write_Com_Direct(bytes, len);
        debug("Write %d -> %d", len, ret);
        return ret;
    }
}

/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which Maven Central does not
 * serve. It drives the device as a USB CDC-ACM serial port: bytes go over the first bulk OUT and
 * come from the first bulk IN endpoint (read by a thread that hands them to the read callback),
 * and the line settings are sent with the CDC SET_LINE_CODING request. Vendor chips
 * (FTDI, CP210x, CH34x, PL2303) that need their own requests are not handled.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbSerialDevice {
    private static final int USB_TIMEOUT_MS = 1000;
    private static final int READ_POLL_MS = 100;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mControlInterface;
    private final UsbInterface mDataInterface;
    private final UsbEndpoint mInEndpoint;
    private final UsbEndpoint mOutEndpoint;
    private volatile boolean mIsOpen = false;
    private volatile UsbSerialInterface.UsbReadCallback mCallback = null;
    private Thread mReadThread = null;

    private int mBaudRate = 9600;
    private int mDataBits = 8;
    private int mStopBits = 1;
    private int mParity = 0;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        mConnection = connection;
        mControlInterface = control;
        mDataInterface = data;
        mInEndpoint = in;
        mOutEndpoint = out;
    }

    /** A serial device on the first interface with bulk IN and OUT endpoints, or null if none. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                control = intf;
            }
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                    in = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                    out = ep;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, control, intf, in, out);
            }
        }
        return null;
    }

    public boolean open() {
        if (mControlInterface != null && !mConnection.claimInterface(mControlInterface, true)) {
            return false;
        }
        if (!mConnection.claimInterface(mDataInterface, true)) {
            return false;
        }
        mIsOpen = true;
        setLineCoding();
        mReadThread = new Thread(this::readLoop, "UsbSerialDevice-read");
        mReadThread.setDaemon(true);
        mReadThread.start();
        return true;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void close() {
        mIsOpen = false;
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        mConnection.releaseInterface(mDataInterface);
        if (mControlInterface != null) {
            mConnection.releaseInterface(mControlInterface);
        }
        mConnection.close();
    }

    public void write(byte[] data) {
        if (mIsOpen && data != null && data.length > 0) {
            mConnection.bulkTransfer(mOutEndpoint, data, data.length, USB_TIMEOUT_MS);
        }
    }

    /** Received bytes go to callback from now on; returns 0. */
    public int read(UsbSerialInterface.UsbReadCallback callback) {
        mCallback = callback;
        return 0;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
        setLineCoding();
    }

    /** 5..8 */
    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
        setLineCoding();
    }

    /** 1: one, 3: one and a half, 2: two */
    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
        setLineCoding();
    }

    /** 0 none, 1 odd, 2 even */
    public void setParity(int parity) {
        mParity = parity;
        setLineCoding();
    }

    /** Only 0 (none) is used; CDC-ACM has no flow control request. */
    public void setFlowControl(int flowControl) {
    }

    private void setLineCoding() {
        if (!mIsOpen || mControlInterface == null) {
            return;
        }
        int stop = mStopBits == 3 ? 1 : (mStopBits == 2 ? 2 : 0);
        byte[] coding = {
                (byte) (mBaudRate & 0xFF), (byte) ((mBaudRate >> 8) & 0xFF),
                (byte) ((mBaudRate >> 16) & 0xFF), (byte) ((mBaudRate >> 24) & 0xFF),
                (byte) stop, (byte) mParity, (byte) mDataBits};
        mConnection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, SET_LINE_CODING, 0, mControlInterface.getId(), coding, coding.length, USB_TIMEOUT_MS);
    }

    private void readLoop() {
        byte[] buf = new byte[Math.max(64, mInEndpoint.getMaxPacketSize())];
        while (mIsOpen) {
            int n = mConnection.bulkTransfer(mInEndpoint, buf, buf.length, READ_POLL_MS);
            UsbSerialInterface.UsbReadCallback cb = mCallback;
            if (n > 0 && cb != null) {
                byte[] data = new byte[n];
                System.arraycopy(buf, 0, data, 0, n);
                cb.onReceivedData(data);
            }
        }
    }
}

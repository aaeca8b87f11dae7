/*
 * Drives one USB device as a serial link through the felhr usbserial library, buffering incoming
 * bytes in a SafeByteBufferQueue. The constructor tries to obtain a device interface, requesting
 * USB permission when it is missing. open loads the interface again if needed, opens and
 * configures it, and registers readQueue::enqueue as the read callback, so received bytes pile up
 * in the queue. read polls that queue until data arrives or the timeout passes, while clear and
 * close empty it. close also drops the interface so the next open loads a fresh one.
 */
package com.bravefen.spcnandroidlib.common.Usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.bravefen.spcnandroidlib.util.SafeByteBufferQueue;

public class UsbSerialCom {
    private static final String TAG = "UsbSerialCom";
    private Context context = null;
    private final SafeByteBufferQueue readQueue = new SafeByteBufferQueue();
    private UsbSerialDevice usbDeviceInterface;

    private final UsbDevice usbDevice;

    public UsbSerialCom(Context context, UsbDevice device) {
        this.context = context.getApplicationContext();
        this.usbDevice = device;
        loadUsbDeviceInterface();
    }
    /**
     * Without permission this only sends the request, which is answered asynchronously, and
     * returns NOT_OPEN with the interface still null; a later open call retries once permission is
     * granted.
     */
    private int loadUsbDeviceInterface() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            // On Android 12 and later a PendingIntent must declare its mutability, hence
            // FLAG_IMMUTABLE there.
            int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.android.example.USB_PERMISSION"), flag);
            usbManager.requestPermission(usbDevice, pi);
            return UsbServiceResult.NOT_OPEN.getValue();
        }
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection != null) {
            usbDeviceInterface = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);
        }
        return (usbDeviceInterface == null ? UsbServiceResult.NOT_OPEN : UsbServiceResult.SUCCESS).getValue();
    }

    public int open(int baudrate, int dataBit, int stopBit, int parity) {
        Log.i(TAG,"open: ");
        this.clear();
        // A negative result from loading ends open with FAILURE.
        if(usbDeviceInterface == null && loadUsbDeviceInterface() < 0) return UsbServiceResult.FAILURE.getValue();
        if (!usbDeviceInterface.isOpen() && !usbDeviceInterface.open())
            return UsbServiceResult.FAILURE.getValue();
        usbDeviceInterface.setBaudRate(baudrate);
        usbDeviceInterface.setDataBits(dataBit);
        usbDeviceInterface.setStopBits(stopBit);
        usbDeviceInterface.setParity(parity);
        usbDeviceInterface.setFlowControl(0);
        // Each chunk received by the library is appended to readQueue for read to drain.
        usbDeviceInterface.read(readQueue::enqueue);
        return UsbServiceResult.SUCCESS.getValue();
    }

    public boolean isOpen() {
        return usbDeviceInterface != null && usbDeviceInterface.isOpen();
    }

    public int write(byte[] data) {
        if (usbDeviceInterface == null || !usbDeviceInterface.isOpen()) {
            return UsbServiceResult.NOT_OPEN.getValue();
        }
        usbDeviceInterface.write(data);
        // Reports the full array length as written without waiting for the transfer.
        return data.length;
    }

    public int read(byte[] data, int index, int length, int timeout_mls) {
        long timeout = System.currentTimeMillis() + timeout_mls;

        while (System.currentTimeMillis() < timeout) {
            // Takes at most what is queued. Example: length 10 with 3 bytes queued dequeues and
            // returns 3. An empty queue is polled every 200 ms, so a 500 ms timeout checks about
            // three times before returning 0.
            int readLen = readQueue.dequeue(data, index, Math.min(length, readQueue.size()));
            if (readLen > 0) {
                return readLen;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports no data.
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return 0;
    }

    public void clear() {
        readQueue.clear();
    }

    public void close() {
        clear();
        if (usbDeviceInterface != null && usbDeviceInterface.isOpen()) {
            usbDeviceInterface.close();
            // Clearing the reference makes the next open call loadUsbDeviceInterface again.
            usbDeviceInterface = null;
        }
    }
}

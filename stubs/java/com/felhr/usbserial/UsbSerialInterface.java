/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which Maven Central does not
 * serve: the callback that receives the bytes read from the device.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

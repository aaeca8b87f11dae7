package com.bravefen.spcnandroidlib.common;

/**
 * Serial port as the device classes use it. Implemented by the USB backend (Usb/UsbSerialCls),
 * the POSBANK COM backend (PosBank/SerialCommCls_PB) and SerialCommCls, which picks one of them.
 */
public interface SerialPortInterface {

    boolean IsOpen();

    /** Opens the port; a result &gt; 0 is success. */
    int Open(String portName, String baudRate, String parity, String dataBits, String stopBits, String flowControl, int timeout, int interval);

    /** Discards received data. */
    int Clear();

    /** Sets the read timeout (ms) and interval again. */
    int ResetSerial(int timeout, int interval);

    int Close();

    /** Reads up to length bytes into data at index: the count read, 0 for none, or &lt; 0 for an error. */
    int Read_Com_Direct(byte[] data, int index, int length);

    /** Writes len bytes: the count written (&gt; 0), or an error. */
    int Write_Com_Direct(byte[] bytes, int len);
}

/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * one COM port as listed by SerialPortManager, with its line settings. The settings are kept
 * only; the port itself is a loopback TCP connection (see SerialPortManager).
 */
package com.posbank.hardware.serial;

public class SerialPortDevice {
    private final String mWindowName;
    private final int mTcpPort;
    private int mBaudrate = 9600;
    private SerialPortByteSize mDataBits = SerialPortByteSize.EightBits;
    private SerialPortParity mParityBits = SerialPortParity.None;
    private SerialPortStopBits mStopBits = SerialPortStopBits.One;
    private SerialPortFlowControl mFlowControl = SerialPortFlowControl.None;

    SerialPortDevice(String windowName, int tcpPort) {
        mWindowName = windowName;
        mTcpPort = tcpPort;
    }

    /** Port name, e.g. "COM1". */
    public String getWindowName() {
        return mWindowName;
    }

    int getTcpPort() {
        return mTcpPort;
    }

    public void setBaudrate(int baudrate) {
        mBaudrate = baudrate;
    }

    public int getBaudrate() {
        return mBaudrate;
    }

    public void setDataBits(SerialPortByteSize dataBits) {
        mDataBits = dataBits;
    }

    public SerialPortByteSize getDataBits() {
        return mDataBits;
    }

    public void setParityBits(SerialPortParity parityBits) {
        mParityBits = parityBits;
    }

    public SerialPortParity getParityBits() {
        return mParityBits;
    }

    public void setStopBits(SerialPortStopBits stopBits) {
        mStopBits = stopBits;
    }

    public SerialPortStopBits getStopBits() {
        return mStopBits;
    }

    public void setFlowControl(SerialPortFlowControl flowControl) {
        mFlowControl = flowControl;
    }

    public SerialPortFlowControl getFlowControl() {
        return mFlowControl;
    }
}

/*
 * Wraps a serial port from the com.posbank.hardware.serial library behind SerialPortInterface,
 * keeping the open port in mPort and using mIsOpen as the open flag. Open finds the device whose
 * window name matches the given port name and maps the text settings for baud rate, data bits,
 * parity, stop bits and flow control onto it. It then opens the device and runs Clear and
 * ResetSerial to flush it and set its timeouts. Every other public method first checks mPort and
 * mIsOpen and returns -4001 when the port is not open, while caught I/O exceptions are logged and
 * reported as -4002. Close resets both fields so that Open can run again.
 */
package com.bravefen.spcnandroidlib.common.PosBank;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortByteSize;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortFlowControl;
import com.posbank.hardware.serial.SerialPortIOException;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.hardware.serial.SerialPortParity;
import com.posbank.hardware.serial.SerialPortStopBits;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SerialPortInterface;

import java.io.IOException;
import java.util.HashMap;

public class SerialCommCls_PB implements SerialPortInterface {

    private static String type = "SERIAL";
    /**
     * Set to true only after openDevice returns a port, and cleared only by a Close whose close
     * call succeeds; while it is true, Open returns 2 without touching the device.
     */
    private boolean mIsOpen = false;
    /**
     * Stays null until Open succeeds and is set back to null by a successful Close; every I/O
     * method requires it to be non-null.
     */
    private SerialPort mPort = null;

    public boolean IsOpen(){
        return mIsOpen;
    }
    /**
     * Result codes: 1 opened, 2 already open, -4004 no device list, -4005 baud text not in the
     * accepted list, -4006 openDevice returned null, -4008 no device has a window name equal to
     * PortName. pTimeout and pInterval go to ResetSerial once the port is open.
     */
    public int Open(String PortName, String BaudRateSet, String ParitySet, String DataBitsSet, String StopBitsSet, String FlowcontrolSet, int pTimeout, int pInterval) {
        if (mIsOpen) {
            return 2;
        }

        int iBaudRate = 0;
        SerialPortByteSize iByteSize = null;
        SerialPortParity iParity = null;
        SerialPortStopBits iStopBits = null;
        SerialPortFlowControl iFlowControl = null;

        HashMap<String, SerialPortDevice> DevList = SerialPortManager.getDeviceList();
        if (DevList == null) {
            return -4004;
        }

        // The first device whose window name equals PortName is configured, opened and the loop
        // breaks; if none match, mIsOpen stays false and the method falls through to -4008.
        for (String S : DevList.keySet()) {
            SerialPortDevice SPDev = DevList.get(S);
            if (!SPDev.getWindowName().equals(PortName)) continue;

            // The baud text must exactly equal one of the listed strings; for example "9600 " with
            // a trailing space matches nothing and returns -4005 before the device is opened or
            // any other setting is applied.
            if (BaudRateSet.equals("300")) {
                iBaudRate = 300;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("600")) {
                iBaudRate = 600;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("1200")) {
                iBaudRate = 1200;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("2400")) {
                iBaudRate = 2400;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("4800")) {
                iBaudRate = 4800;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("9600")) {
                iBaudRate = 9600;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("14400")) {
                iBaudRate = 14400;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("28800")) {
                iBaudRate = 28800;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("38400")) {
                iBaudRate = 38400;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("56000")) {
                iBaudRate = 56000;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("57600")) {
                iBaudRate = 57600;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("115200")) {
                iBaudRate = 115200;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("128000")) {
                iBaudRate = 128000;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("153600")) {
                iBaudRate = 153600;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("230400")) {
                iBaudRate = 230400;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("256000")) {
                iBaudRate = 256000;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("460800")) {
                iBaudRate = 460800;
                SPDev.setBaudrate(iBaudRate);
            } else if (BaudRateSet.equals("921600")) {
                iBaudRate = 921600;
                SPDev.setBaudrate(iBaudRate);
            } else {
                return -4005;
            }

            // Data bits, parity, stop bits and flow control never fail: unknown text falls back to
            // 8 bits, no parity, one stop bit and no flow control. For example, "6 Bit" still
            // configures eight data bits. The i* locals only carry each value to the matching
            // setter.
            if (DataBitsSet.equals("8 Bit")) {
                iByteSize = SerialPortByteSize.EightBits;
                SPDev.setDataBits(iByteSize);
            } else if (DataBitsSet.equals("7 Bit")) {
                iByteSize = SerialPortByteSize.SevenBits;
                SPDev.setDataBits(iByteSize);
            } else {
                iByteSize = SerialPortByteSize.EightBits;
                SPDev.setDataBits(iByteSize);
            }

            if (ParitySet.equals("None")) {
                iParity = SerialPortParity.None;
                SPDev.setParityBits(iParity);
            } else if (ParitySet.equals("Even")) {
                iParity = SerialPortParity.Even;
                SPDev.setParityBits(iParity);
            } else if (ParitySet.equals("Odd")) {
                iParity = SerialPortParity.Odd;
                SPDev.setParityBits(iParity);
            } else {
                iParity = SerialPortParity.None;
                SPDev.setParityBits(iParity);
            }

            if (StopBitsSet.equals("1 Bit")) {
                iStopBits = SerialPortStopBits.One;
                SPDev.setStopBits(iStopBits);
            } else if (StopBitsSet.equals("1.5 Bit")) {
                iStopBits = SerialPortStopBits.OnePointFive;
                SPDev.setStopBits(iStopBits);
            } else if (StopBitsSet.equals("2 Bit")) {
                iStopBits = SerialPortStopBits.Two;
                SPDev.setStopBits(iStopBits);
            } else {
                iStopBits = SerialPortStopBits.One;
                SPDev.setStopBits(iStopBits);
            }

            if (FlowcontrolSet.equals("None")) {
                iFlowControl = SerialPortFlowControl.None;
                SPDev.setFlowControl(iFlowControl);
            } else if (FlowcontrolSet.equals("Software")) {
                iFlowControl = SerialPortFlowControl.Software;
                SPDev.setFlowControl(iFlowControl);
            } else if (FlowcontrolSet.equals("Hardware")) {
                iFlowControl = SerialPortFlowControl.Hardware;
                SPDev.setFlowControl(iFlowControl);
            } else {
                iFlowControl = SerialPortFlowControl.None;
                SPDev.setFlowControl(iFlowControl);
            }

            // The settings applied above take effect here; a null port returns -4006 and leaves
            // mIsOpen false.
            mPort = SerialPortManager.openDevice(SPDev);
            if (mPort == null) {
                return -4006;
            }
            // The flag must be set before Clear and ResetSerial, because both return -4001 while
            // mIsOpen is false; their result codes are ignored here.
            mIsOpen = true;
            this.Clear();
            this.ResetSerial(pTimeout, pInterval);
            break;
        }
        if (mIsOpen) {
            return 1;
        } else {
            return -4008;
        }
    }
    /**
     * Calls the port's flush and returns 1, or -4001 when no port is open.
     */
    public int Clear() {
        if (mPort !=null  && mIsOpen) {
            mPort.flush();
            return 1;
        } else {
            return -4001;
        }
    }
    public int ResetSerial(int pTimeout, int pInterval){
        if (mPort !=null  && mIsOpen) {
            // The interval is passed as the first argument and the timeout as the second, the
            // reverse of this method's own parameter order.
            mPort.setTimeout(pInterval, pTimeout, 1, 0,0);
            return  1;
        } else {
            return -4001;
        }
    }
    public int Close() {
        // If close throws, the exception is logged, -4002 is returned and both fields keep their
        // values, so the port still counts as open and Close can be called again.
        if (mPort != null  && mIsOpen) {
            try {
                mPort.close();
                mIsOpen = false;
                mPort = null;
                return 1;
            }  catch(IOException e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            } catch (Exception e ) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
        } else {
            return -4001;
        }
    }

    private int Read_Com_Available()
    {
        if (mPort !=null && mIsOpen){
            try {
                return mPort.available();
            } catch (SerialPortIOException e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            } catch(Exception e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
        } else{
            return -4001;
        }
    }

    /**
     * Fills pReceiveBuf from pReceiveStart with at most pReceiveWaitLen bytes and returns the
     * number read, or -4001 when not open and -4002 when the first read throws.
     */
    public int Read_Com_Direct(byte[] pReceiveBuf, int pReceiveStart, int pReceiveWaitLen) {

        if (mPort != null  && mIsOpen) {
            try {
                int iLen = mPort.read(pReceiveBuf, pReceiveStart, pReceiveWaitLen);

                // Short read: pull whatever is already buffered, up to the requested length
                if (iLen < pReceiveWaitLen) {
                    int iAvailable = mPort.available();
                    if (iAvailable > 0) {

                        if (iAvailable >(pReceiveWaitLen - iLen))
                            iAvailable = (pReceiveWaitLen - iLen);

                        // Each pass writes after the bytes already read and lowers the remaining
                        // count by what it got. An exception in a later read is logged and ends
                        // the loop, keeping the bytes read so far.
                        while (iAvailable > 0) {
                            int readLen = 0;
                            if (mPort !=null && mIsOpen) {
                                try {
                                    readLen = mPort.read(pReceiveBuf, pReceiveStart + iLen, iAvailable);
                                } catch (Exception e) {
                                    CommonUtil.WriteLogException(e);
                                    break;
                                }
                            }

                            iLen += readLen;
                            iAvailable -= readLen;
                        }
                    }
                }
                // The count can be below pReceiveWaitLen; the caller must check it rather than
                // assume a full buffer.
                return iLen;
            } catch(SerialPortIOException e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
            catch(Exception e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
        } else{
            return -4001;
        }
    }


    public int Write_Com_Direct(byte[] pSendBuf, int pSendLen)
    {
        if (mPort != null  && mIsOpen){
            try {
                // pSendLen is passed through, and the library's return value is handed back as the
                // number of bytes written.
                int wLen = mPort.write(pSendBuf, pSendLen);
                return wLen;
            } catch(SerialPortIOException e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
            catch(Exception e) {
                CommonUtil.WriteLogException(e);
                return -4002;
            }
        } else{
            return -4001;
        }
    }
}

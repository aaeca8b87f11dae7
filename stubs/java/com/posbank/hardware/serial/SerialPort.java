/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * an open COM port. The bytes travel over the loopback TCP connection made by
 * SerialPortManager.openDevice. Read timeouts follow the serial (COMMTIMEOUTS) rule: a read ends
 * when len bytes arrived, when readTotalConst + readTotalMult * len ms have passed, or, once a
 * byte arrived, when no further byte comes within readInterval ms (0: no interval limit).
 */
package com.posbank.hardware.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SerialPort {
    private final SerialPortDevice mDevice;
    private final Socket mSocket;
    private final InputStream mIn;
    private final OutputStream mOut;
    private int mReadInterval = 0;
    private int mReadTotalConst = 0;
    private int mReadTotalMult = 0;

    SerialPort(SerialPortDevice device, Socket socket) throws IOException {
        mDevice = device;
        mSocket = socket;
        mIn = socket.getInputStream();
        mOut = socket.getOutputStream();
    }

    /** Read timeouts in ms; the write timeouts are not needed (a write does not block here). */
    public void setTimeout(int readInterval, int readTotalConst, int readTotalMult, int writeConst, int writeMult) {
        mReadInterval = readInterval;
        mReadTotalConst = readTotalConst;
        mReadTotalMult = readTotalMult;
    }

    /** Discards the bytes received so far. */
    public void flush() {
        try {
            int n;
            while ((n = mIn.available()) > 0) {
                mIn.skip(n);
            }
        } catch (IOException ignore) {
        }
    }

    public int available() throws SerialPortIOException {
        try {
            return mIn.available();
        } catch (IOException e) {
            throw new SerialPortIOException(mDevice.getWindowName() + " available", e);
        }
    }

    /** Bytes read into buf at off (at most len), 0 when none arrived in time. */
    public int read(byte[] buf, int off, int len) throws SerialPortIOException {
        long deadline = System.currentTimeMillis() + mReadTotalConst + (long) mReadTotalMult * len;
        int got = 0;
        try {
            while (got < len) {
                long wait = deadline - System.currentTimeMillis();
                if (got > 0 && mReadInterval > 0) {
                    wait = Math.min(wait, mReadInterval);
                }
                if (wait <= 0) {
                    // Time is up: take only what is already there.
                    int avail = Math.min(mIn.available(), len - got);
                    if (avail <= 0) {
                        break;
                    }
                    got += mIn.read(buf, off + got, avail);
                    continue;
                }
                mSocket.setSoTimeout((int) wait);
                int n;
                try {
                    n = mIn.read(buf, off + got, len - got);
                } catch (SocketTimeoutException e) {
                    if (got > 0 && mReadInterval > 0 || System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    continue;
                }
                if (n < 0) {
                    if (got > 0) {
                        break;
                    }
                    throw new SerialPortIOException(mDevice.getWindowName() + " closed by peer");
                }
                got += n;
            }
        } catch (SerialPortIOException e) {
            throw e;
        } catch (IOException e) {
            throw new SerialPortIOException(mDevice.getWindowName() + " read", e);
        }
        return got;
    }

    /** Writes len bytes of buf; returns len. */
    public int write(byte[] buf, int len) throws SerialPortIOException {
        try {
            mOut.write(buf, 0, len);
            mOut.flush();
            return len;
        } catch (IOException e) {
            throw new SerialPortIOException(mDevice.getWindowName() + " write", e);
        }
    }

    public void close() throws IOException {
        mSocket.close();
    }
}

/*
 * Wraps one TCP connection for request and reply exchanges: open connects and allocates the read
 * buffers, write sends a whole array, readWithTimeout collects one incoming message, and close
 * releases everything. Results come back as int codes rather than exceptions: SUCCESS or a
 * negative FAILURE, TIMEOUT or SOCKET_ERROR, with readWithTimeout returning the received byte
 * count on success. readWithTimeout and write use the streams set by a successful open, so open
 * must come first, and each open builds a fresh socket.
 */
package com.bravefen.o2vcat.classes.tms;

import android.os.SystemClock;

import com.bravefen.o2vcat.classes.ByteArrayWrapper;
import com.bravefen.o2vcat.common.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketCommunication {
    private static final boolean DEBUG = false;
    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = -2;
    public static final int SOCKET_ERROR = -3;
    ByteArrayOutputStream byteArrayOutputStream;
    private byte[] buf;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Size of the chunk array passed to each read and the starting capacity of the accumulator,
     * which grows for longer messages.
     */
    private static final int MAX_BUFFER_SIZE = 6144;

    /**
     * Returns FAILURE when the address is invalid or the connect fails or takes longer than
     * timeout milliseconds.
     */
    public int open(String ip, int port, int timeout) {
        int state = SUCCESS;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket = new Socket();
            socket.connect(socketAddress, timeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            byteArrayOutputStream = new ByteArrayOutputStream(MAX_BUFFER_SIZE);
            buf = new byte[MAX_BUFFER_SIZE];
        } catch (IllegalArgumentException | IOException e) {
            state = FAILURE;
        }

        return state;
    }

    /**
     * A message ends at the first 10 ms of silence after data has arrived, or at end of stream;
     * timeout only bounds the wait for the first byte. Example: timeout 5000 and three bytes
     * arriving after 200 ms; the earlier reads time out and loop, a read returns 3, the next 10 ms
     * silence ends the loop, and 3 is returned with the bytes in buffer.
     */
    public int readWithTimeout(int timeout, ByteArrayWrapper buffer) {
        int state = SOCKET_ERROR;
        long milisecond = SystemClock.elapsedRealtime() + timeout;
        byteArrayOutputStream.reset(); // 이전 데이터 제거
        if(DEBUG) CommonUtil.PrintLogcat("readWithTimeout(%d)", timeout);

        try {
            // The short socket timeout turns each blocking read into a 10 ms poll so the deadline
            // check below gets to run.
            socket.setSoTimeout(10);
        }
        catch (SocketException e) {
            return SOCKET_ERROR;
        }

        boolean isReadTimeout;
        isReadTimeout = false;
        while(true)
        {
            try{
                int count = inputStream.read(buf);

                // End of stream counts as success only when some data came first; otherwise
                // SOCKET_ERROR is returned.
                if (count < 0) {
                    if (isReadTimeout == true)
                        state = SUCCESS;
                    break;
                }

                byteArrayOutputStream.write(buf, 0, count);

                isReadTimeout = true;
            }
            catch(SocketTimeoutException e) {
                if(isReadTimeout == true) {
                    if (DEBUG) CommonUtil.PrintLogcat("SocketTimeoutException");
                    state = SUCCESS;
                    break;
                }
            }
            catch (IOException e) {
                CommonUtil.WriteLogException(e);
                break;
            }

            // Once data has arrived the deadline is no longer checked, so a long message is not
            // cut off at timeout.
            if(isReadTimeout == false && SystemClock.elapsedRealtime() > milisecond ) {
                state = TIMEOUT;
                break;
            }
        }

        if (state == SUCCESS) {
            buffer.bytes = byteArrayOutputStream.toByteArray();
            state = buffer.bytes.length;
        }

        return state;
    }

    public int write(byte[] buffer)
    {
        int state = SUCCESS;
        try {
            outputStream.write(buffer);
        }
        catch (IOException e) {
            state = SOCKET_ERROR;
        }

        return state;
    }

    public void close()
    {
        if (socket != null && !socket.isClosed()) {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
                if(byteArrayOutputStream != null)
                    byteArrayOutputStream.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

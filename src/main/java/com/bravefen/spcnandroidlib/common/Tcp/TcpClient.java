/*
 * Opens a TCP socket to a fixed host and port with a connect timeout, writes byte arrays through
 * its output stream, and closes it. Calls go connect, then any number of send, then disconnect.
 * Each connect makes a new socket, and disconnect clears both fields even when close fails.
 */
package com.bravefen.spcnandroidlib.common.Tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP connection to a network receipt printer ("TCP&lt;host&gt;:&lt;port&gt;" ports): connect, send, disconnect.
 */
public class TcpClient {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final String mHost;
    private final int mPort;
    private Socket mSocket;
    private OutputStream mOut;

    public TcpClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void connect() throws IOException {
        mSocket = new Socket();
        mSocket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
        mOut = mSocket.getOutputStream();
    }

    public void send(byte[] data) throws IOException {
        mOut.write(data);
        mOut.flush();
    }

    public void disconnect() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignore) {
        }
        mSocket = null;
        mOut = null;
    }
}

/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published.
 * It lists the ports COM1..COM6 and opens each as a TCP connection to this machine, so that a
 * device stand-in can answer on it:
 *
 *   COMn  ->  127.0.0.1 : (base + n)
 *
 * where base is the Java system property "posbank.serial.basePort" (default 47100, so COM1 is
 * 47101). Opening fails (null) when nothing listens on that port.
 */
package com.posbank.hardware.serial;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class SerialPortManager {
    public static final String BASE_PORT_PROPERTY = "posbank.serial.basePort";
    public static final int DEFAULT_BASE_PORT = 47100;
    private static final int PORT_COUNT = 6;
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private static int basePort() {
        try {
            return Integer.parseInt(System.getProperty(BASE_PORT_PROPERTY, String.valueOf(DEFAULT_BASE_PORT)).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_BASE_PORT;
        }
    }

    /** COM1..COM6, keyed by their name. */
    public static HashMap<String, SerialPortDevice> getDeviceList() {
        HashMap<String, SerialPortDevice> list = new HashMap<>();
        int base = basePort();
        for (int n = 1; n <= PORT_COUNT; n++) {
            list.put("COM" + n, new SerialPortDevice("COM" + n, base + n));
        }
        return list;
    }

    /** Connects the port to its loopback TCP peer; null when none answers. */
    public static SerialPort openDevice(SerialPortDevice device) {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), device.getTcpPort()), CONNECT_TIMEOUT_MS);
            return new SerialPort(device, socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            return null;
        }
    }
}

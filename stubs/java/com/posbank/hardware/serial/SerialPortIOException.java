/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * the I/O error of a serial port.
 */
package com.posbank.hardware.serial;

import java.io.IOException;

public class SerialPortIOException extends IOException {
    public SerialPortIOException(String message) {
        super(message);
    }

    public SerialPortIOException(String message, Throwable cause) {
        super(message, cause);
    }
}

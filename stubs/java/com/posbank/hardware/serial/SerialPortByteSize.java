/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * the data bits setting of a port.
 */
package com.posbank.hardware.serial;

public enum SerialPortByteSize {
    EightBits, SevenBits
}

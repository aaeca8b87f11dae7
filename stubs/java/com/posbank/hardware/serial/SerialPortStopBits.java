/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * the stop bits setting of a port.
 */
package com.posbank.hardware.serial;

public enum SerialPortStopBits {
    One, OnePointFive, Two
}

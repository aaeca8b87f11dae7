/*
 * Stand-in for POSBANK's serial port SDK (com.posbank.hardware.serial), which is not published:
 * the flow control setting of a port.
 */
package com.posbank.hardware.serial;

public enum SerialPortFlowControl {
    None, Software, Hardware
}

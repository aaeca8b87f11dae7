/*
 * Stand-in for POSBANK's printer SDK (com.posbank.printer), which is not published: a connected
 * printer (never created here, see PrinterManager).
 */
package com.posbank.printer;

public class Printer {
    public void disconnect() {
    }
}

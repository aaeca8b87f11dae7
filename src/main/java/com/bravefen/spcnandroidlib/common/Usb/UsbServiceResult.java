/*
 * Result codes that the USB port methods return as ints: SUCCESS is 1, and each failure is a
 * distinct negative value.
 */
package com.bravefen.spcnandroidlib.common.Usb;

public enum UsbServiceResult {
    SUCCESS(1),
    FAILURE(-1001),
    NO_DEVICE(-1002),
    NOT_OPEN(-1003),
    NOT_SUPPORTED(-1004),
    TIMEOUT(-1005),
    CANCELED(-1006);
    private final int value;
    public int getValue(){return value;}

    UsbServiceResult(int value) {
        this.value = value;
    }
}

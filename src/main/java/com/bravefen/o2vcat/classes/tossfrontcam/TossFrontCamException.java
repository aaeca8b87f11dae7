/*
 * Exception carrying a string error code beside its message; the nested subclass fixes the code to
 * "TIMEOUT".
 */
package com.bravefen.o2vcat.classes.tossfrontcam;

public class TossFrontCamException extends Exception {
    private final String errorCode;

    public TossFrontCamException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static class TossFrontCamTimeoutException extends TossFrontCamException {
        public TossFrontCamTimeoutException(String message) {
            super("TIMEOUT", message);
        }
    }
}

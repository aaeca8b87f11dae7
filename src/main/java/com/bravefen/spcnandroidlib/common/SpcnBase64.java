package com.bravefen.spcnandroidlib.common;

import android.util.Base64;

/**
 * Base64 of the library over android.util.Base64 (flags as there, e.g. 2 = NO_WRAP). Text is
 * EUC-KR, and bad input decodes to an empty array instead of throwing.
 */
public class SpcnBase64 {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static String encodeToString(byte[] input, int offset, int len, int flags) {
        return Base64.encodeToString(input, offset, len, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        try {
            return Base64.decode(input, flags);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    public static byte[] decode(String str, int flags) {
        try {
            return Base64.decode(str, flags);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** Decoded bytes as EUC-KR text. */
    public static String decodeToString(byte[] input, int flags) {
        return new String(decode(input, flags), CommonUtil.EUC_KR);
    }
}

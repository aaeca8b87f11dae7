package com.bravefen.spcnandroidlib.common;

/**
 * C-style search in byte messages.
 */
public class ByteArrayUtil {

    /** Index (&gt;= from) of the first occurrence of needle in hay, or -1. */
    public static int strstr(byte[] hay, int from, byte[] needle) {
        if (hay == null || needle == null || needle.length == 0) {
            return -1;
        }
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    public static int strstr(byte[] hay, int from, String needle) {
        return strstr(hay, from, needle == null ? null : needle.getBytes(CommonUtil.EUC_KR));
    }
}

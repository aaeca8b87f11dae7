package com.bravefen.o2vcat.common;

/**
 * C 문자열 함수(memcmp, strstr, memcpy, memmove)를 byte 배열에 옮긴 것. 전문 버퍼
 * (GlobalVariable.mReversalReqMsg 등)를 위치 단위로 다룰 때 쓴다. 문자열 인자는 플랫폼 기본 문자셋의
 * 바이트로 비교한다 (호출부는 ASCII 태그만 넘긴다).
 */
public class ByteArrayUtil {

    /**
     * Compares the bytes of s with buf from off. Returns 0 when they are equal, otherwise the
     * difference of the first unequal pair as unsigned bytes, like C memcmp.
     */
    public static int memcmp(byte[] buf, int off, String s) {
        byte[] b = s.getBytes();
        for (int i = 0; i < b.length; i++) {
            int d = (buf[off + i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * Returns the index of the first occurrence of needle in buf at or after from, or -1 when
     * there is none.
     */
    public static int strstr(byte[] buf, int from, String needle) {
        return com.bravefen.spcnandroidlib.common.ByteArrayUtil.strstr(buf, from, needle);
    }

    /**
     * Copies len bytes from src[sOff] to dst[dOff]. The ranges must not overlap; use memmove
     * when they may.
     */
    public static void memcpy(byte[] dst, int dOff, byte[] src, int sOff, int len) {
        System.arraycopy(src, sOff, dst, dOff, len);
    }

    /**
     * Copies len bytes from src[sOff] to dst[dOff] as if through a temporary buffer, so the
     * result is right even when dst and src are the same array with overlapping ranges.
     */
    public static void memmove(byte[] dst, int dOff, byte[] src, int sOff, int len) {
        System.arraycopy(src, sOff, dst, dOff, len);
    }
}

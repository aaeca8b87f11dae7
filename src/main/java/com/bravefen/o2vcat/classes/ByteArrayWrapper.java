package com.bravefen.o2vcat.classes;

/**
 * 간단한 클래스 -> byte[].
 */

public class ByteArrayWrapper {
    /**
     * The array is a public field and stays null until someone assigns it.
     */
    public byte[] bytes;
}

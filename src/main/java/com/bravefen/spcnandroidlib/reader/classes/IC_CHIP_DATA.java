/*
 * Holds 25 length-tagged byte fields of IC chip card data and converts them between a reader
 * response and a flat packet. Copy_IC_CHIP_DATA, or the blank Set_IC_CHIP_DATA_Fallback, fills the
 * fields from a READER_RES_MSG. GetPlainIcChipData then writes them in field order as
 * 0x1C-separated runs, and SetPlainIcChipData parses such a packet back into an instance. Each
 * lenN gives how many leading bytes of fieldN are valid, and boundedLen keeps lengths taken from
 * outside within both arrays. Field2 also acts as a switch: when it reads "01", field25 is packed
 * as an extra 25th field.
 */
package com.bravefen.spcnandroidlib.reader.classes;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;

import java.util.Arrays;

public class IC_CHIP_DATA {
    /**
     * Each fieldN buffer pairs with lenN, the count of valid bytes from index 0. The array size
     * caps what boundedLen-guarded copies can store, and fixed lengths assigned elsewhere must fit
     * inside it.
     */
    public byte[] field1 = new byte[13];
    public int len1;

    public byte[] field2 = new byte[3];
    public int len2;

    public byte[] field3 = new byte[3];
    public int len3;

    public byte[] field4 = new byte[67];
    public int len4;

    public byte[] field5 = new byte[33];
    public int len5;

    public byte[] field6 = new byte[2];
    public int len6;

    public byte[] field7 = new byte[17];
    public int len7;

    public byte[] field8 = new byte[17];
    public int len8;

    public byte[] field9 = new byte[3];
    public int len9;

    public byte[] field10 = new byte[9];
    public int len10;

    public byte[] field11 = new byte[5];
    public int len11;

    public byte[] field12 = new byte[11];
    public int len12;

    public byte[] field13 = new byte[7];
    public int len13;

    public byte[] field14 = new byte[3];
    public int len14;

    public byte[] field15 = new byte[5];
    public int len15;

    public byte[] field16 = new byte[7];
    public int len16;

    public byte[] field17 = new byte[7];
    public int len17;

    public byte[] field18 = new byte[3];
    public int len18;

    public byte[] field19 = new byte[9];
    public int len19;

    public byte[] field20 = new byte[3];
    public int len20;

    public byte[] field21 = new byte[5];
    public int len21;

    public byte[] field22 = new byte[5];
    public int len22;

    public byte[] field23 = new byte[5];
    public int len23;

    public byte[] field24 = new byte[2];
    public int len24;

    /**
     * field25 is filled only by the extended case of Copy_IC_CHIP_DATA (8 bytes) or by a 25th
     * packet field in SetPlainIcChipData. GetPlainIcChipData emits it only when field2 reads "01".
     */
    public byte[] field25 = new byte[1025];
    public int len25;



    /**
     * Resets an instance: every length becomes 0 and every buffer is zero-filled, so no bytes from
     * an earlier fill stay in any field.
     */
    public static void Init_IC_CHIP_DATA(IC_CHIP_DATA pst_ICChipData){

        pst_ICChipData.len1 = 0;
        pst_ICChipData.len2 = 0;
        pst_ICChipData.len3 = 0;
        pst_ICChipData.len4 = 0;
        pst_ICChipData.len5 = 0;
        pst_ICChipData.len6 = 0;
        pst_ICChipData.len7 = 0;
        pst_ICChipData.len8 = 0;
        pst_ICChipData.len9 = 0;
        pst_ICChipData.len10 = 0;
        pst_ICChipData.len11 = 0;
        pst_ICChipData.len12 = 0;
        pst_ICChipData.len13 = 0;
        pst_ICChipData.len14 = 0;
        pst_ICChipData.len15 = 0;
        pst_ICChipData.len16 = 0;
        pst_ICChipData.len17 = 0;
        pst_ICChipData.len18 = 0;
        pst_ICChipData.len19 = 0;
        pst_ICChipData.len20 = 0;
        pst_ICChipData.len21 = 0;
        pst_ICChipData.len22 = 0;
        pst_ICChipData.len23 = 0;
        pst_ICChipData.len24 = 0;
        pst_ICChipData.len25 = 0;

        Arrays.fill(pst_ICChipData.field1, (byte)0);
        Arrays.fill(pst_ICChipData.field2, (byte)0);
        Arrays.fill(pst_ICChipData.field3, (byte)0);
        Arrays.fill(pst_ICChipData.field4, (byte)0);
        Arrays.fill(pst_ICChipData.field5, (byte)0);
        Arrays.fill(pst_ICChipData.field6, (byte)0);
        Arrays.fill(pst_ICChipData.field7, (byte)0);
        Arrays.fill(pst_ICChipData.field8, (byte)0);
        Arrays.fill(pst_ICChipData.field9, (byte)0);
        Arrays.fill(pst_ICChipData.field10, (byte)0);
        Arrays.fill(pst_ICChipData.field11, (byte)0);
        Arrays.fill(pst_ICChipData.field12, (byte)0);
        Arrays.fill(pst_ICChipData.field13, (byte)0);
        Arrays.fill(pst_ICChipData.field14, (byte)0);
        Arrays.fill(pst_ICChipData.field15, (byte)0);
        Arrays.fill(pst_ICChipData.field16, (byte)0);
        Arrays.fill(pst_ICChipData.field17, (byte)0);
        Arrays.fill(pst_ICChipData.field18, (byte)0);
        Arrays.fill(pst_ICChipData.field19, (byte)0);
        Arrays.fill(pst_ICChipData.field20, (byte)0);
        Arrays.fill(pst_ICChipData.field21, (byte)0);
        Arrays.fill(pst_ICChipData.field22, (byte)0);
        Arrays.fill(pst_ICChipData.field23, (byte)0);
        Arrays.fill(pst_ICChipData.field24, (byte)0);
        Arrays.fill(pst_ICChipData.field25, (byte)0);
    }

    /**
     * Fills the instance from a normal chip-read response. Field1 and field2 get fixed fillers,
     * and fields 3-7 and 24 copy response fields 21, 23, 25, 27, 29 and 33, clipped to the shorter
     * array. Fields 8-23 are fixed-width slices of response field31 laid end to end. Those slices
     * read field31 bytes 0 to 87 without consulting len31, so field31 must hold at least 88 bytes
     * or arraycopy throws.
     */
    public static void Copy_IC_CHIP_DATA(IC_CHIP_DATA pst_ICChipData, READER_RES_MSG pst_ResMsg){

        pst_ICChipData.len1 = 12;
        // Field1 always becomes 12 spaces and field2 starts as "00". The result-code check below
        // may later switch field2 to "01".
        System.arraycopy("            ".getBytes(), 0, pst_ICChipData.field1, 0, pst_ICChipData.len1);

        pst_ICChipData.len2 = 2;
        System.arraycopy("00".getBytes(), 0, pst_ICChipData.field2, 0, pst_ICChipData.len2);

        // boundedLen turns a negative or oversized response length into an empty or truncated copy
        // instead of an exception. Example: len21 = 5 with a 3-byte field3 and a field21 of at
        // least 3 bytes copies 3 bytes.
        pst_ICChipData.len3 = boundedLen(pst_ResMsg.len21, pst_ResMsg.field21, pst_ICChipData.field3);
        System.arraycopy(pst_ResMsg.field21, 0, pst_ICChipData.field3, 0, pst_ICChipData.len3);

        pst_ICChipData.len4 = boundedLen(pst_ResMsg.len23, pst_ResMsg.field23, pst_ICChipData.field4);
        System.arraycopy(pst_ResMsg.field23, 0, pst_ICChipData.field4, 0, pst_ICChipData.len4);

        pst_ICChipData.len5 = boundedLen(pst_ResMsg.len25, pst_ResMsg.field25, pst_ICChipData.field5);
        System.arraycopy(pst_ResMsg.field25, 0, pst_ICChipData.field5, 0, pst_ICChipData.len5);

        pst_ICChipData.len6 = boundedLen(pst_ResMsg.len27, pst_ResMsg.field27, pst_ICChipData.field6);
        System.arraycopy(pst_ResMsg.field27, 0, pst_ICChipData.field6, 0, pst_ICChipData.len6);

        pst_ICChipData.len7 = boundedLen(pst_ResMsg.len29, pst_ResMsg.field29, pst_ICChipData.field7);
        System.arraycopy(pst_ResMsg.field29, 0, pst_ICChipData.field7, 0, pst_ICChipData.len7);

        // Each slice starts where the previous one ends: 0+16=16, 16+2=18, 18+8=26, and so on up
        // to 84+4=88. Changing one width means shifting every later offset.
        pst_ICChipData.len8 = 16;
        System.arraycopy(pst_ResMsg.field31, 0, pst_ICChipData.field8, 0, pst_ICChipData.len8);

        pst_ICChipData.len9 = 2;
        System.arraycopy(pst_ResMsg.field31, 16, pst_ICChipData.field9, 0, pst_ICChipData.len9);

        pst_ICChipData.len10 = 8;
        System.arraycopy(pst_ResMsg.field31, 18, pst_ICChipData.field10, 0, pst_ICChipData.len10);

        pst_ICChipData.len11 = 4;
        System.arraycopy(pst_ResMsg.field31, 26, pst_ICChipData.field11, 0, pst_ICChipData.len11);

        pst_ICChipData.len12 = 10;
        System.arraycopy(pst_ResMsg.field31, 30, pst_ICChipData.field12, 0, pst_ICChipData.len12);

        pst_ICChipData.len13 = 6;
        System.arraycopy(pst_ResMsg.field31, 40, pst_ICChipData.field13, 0, pst_ICChipData.len13);

        pst_ICChipData.len14 = 2;
        System.arraycopy(pst_ResMsg.field31, 46, pst_ICChipData.field14, 0, pst_ICChipData.len14);

        pst_ICChipData.len15 = 4;
        System.arraycopy(pst_ResMsg.field31, 48, pst_ICChipData.field15, 0, pst_ICChipData.len15);

        pst_ICChipData.len16 = 6;
        System.arraycopy(pst_ResMsg.field31, 52, pst_ICChipData.field16, 0, pst_ICChipData.len16);

        pst_ICChipData.len17 = 6;
        System.arraycopy(pst_ResMsg.field31, 58, pst_ICChipData.field17, 0, pst_ICChipData.len17);

        pst_ICChipData.len18 = 2;
        System.arraycopy(pst_ResMsg.field31, 64, pst_ICChipData.field18, 0, pst_ICChipData.len18);

        pst_ICChipData.len19 = 8;
        System.arraycopy(pst_ResMsg.field31, 66, pst_ICChipData.field19, 0, pst_ICChipData.len19);

        pst_ICChipData.len20 = 2;
        System.arraycopy(pst_ResMsg.field31, 74, pst_ICChipData.field20, 0, pst_ICChipData.len20);

        pst_ICChipData.len21 = 4;
        System.arraycopy(pst_ResMsg.field31, 76, pst_ICChipData.field21, 0, pst_ICChipData.len21);

        pst_ICChipData.len22 = 4;
        System.arraycopy(pst_ResMsg.field31, 80, pst_ICChipData.field22, 0, pst_ICChipData.len22);

        pst_ICChipData.len23 = 4;
        System.arraycopy(pst_ResMsg.field31, 84, pst_ICChipData.field23, 0, pst_ICChipData.len23);

        pst_ICChipData.len24 = boundedLen(pst_ResMsg.len33, pst_ResMsg.field33, pst_ICChipData.field24);
        System.arraycopy(pst_ResMsg.field33, 0, pst_ICChipData.field24, 0, pst_ICChipData.len24);

        // The result code in field39 is examined only when header byte 11 is the character '8'.
        // Otherwise field25 is left as it was and field2 stays "00".
        if(pst_ResMsg.header[11] == '8'){

            // The code string uses at most len39 bytes, clamped into 0..field39.length, decoded
            // with the platform default charset.
            String sResCode = new String(pst_ResMsg.field39, 0, Math.max(0, Math.min(pst_ResMsg.len39, pst_ResMsg.field39.length)));
            // A code that starts with P, V, J, A, C or U and has "0002" at characters 2 to 5
            // selects the extended form. Bytes 8-15 of field39 go to field25 and field2 becomes
            // "01". Example: "Px0002" qualifies when field39 has 16 bytes; "Px0001" does not.
            if(Arrays.stream(new String[]{"P","V","J","A","C", "U"}).anyMatch(sResCode::startsWith)){
                // The length checks keep substring(2, 6) and the 8-byte copy starting at offset 8
                // inside their arrays.
                if(sResCode.length() >= 6 && "0002".equals(sResCode.substring(2, 6)) && pst_ResMsg.field39.length >= 16){
                    pst_ICChipData.len25 = 8;
                    System.arraycopy(pst_ResMsg.field39, 8, pst_ICChipData.field25, 0, pst_ICChipData.len25);
                    pst_ICChipData.len2 = 2;
                    System.arraycopy("01".getBytes(), 0, pst_ICChipData.field2, 0, pst_ICChipData.len2);
                }
            }
        }
    }

    /**
     * Fills the instance for the fallback path. Fields 1, 2 and 8-23 get space fillers of the same
     * widths Copy_IC_CHIP_DATA uses, field6 gets a single space, and fields 3-5 are emptied. Only
     * fields 7 and 24 come from the response (fields 29 and 33). Field25 is not touched, and since
     * field2 is "00" the packer will not emit it.
     */
    public static void Set_IC_CHIP_DATA_Fallback(IC_CHIP_DATA pst_ICChipData, READER_RES_MSG pst_ResMsg){

        pst_ICChipData.len1 = 12;
        System.arraycopy("            ".getBytes(), 0, pst_ICChipData.field1, 0, pst_ICChipData.len1);

        pst_ICChipData.len2 = 2;
        System.arraycopy("00".getBytes(), 0, pst_ICChipData.field2, 0, pst_ICChipData.len2);

        // A zero-length copy moves no bytes. The len of 0 is what makes these fields pack as
        // empty, while any older bytes stay in the buffer beyond that length.
        pst_ICChipData.len3 = 0;
        System.arraycopy("".getBytes(), 0, pst_ICChipData.field3, 0, pst_ICChipData.len3);

        pst_ICChipData.len4 = 0;
        System.arraycopy("".getBytes(), 0, pst_ICChipData.field4, 0, pst_ICChipData.len4);

        pst_ICChipData.len5 = 0;
        System.arraycopy("".getBytes(), 0, pst_ICChipData.field5, 0, pst_ICChipData.len5);

        // Field6 packs as one space, unlike the empty fields 3-5, so it still occupies a byte in
        // the packet.
        pst_ICChipData.len6 = 1;
        System.arraycopy(" ".getBytes(), 0, pst_ICChipData.field6, 0, pst_ICChipData.len6);

        // Even on the fallback path, field7 and field24 carry the response's values, clipped by
        // boundedLen.
        pst_ICChipData.len7 = boundedLen(pst_ResMsg.len29, pst_ResMsg.field29, pst_ICChipData.field7);
        System.arraycopy(pst_ResMsg.field29, 0, pst_ICChipData.field7, 0, pst_ICChipData.len7);

        pst_ICChipData.len8 = 16;
        System.arraycopy("                ".getBytes(), 0, pst_ICChipData.field8, 0, pst_ICChipData.len8);

        pst_ICChipData.len9 = 2;
        System.arraycopy("  ".getBytes(), 0, pst_ICChipData.field9, 0, pst_ICChipData.len9);

        pst_ICChipData.len10 = 8;
        System.arraycopy("        ".getBytes(), 0, pst_ICChipData.field10, 0, pst_ICChipData.len10);

        pst_ICChipData.len11 = 4;
        System.arraycopy("    ".getBytes(), 0, pst_ICChipData.field11, 0, pst_ICChipData.len11);

        pst_ICChipData.len12 = 10;
        System.arraycopy("          ".getBytes(), 0, pst_ICChipData.field12, 0, pst_ICChipData.len12);

        pst_ICChipData.len13 = 6;
        System.arraycopy("      ".getBytes(), 0, pst_ICChipData.field13, 0, pst_ICChipData.len13);

        pst_ICChipData.len14 = 2;
        System.arraycopy("  ".getBytes(), 0, pst_ICChipData.field14, 0, pst_ICChipData.len14);

        pst_ICChipData.len15 = 4;
        System.arraycopy("    ".getBytes(), 0, pst_ICChipData.field15, 0, pst_ICChipData.len15);

        pst_ICChipData.len16 = 6;
        System.arraycopy("      ".getBytes(), 0, pst_ICChipData.field16, 0, pst_ICChipData.len16);

        pst_ICChipData.len17 = 6;
        System.arraycopy("      ".getBytes(), 0, pst_ICChipData.field17, 0, pst_ICChipData.len17);

        pst_ICChipData.len18 = 2;
        System.arraycopy("  ".getBytes(), 0, pst_ICChipData.field18, 0, pst_ICChipData.len18);

        pst_ICChipData.len19 = 8;
        System.arraycopy("        ".getBytes(), 0, pst_ICChipData.field19, 0, pst_ICChipData.len19);

        pst_ICChipData.len20 = 2;
        System.arraycopy("  ".getBytes(), 0, pst_ICChipData.field20, 0, pst_ICChipData.len20);

        pst_ICChipData.len21 = 4;
        System.arraycopy("    ".getBytes(), 0, pst_ICChipData.field21, 0, pst_ICChipData.len21);

        pst_ICChipData.len22 = 4;
        System.arraycopy("    ".getBytes(), 0, pst_ICChipData.field22, 0, pst_ICChipData.len22);

        pst_ICChipData.len23 = 4;
        System.arraycopy("    ".getBytes(), 0, pst_ICChipData.field23, 0, pst_ICChipData.len23);

        pst_ICChipData.len24 = boundedLen(pst_ResMsg.len33, pst_ResMsg.field33, pst_ICChipData.field24);
        System.arraycopy(pst_ResMsg.field33, 0, pst_ICChipData.field24, 0, pst_ICChipData.len24);

    }

    /**
     * Returns len clamped to 0..min(src.length, dst.length). Example: len 20 with 16- and 17-byte
     * arrays gives 16, and len -1 gives 0.
     */
    private static int boundedLen(int len, byte[] src, byte[] dst) {
        return Math.max(0, Math.min(len, Math.min(src.length, dst.length)));
    }

    /**
     * Writes one field into pPacket at nOffset as exactly nFieldLen bytes. When srcField is
     * shorter the rest stays spaces; when longer, only its first nFieldLen bytes are taken.
     * Example: field1 (13 bytes) with len1 12 copies 12 bytes. pPacket must have room up to
     * nOffset+nFieldLen, or Arrays.fill throws.
     */
    private static void tmpAppendLeftJustify(byte[] pPacket, int nOffset, byte[] srcField, int nFieldLen) {
        // The whole span is first filled with spaces (0x20), so any part not covered by srcField
        // goes out as spaces rather than leftover packet bytes.
        Arrays.fill(pPacket, nOffset, nOffset+nFieldLen, (byte)0x20);
        if (srcField.length > nFieldLen) {
            System.arraycopy(srcField, 0, pPacket, nOffset, nFieldLen);
        }
        else {
            System.arraycopy(srcField, 0, pPacket, nOffset, srcField.length);
        }
    }

    /**
     * Packs fields 1-24 in order, each as lenN bytes followed by a 0x1C separator, and returns the
     * total bytes written. Example: with len1 12 and len2 2, field1 fills bytes 0-11, a separator
     * sits at 12, field2 fills 13-14 and the next separator is at 15. The caller's pPacket must
     * hold every length plus one byte per field, and nothing here checks that.
     */
    public static int GetPlainIcChipData(IC_CHIP_DATA pst_ICChipData, byte[] pPacket) {
        int nOffset = 0;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field1, pst_ICChipData.len1);
        nOffset += pst_ICChipData.len1;
        // A separator follows every field, empty ones included. An empty field therefore shows as
        // two adjacent 0x1C bytes, and SetPlainIcChipData still counts field positions correctly.
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field2, pst_ICChipData.len2);
        nOffset += pst_ICChipData.len2;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field3, pst_ICChipData.len3);
        nOffset += pst_ICChipData.len3;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field4, pst_ICChipData.len4);
        nOffset += pst_ICChipData.len4;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field5, pst_ICChipData.len5);
        nOffset += pst_ICChipData.len5;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field6, pst_ICChipData.len6);
        nOffset += pst_ICChipData.len6;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field7, pst_ICChipData.len7);
        nOffset += pst_ICChipData.len7;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field8, pst_ICChipData.len8);
        nOffset += pst_ICChipData.len8;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field9, pst_ICChipData.len9);
        nOffset += pst_ICChipData.len9;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field10, pst_ICChipData.len10);
        nOffset += pst_ICChipData.len10;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field11, pst_ICChipData.len11);
        nOffset += pst_ICChipData.len11;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field12, pst_ICChipData.len12);
        nOffset += pst_ICChipData.len12;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field13, pst_ICChipData.len13);
        nOffset += pst_ICChipData.len13;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field14, pst_ICChipData.len14);
        nOffset += pst_ICChipData.len14;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field15, pst_ICChipData.len15);
        nOffset += pst_ICChipData.len15;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field16, pst_ICChipData.len16);
        nOffset += pst_ICChipData.len16;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field17, pst_ICChipData.len17);
        nOffset += pst_ICChipData.len17;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field18, pst_ICChipData.len18);
        nOffset += pst_ICChipData.len18;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field19, pst_ICChipData.len19);
        nOffset += pst_ICChipData.len19;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field20, pst_ICChipData.len20);
        nOffset += pst_ICChipData.len20;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field21, pst_ICChipData.len21);
        nOffset += pst_ICChipData.len21;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field22, pst_ICChipData.len22);
        nOffset += pst_ICChipData.len22;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field23, pst_ICChipData.len23);
        nOffset += pst_ICChipData.len23;
        pPacket[nOffset++] = (byte) 0x1c;

        tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field24, pst_ICChipData.len24);
        nOffset += pst_ICChipData.len24;
        pPacket[nOffset++] = (byte) 0x1c;

        // Field25 is appended as a 25th field only when field2's first two bytes read "01", the
        // value Copy_IC_CHIP_DATA sets in its extended case. The packet then ends with 25
        // separators instead of 24.
        String icMediaType = CommonUtil.getSpcnByteArrByLength(pst_ICChipData.field2, 0, 2);
        if(icMediaType.equals("01")){
            tmpAppendLeftJustify(pPacket, nOffset, pst_ICChipData.field25, pst_ICChipData.len25);
            nOffset += pst_ICChipData.len25;
            pPacket[nOffset++] = (byte) 0x1c;
        }

        // The returned offset points one past the last separator and equals the packed length.
        return nOffset;
    }

    /**
     * Parses up to nDataLen bytes of pPacket back into the instance. Bytes collect in abTemp until
     * a 0x1C, then the run goes into the field matching the separator count, clipped by boundedLen
     * to that buffer. Fields that never appear keep their earlier contents and lengths, and bytes
     * after the last separator are dropped. Returns 1 when at least 24 fields were stored,
     * otherwise -37.
     */
    public static int SetPlainIcChipData(int nDataLen, byte[] pPacket, IC_CHIP_DATA pst_ICChipData) {
        int nFieldNo = 0;
        int nPos = 0;
        int nPPos = 0;
        // abTemp holds one field at a time. The else-if guard drops bytes beyond its
        // GlobalVariable.MAX_DATA_SIZE length within a single field.
        byte[] abTemp = new byte[GlobalVariable.MAX_DATA_SIZE];
        int nCorrect = 0;

        Arrays.fill(abTemp, (byte) 0);
        // The loop stops at the shorter of nDataLen and the array, so an nDataLen larger than
        // pPacket cannot index past its end.
        for (nPos = 0; nPos < nDataLen && nPos < pPacket.length; nPos++) {

            if (pPacket[nPos] == (byte) 0x1c) {
                // nFieldNo counts separators seen so far. Indexes above 24 match no case, so a
                // 26th field onward is skipped, though it still advances the count.
                switch(nFieldNo){
                    case 0:
                        // nPPos is the byte count of the collected run, and boundedLen caps it at
                        // field1's 13 bytes.
                        pst_ICChipData.len1 = boundedLen(nPPos, abTemp, pst_ICChipData.field1);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field1, 0, pst_ICChipData.len1);
                        nCorrect++;
                        break;
                    case 1:
                        pst_ICChipData.len2 = boundedLen(nPPos, abTemp, pst_ICChipData.field2);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field2, 0, pst_ICChipData.len2);
                        nCorrect++;
                        break;
                    case 2:
                        pst_ICChipData.len3 = boundedLen(nPPos, abTemp, pst_ICChipData.field3);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field3, 0, pst_ICChipData.len3);
                        nCorrect++;
                        break;
                    case 3:
                        pst_ICChipData.len4 = boundedLen(nPPos, abTemp, pst_ICChipData.field4);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field4, 0, pst_ICChipData.len4);
                        nCorrect++;
                        break;
                    case 4:
                        pst_ICChipData.len5 = boundedLen(nPPos, abTemp, pst_ICChipData.field5);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field5, 0, pst_ICChipData.len5);
                        nCorrect++;
                        break;
                    case 5:
                        pst_ICChipData.len6 = boundedLen(nPPos, abTemp, pst_ICChipData.field6);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field6, 0, pst_ICChipData.len6);
                        nCorrect++;
                        break;
                    case 6:
                        pst_ICChipData.len7 = boundedLen(nPPos, abTemp, pst_ICChipData.field7);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field7, 0, pst_ICChipData.len7);
                        nCorrect++;
                        break;
                    case 7:
                        pst_ICChipData.len8 = boundedLen(nPPos, abTemp, pst_ICChipData.field8);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field8, 0, pst_ICChipData.len8);
                        nCorrect++;
                        break;
                    case 8:
                        pst_ICChipData.len9 = boundedLen(nPPos, abTemp, pst_ICChipData.field9);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field9, 0, pst_ICChipData.len9);
                        nCorrect++;
                        break;
                    case 9:
                        pst_ICChipData.len10 = boundedLen(nPPos, abTemp, pst_ICChipData.field10);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field10, 0, pst_ICChipData.len10);
                        nCorrect++;
                        break;
                    case 10:
                        pst_ICChipData.len11 = boundedLen(nPPos, abTemp, pst_ICChipData.field11);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field11, 0, pst_ICChipData.len11);
                        nCorrect++;
                        break;
                    case 11:
                        pst_ICChipData.len12 = boundedLen(nPPos, abTemp, pst_ICChipData.field12);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field12, 0, pst_ICChipData.len12);
                        nCorrect++;
                        break;
                    case 12:
                        pst_ICChipData.len13 = boundedLen(nPPos, abTemp, pst_ICChipData.field13);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field13, 0, pst_ICChipData.len13);
                        nCorrect++;
                        break;
                    case 13:
                        pst_ICChipData.len14 = boundedLen(nPPos, abTemp, pst_ICChipData.field14);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field14, 0, pst_ICChipData.len14);
                        nCorrect++;
                        break;
                    case 14:
                        pst_ICChipData.len15 = boundedLen(nPPos, abTemp, pst_ICChipData.field15);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field15, 0, pst_ICChipData.len15);
                        nCorrect++;
                        break;
                    case 15:
                        pst_ICChipData.len16 = boundedLen(nPPos, abTemp, pst_ICChipData.field16);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field16, 0, pst_ICChipData.len16);
                        nCorrect++;
                        break;
                    case 16:
                        pst_ICChipData.len17 = boundedLen(nPPos, abTemp, pst_ICChipData.field17);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field17, 0, pst_ICChipData.len17);
                        nCorrect++;
                        break;
                    case 17:
                        pst_ICChipData.len18 = boundedLen(nPPos, abTemp, pst_ICChipData.field18);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field18, 0, pst_ICChipData.len18);
                        nCorrect++;
                        break;
                    case 18:
                        pst_ICChipData.len19 = boundedLen(nPPos, abTemp, pst_ICChipData.field19);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field19, 0, pst_ICChipData.len19);
                        nCorrect++;
                        break;
                    case 19:
                        pst_ICChipData.len20 = boundedLen(nPPos, abTemp, pst_ICChipData.field20);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field20, 0, pst_ICChipData.len20);
                        nCorrect++;
                        break;
                    case 20:
                        pst_ICChipData.len21 = boundedLen(nPPos, abTemp, pst_ICChipData.field21);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field21, 0, pst_ICChipData.len21);
                        nCorrect++;
                        break;
                    case 21:
                        pst_ICChipData.len22 = boundedLen(nPPos, abTemp, pst_ICChipData.field22);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field22, 0, pst_ICChipData.len22);
                        nCorrect++;
                        break;
                    case 22:
                        pst_ICChipData.len23 = boundedLen(nPPos, abTemp, pst_ICChipData.field23);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field23, 0, pst_ICChipData.len23);
                        nCorrect++;
                        break;
                    case 23:
                        pst_ICChipData.len24 = boundedLen(nPPos, abTemp, pst_ICChipData.field24);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field24, 0, pst_ICChipData.len24);
                        nCorrect++;
                        break;
                    // Case 24 stores the 25th field, which GetPlainIcChipData writes only when
                    // field2 reads "01".
                    case 24:
                        pst_ICChipData.len25 = boundedLen(nPPos, abTemp, pst_ICChipData.field25);
                        System.arraycopy(abTemp, 0, pst_ICChipData.field25, 0, pst_ICChipData.len25);
                        nCorrect++;
                        break;
                }
                // Clearing the scratch buffer and nPPos after each separator starts the next field
                // at index 0. Two adjacent separators therefore store a zero-length field.
                nFieldNo++;
                Arrays.fill(abTemp, (byte) 0);
                nPPos = 0;
            } else if (nPPos < abTemp.length) {
                abTemp[nPPos] = pPacket[nPos];
                nPPos++;
            }
        } //for...nPos

        // Before returning, the scratch buffer is overwritten with 0xFF and then with zeros, so
        // the bytes of the last collected run are not left in it.
        Arrays.fill(abTemp, (byte) 0xFF);
        Arrays.fill(abTemp, (byte) 0x00);

        // Example: a packet from GetPlainIcChipData without field25 has exactly 24 separators and
        // returns 1. One with field25 stores 25 fields and also passes. A packet cut off before
        // its 24th separator returns -37.
        if (nCorrect >= 24) return 1;
        else return -37;
    }


}

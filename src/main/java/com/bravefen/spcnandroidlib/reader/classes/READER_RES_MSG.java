/*
 * Holds one reader response as a 13-byte header plus twenty byte buffers, each paired with an int
 * giving how many of its bytes are in use. A caller fills buffers one at a time by position
 * through Insert_READER_RES_MSG_INDEX, or splits a single 0x1c-separated chip-data block into
 * seven of them through Insert_OnlyChipData, which calls parseString for each piece.
 * Init_READER_RES_MSG resets an instance for reuse. No other method clears the buffers, so bytes
 * past a field's current length keep what an earlier message left unless Init runs first.
 */
package com.bravefen.spcnandroidlib.reader.classes;

import java.util.Arrays;

public class READER_RES_MSG {
    /**
     * Allocated by the constructor and filled by index 0 of Insert_READER_RES_MSG_INDEX; unlike
     * the other buffers it has no length field, so a caller must know how many bytes are valid.
     */
    public byte[] header;
    /**
     * Each fieldN buffer has a fixed capacity and its lenN counts the valid bytes from index 0; a
     * copy longer than the capacity throws from System.arraycopy instead of being cut short.
     */
    public byte[] field9 = new byte[129];
    public int len9;
    public byte[] field11 = new byte[513];
    public int len11;
    public byte[] field13 = new byte[513];
    public int len13;
    public byte[] field15 = new byte[513];
    public int len15;
    public byte[] field17 = new byte[1025];
    public int len17;
    public byte[] field19 = new byte[513];
    public int len19;
    public byte[] field21 = new byte[265];
    public int len21;
    public byte[] field23 = new byte[67];
    public int len23;
    public byte[] field25 = new byte[1201];
    public int len25;
    public byte[] field27 = new byte[2];
    public int len27;
    public byte[] field29 = new byte[17];
    public int len29;
    public byte[] field31 = new byte[89];
    public int len31;
    public byte[] field33 = new byte[2];
    public int len33;
    public byte[] field35 = new byte[6];
    public int len35;
    public byte[] field37 = new byte[3];
    public int len37;
    public byte[] field39 = new byte[1201];
    public int len39;
    public byte[] field41 = new byte[38];
    public int len41;
    public byte[] field43 = new byte[513];
    public int len43;
    public byte[] field45 = new byte[21];
    public int len45;
    public byte[] field47 = new byte[6];
    public int len47;

    /**
     * The field buffers are already allocated by their initialisers, and every lenN starts at 0 by
     * Java default, so only the header needs creating here.
     */
    public READER_RES_MSG() {
        this.header = new byte[13];
    }

    /**
     * Zeroes every length and every byte of every buffer, header included, so a reused instance
     * carries nothing from the previous message; the arrays are cleared in place rather than
     * replaced, so references to them stay valid.
     */
    public static void Init_READER_RES_MSG(READER_RES_MSG r_msg_packet) {
        r_msg_packet.len9 = 0;
        r_msg_packet.len11 = 0;
        r_msg_packet.len13 = 0;
        r_msg_packet.len15 = 0;
        r_msg_packet.len17 = 0;
        r_msg_packet.len19 = 0;
        r_msg_packet.len21 = 0;
        r_msg_packet.len23 = 0;
        r_msg_packet.len25 = 0;
        r_msg_packet.len27 = 0;
        r_msg_packet.len29 = 0;
        r_msg_packet.len31 = 0;
        r_msg_packet.len33 = 0;
        r_msg_packet.len35 = 0;
        r_msg_packet.len37 = 0;
        r_msg_packet.len39 = 0;
        r_msg_packet.len41 = 0;
        r_msg_packet.len43 = 0;
        r_msg_packet.len45 = 0;
        r_msg_packet.len47 = 0;
        byte b = (byte) 0;
        Arrays.fill(r_msg_packet.header, b);
        Arrays.fill(r_msg_packet.field9, b);
        Arrays.fill(r_msg_packet.field11, b);
        Arrays.fill(r_msg_packet.field13, b);
        Arrays.fill(r_msg_packet.field15, b);
        Arrays.fill(r_msg_packet.field17, b);
        Arrays.fill(r_msg_packet.field19, b);
        Arrays.fill(r_msg_packet.field21, b);
        Arrays.fill(r_msg_packet.field23, b);
        Arrays.fill(r_msg_packet.field25, b);
        Arrays.fill(r_msg_packet.field27, b);
        Arrays.fill(r_msg_packet.field29, b);
        Arrays.fill(r_msg_packet.field31, b);
        Arrays.fill(r_msg_packet.field33, b);
        Arrays.fill(r_msg_packet.field35, b);
        Arrays.fill(r_msg_packet.field37, b);
        Arrays.fill(r_msg_packet.field39, b);
        Arrays.fill(r_msg_packet.field41, b);
        Arrays.fill(r_msg_packet.field43, b);
        Arrays.fill(r_msg_packet.field45, b);
        Arrays.fill(r_msg_packet.field47, b);
    }

    // Copies bytes up to the next FS (0x1c) separator, at most iDataLen bytes
    private static int parseString(byte[] boardByte, int i, byte[] szt, int iDataLen) {
        if (boardByte == null || szt == null) {
            return -1;
        }
        int iResult = 0;
        while (iResult < iDataLen) {
            // Reaching the end of boardByte before the limit or a separator is a failure even
            // after some bytes were copied, so a field ending exactly at the array end is accepted
            // only if it is exactly iDataLen bytes long.
            if (i + iResult >= boardByte.length) {
                return -1;
            }
            if (boardByte[i + iResult] == 28) {
                break;
            }
            szt[iResult] = boardByte[i + iResult];
            iResult++;
        }
        return iResult;
    }

    /**
     * Parses seven fields in fixed order into field21, field23, field25, field27, field29, field31
     * and field33, with at most 2, 66, 32, 1, 16, 88 and 1 bytes, each pair of fields divided by
     * one 0x1c byte. It returns true only when all seven parse; on failure the fields already
     * parsed stay filled.
     */
    public static Boolean Insert_OnlyChipData(READER_RES_MSG r_msg_packet, byte[] boardByte) {
        Boolean bResult = false;

        if (r_msg_packet == null || boardByte == null) {
            return bResult;
        }

        int iIdx = 0, iResult = 0;

        // The parse result is stored as the length before it is checked, so a failing field is
        // left with -1 in its lenN.
        iResult = parseString(boardByte, iIdx, r_msg_packet.field21, 2);
        r_msg_packet.len21 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        // This check rejects a field longer than its limit, since parseString then stops on a
        // non-separator byte, and also input that ends right after a field.
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;
        iResult = parseString(boardByte, iIdx, r_msg_packet.field23, 66);
        r_msg_packet.len23 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;

        // field25 can hold 1201 bytes, but this path accepts at most 32 into it.
        iResult = parseString(boardByte, iIdx, r_msg_packet.field25, 32);
        r_msg_packet.len25 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;

        iResult = parseString(boardByte, iIdx, r_msg_packet.field27, 1);
        r_msg_packet.len27 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;

        iResult = parseString(boardByte, iIdx, r_msg_packet.field29, 16);
        r_msg_packet.len29 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;

        iResult = parseString(boardByte, iIdx, r_msg_packet.field31, 88);
        r_msg_packet.len31 = iResult;
        if (iResult < 0) {
            return bResult;
        }
        iIdx += iResult;
        if (iIdx >= boardByte.length || boardByte[iIdx] != 0x1c) {
            return bResult;
        }
        iIdx += 1;

        // The last field needs no trailing separator, and anything after it is ignored: ending the
        // input with 0x1c then '1' gives len33 = 1 and true, while ending with 0x1c alone fails
        // because parseString runs off the array.
        iResult = parseString(boardByte, iIdx, r_msg_packet.field33, 1);
        r_msg_packet.len33 = iResult;
        if (iResult < 0) {
            return bResult;
        }

        bResult = true;

        return bResult;
    }

    /**
     * Index 0 fills the header; an index k from 1 to 20 fills field(7+2k) and len(7+2k), so 7
     * selects field21/len21 and 20 selects field47/len47. Bytes are always copied from the start
     * of boardByte, and an iLength larger than boardByte or the target buffer makes
     * System.arraycopy throw.
     */
    public static void Insert_READER_RES_MSG_INDEX(READER_RES_MSG r_msg_packet, byte[] boardByte, int iLength, int iIdx) {
        switch (iIdx) {
            case 0:
                // The header has no length field, so the number of bytes copied here is not kept.
                System.arraycopy(boardByte, 0, r_msg_packet.header, 0, iLength);
                return;
            case 1:
                r_msg_packet.len9 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field9, 0, iLength);
                return;
            case 2:
                r_msg_packet.len11 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field11, 0, iLength);
                return;
            case 3:
                r_msg_packet.len13 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field13, 0, iLength);
                return;
            case 4:
                r_msg_packet.len15 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field15, 0, iLength);
                return;
            case 5:
                r_msg_packet.len17 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field17, 0, iLength);
                return;
            case 6:
                r_msg_packet.len19 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field19, 0, iLength);
                return;
            case 7:
                r_msg_packet.len21 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field21, 0, iLength);
                return;
            case 8:
                r_msg_packet.len23 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field23, 0, iLength);
                return;
            case 9:
                r_msg_packet.len25 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field25, 0, iLength);
                return;
            case 10:
                r_msg_packet.len27 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field27, 0, iLength);
                return;
            case 11:
                r_msg_packet.len29 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field29, 0, iLength);
                return;
            case 12:
                r_msg_packet.len31 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field31, 0, iLength);
                return;
            case 13:
                r_msg_packet.len33 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field33, 0, iLength);
                return;
            case 14:
                r_msg_packet.len35 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field35, 0, iLength);
                return;
            case 15:
                r_msg_packet.len37 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field37, 0, iLength);
                return;
            case 16:
                r_msg_packet.len39 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field39, 0, iLength);
                return;
            case 17:
                r_msg_packet.len41 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field41, 0, iLength);
                return;
            case 18:
                r_msg_packet.len43 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field43, 0, iLength);
                return;
            case 19:
                r_msg_packet.len45 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field45, 0, iLength);
                return;
            case 20:
                r_msg_packet.len47 = iLength;
                System.arraycopy(boardByte, 0, r_msg_packet.field47, 0, iLength);
                return;
            // Indexes outside 0..20 leave the packet unchanged.
            default:
                return;
        }
    }
}

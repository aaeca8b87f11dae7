/*
 * Parses one block reply into its total and current block numbers, a has-next flag and the payload
 * bytes. It throws a bare RuntimeException for a response code other than "00" or for any parsing
 * error.
 */
package com.bravefen.o2vcat.classes.tms;

import java.util.Arrays;

public class TmsDownloadBlock {
    public int total;
    public int current;
    String resCode;
    public byte[] data;
    private boolean hasNextCode;

    public boolean hasNext() {
        return hasNextCode;
    }

    /**
     * Fields sit at fixed offsets: total at 30-36, current at 37-43, the next flag at 45 ('Y'
     * means more), the response code at 47-48. The payload runs from just past the second RS found
     * from index 50 on, up to the last three bytes; a 100-byte packet with that RS at 60 yields
     * bytes 61-96.
     */
    public TmsDownloadBlock(byte[] packet) throws RuntimeException {
        final int fieldSeparator = 0x1c;

        final int TOTAL_BLOCK_INDEX = 30;
        final int BLOCK_INDEX = TOTAL_BLOCK_INDEX + 7;
        final int EXISTS_NEXT_BLOCK_INDEX = BLOCK_INDEX + 8;
        final int RESPONSE_CODE_INDEX = EXISTS_NEXT_BLOCK_INDEX + 2;
        final int HASNEXT_DATA_INDEX_OFFSET = 50;
        final int HASNEXT_DATA_TAIL_OFFSET = 3;

        try {
            total = Integer.parseInt(new String(Arrays.copyOfRange(packet, TOTAL_BLOCK_INDEX, TOTAL_BLOCK_INDEX + 7)));
            current = Integer.parseInt(new String(Arrays.copyOfRange(packet, BLOCK_INDEX, BLOCK_INDEX + 7)));
            if(packet[EXISTS_NEXT_BLOCK_INDEX] == (int)'Y') {
                hasNextCode = true;
            }
            else {
                hasNextCode = false;
            }

            resCode = new String(Arrays.copyOfRange(packet, RESPONSE_CODE_INDEX, RESPONSE_CODE_INDEX + 2));
            if(!"00".equals(resCode)) throw new RuntimeException();

            // data starts after the second RS separator
            int i = findSeperator(packet, HASNEXT_DATA_INDEX_OFFSET, fieldSeparator);
            int j = findSeperator(packet, i+1, fieldSeparator);

            data = Arrays.copyOfRange(packet, j+1, packet.length-HASNEXT_DATA_TAIL_OFFSET);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    private int findSeperator(byte[] packet, int startIndex, int type) {
        for(int i=startIndex ; i<packet.length ; i++) {
            if(packet[i] == type) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Checks the C-style byte helpers in ByteArrayUtil. memmove has to copy correctly when source and
 * destination overlap, whichever way the copy runs. memcmp and strstr compare and search starting
 * from a given offset.
 */
package com.bravefen.o2vcat.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteArrayUtilTest {

    @Test
    public void memmoveHandlesOverlapBothWaysAndSearchesFollowC() {
        byte[] right = "0123456789".getBytes();
        // The arguments are destination, offset, source, offset, length. Bytes 0-5 ("012345") land
        // at 2-7, so a plain forward copy would overwrite its own source before reading it.
        ByteArrayUtil.memmove(right, 2, right, 0, 6);
        assertEquals("0101234589", new String(right));

        // The reversal rewrite (SpcnVirtualCardActivity) pulls the tail left over itself.
        byte[] left = "0123456789".getBytes();
        ByteArrayUtil.memmove(left, 1, left, 4, 6);
        assertEquals("0456789789", new String(left));

        byte[] msg = "0000xxxxxxxxxxxxxxxxxxxU\u001DabcdefgVUID123456789012".getBytes();
        assertEquals(0, ByteArrayUtil.memcmp(msg, 23, "U"));
        assertNotEquals(0, ByteArrayUtil.memcmp(msg, 23, "W"));
        // strstr returns the absolute index, not one relative to the start offset. VUID begins at
        // 32, and a search from 33 starts past it, giving -1.
        assertEquals(32, ByteArrayUtil.strstr(msg, 25, "VUID"));
        assertEquals(-1, ByteArrayUtil.strstr(msg, 33, "VUID"));
    }
}

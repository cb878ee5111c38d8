/*
 * Checks the MIDlet's save and text helpers. Ints written at four bytes each read back in order,
 * including 255, -1 and MIN_VALUE. readResource reports the number of lines it reads and readLines
 * returns them.
 */
package pelvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveRecordTest {

    @Test
    public void intsRoundTripAndCrLfLines() {
        PelviVel midlet = Phone.start().midlet;
        int[] values = {0, 255, -1, 123456789, Integer.MIN_VALUE};
        byte[] record = new byte[values.length * 4];
        int offset = 0;
        for (int value : values) {
            offset = midlet.writeInt(value, record, offset);
        }
        assertEquals(record.length, offset);
        // readInt advances readOffset itself, so it is reset before reading from the start.
        midlet.readOffset = 0;
        for (int value : values) {
            assertEquals(value, midlet.readInt(record));
        }

        // The help file's first 30 bytes give one line, returned without its CR LF; a length one
        // over the buffer size reads no lines, and readLines(0) then gives null.
        assertEquals(1, midlet.readResource("/res/texts/help.txt", 0L, 30L));
        assertArrayEquals(new String[] {"Arrows or 2 4 6 8: walk"}, midlet.readLines(1));
        assertEquals(0, midlet.readResource("/res/texts/help.txt", 0L, midlet.bufferSize + 1L));
        assertNull(midlet.readLines(0));
    }
}

package com.ralnotor.troposphere.models;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A table of byte entries read in place from a larger array, with nothing parsed up front: a
 * big-endian int count, then count + 1 int offsets from the table's start (entry i lies between
 * offsets i and i + 1; the last one is the table's end), then the entries.
 */
public class FastVector {
    private final ByteBuffer data;
    private final int start;
    private final int count;

    public FastVector(byte[] data, int start) {
        this.data = ByteBuffer.wrap(data);
        this.start = start;
        this.count = this.data.getInt(start);
    }

    public int getCount() {
        return count;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the table.
     */
    public byte[] getEntry(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("entry " + index + " of " + count);
        }
        return Arrays.copyOfRange(data.array(), offset(index), offset(index + 1));
    }

    /**
     * Where the data after this table starts.
     */
    public int getEnd() {
        return offset(count);
    }

    private int offset(int index) {
        return start + data.getInt(start + 4 + 4 * index);
    }
}

/*
 * Stand-in for the outside class-file library: byte-array reading helper.
 */
package com.ibm.toad.cfparse.utils;

public final class ByteArray {
    private ByteArray() {
    }

    /** Unsigned big-endian 16-bit value at the offset. */
    public static int getShortAtOffset(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }
}

package com.intel.unite.Libs.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BitConverter {

    /**
     * GetBytes(long) and ToLong share this one buffer, so callers must not use them from several
     * threads at once.
     */
    private static final ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES);

    public static byte[] GetBytes(long x) {
        // Big-endian, the ByteBuffer default, unlike the little-endian int and short overloads.
        // Example: 1L gives 00 00 00 00 00 00 00 01.
        longBuffer.putLong(0, x);
        // copy, so later calls don't overwrite the returned array
        byte[] result = longBuffer.array().clone();
        longBuffer.clear();
        return result;
    }

    public static long ToLong(byte[] inBytes, int index) {
        // Reads exactly 8 bytes starting at index, so index + 7 must be inside the array.
        return BitConverter.ToLong(inBytes, index, Long.BYTES);
    }

    /**
     * count must be 8. More overflows the buffer, and fewer leaves getLong short of bytes. Bytes
     * are read big-endian.
     */
    public static long ToLong(byte[] inBytes, int index, int count) {
        longBuffer.put(inBytes, index, count);
        longBuffer.flip();
        long result = longBuffer.getLong();
        longBuffer.clear();
        return result;
    }

    public static int ToInt32(byte[] inBytes, int index) {
        // Little-endian: {1, 0, 0, 0} gives 1. Needs index + 3 inside the array.
        return (inBytes[index] & 0xFF) | ((inBytes[index + 1] & 0xFF) << 8) | ((inBytes[index + 2] & 0xFF) << 16) | ((inBytes[index + 3] & 0xFF) << 24);
    }

    public static byte[] GetBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns a new byte array containing 4 values from the little-endian representation of the value.
     */
    public static byte[] GetBytes(int value) {
        return new byte[]
                {
                        (byte) (value),
                        (byte) (value >> 8),
                        (byte) (value >> 16),
                        (byte) (value >> 24)
                };
    }

    /**
     * Returns a new byte array containing 2 values from the little-endian representation of the value.
     */
    public static byte[] GetBytes(short value) {
        return new byte[]
                {
                        (byte) (value),
                        (byte) (value >> 8)
                };
    }

}

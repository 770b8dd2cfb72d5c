/*
 * Writes bytes as unsigned text from 0 to 255.
 */
package com.intel.unite.unite3.Libs.Models;

import com.thoughtworks.xstream.converters.basic.ByteConverter;

public class UnsignedByteConverter extends ByteConverter {
    private static int toUnsignedInt(byte x)
    {
        // The mask removes sign extension, so byte -1 becomes 255.
        return ((int) x) & 0xff;
    }
    @Override
    public String toString(Object obj) {
        return Integer.toString(toUnsignedInt(((Byte)obj).byteValue()));
    }
}

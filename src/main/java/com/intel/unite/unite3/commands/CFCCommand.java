/*
 * Carries a command id and a byte payload, plus static helpers for the wire format: XML encoding
 * of a command through the XMLSerlizerManager singleton, Java deserialization limited by
 * class-name prefix, conversion between a UUID and 16 big-endian bytes, lowercase hex dumps, and
 * reordering of a GUID string whose first three groups are byte-reversed. getGuidFromByteArray and
 * getBytesForGuid are inverses of each other.
 */
package com.intel.unite.unite3.commands;

import android.util.Log;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.commons.lang3.SerializationException;

public class CFCCommand {

    public int CommandId;
    /**
     * Starts as an empty array rather than null, so DataLength returns 0 for a fresh command.
     */
    public byte[] Data = new byte[0];

    public int DataLength() {
        return Data.length;
    }

    public byte[] ToData(CFCCommand command) {
        // String.getBytes() encodes the XML text with the platform default charset.
        return XMLSerlizerManager.getInstance().toXML(command).getBytes();
    }

    public byte[] ToData() {
        return ToData(this);
    }

    /**
     * Reads back what a command's ToBytes wrote, as SerializationUtils.deserialize does, but only
     * the app's own classes and the java.lang and java.util types of command fields (and arrays of
     * these or of primitives) are resolved. Any other class fails with SerializationException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Strips array brackets, the object marker and the trailing semicolon so arrays
                // are checked by element type: "[Ljava.lang.String;" becomes "java.lang.String",
                // while "[I" becomes "I".
                String name = desc.getName().replaceAll("^\\[+L?|;$", "");
                if (name.length() > 1 && !name.startsWith("com.intel.unite.")
                        && !name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
                    throw new InvalidClassException(desc.getName(), "not a command type");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Stream errors and rejected classes both reach callers as one unchecked exception.
            throw new SerializationException(e);
        }
    }


    public static UUID getGuidFromByteArray(byte[] bytes) {
        // ByteBuffer reads big-endian by default; fewer than 16 bytes throws
        // BufferUnderflowException, and bytes past the 16th are ignored.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return uuid;
    }

    public static byte[] getBytesForGuid(UUID guid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(guid.getMostSignificantBits());
        bb.putLong(guid.getLeastSignificantBits());
        byte[] guidBytes = bb.array();
        Log.d("getBytesForGuid", "UUID: " + guid + " :: " + byteArrayToHexString(guidBytes));
        return guidBytes;
    }



    public static String byteArrayToHexString(byte[] bytes){
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking drops sign extension, so byte -1 becomes 255 and prints "ff"; values under
            // 0x10 get a leading zero, so 0x0a prints "0a" and every byte gives exactly two
            // characters.
            int i = b & 0xFF;
            if(i < 0x10) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(i));
        }
        return builder.toString();
    }

    public static UUID createProperUUID(String OriginalGUID) {
        // Reverse the byte order of the first three groups (little-endian GUID to UUID)
        String beginning = "";

        // Expects the 36-character hyphenated form, and a shorter string throws
        // StringIndexOutOfBoundsException; "33221100-5544-7766-8899-aabbccddeeff" yields
        // "00112233-4455-6677-8899-aabbccddeeff".
        beginning = beginning + OriginalGUID.substring(6, 8);
        beginning = beginning + OriginalGUID.substring(4, 6);
        beginning = beginning + OriginalGUID.substring(2, 4);
        beginning = beginning + OriginalGUID.substring(0, 2);


        beginning = beginning + OriginalGUID.substring(8, 9);


        beginning = beginning + OriginalGUID.substring(11, 13);

        beginning = beginning + OriginalGUID.substring(9, 11);


        beginning = beginning + OriginalGUID.substring(13, 14);

        beginning = beginning + OriginalGUID.substring(16, 18);

        beginning = beginning + OriginalGUID.substring(14, 16);

        // The last two groups and their hyphens are copied unchanged.
        beginning = beginning + OriginalGUID.substring(18, 36);


        return UUID.fromString(beginning);
    }
}

package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Wrapper class to serialize a partial message.
 */


public class PartialMessage extends CFCCommand {
    private static final String TAG = "PartialMessage";

    /**
     * Used to specifiy that what should go into the headers
     */
    byte[] headers = null;
    /**
     * The raw bytes of this fragment, copied into Data on every ToData call.
     */
    byte[] partialData;
    /**
     * The original type of the partial message.
     *
     * For example, SEND_ANNOTATION, etc.
     */
    private int baseCommand;

    public PartialMessage() {
        super();
    }

    /**
     * Sets the command and data of this partial message
     *
     * @param baseCommand   the original type of this message without partialness
     * @param data          the bytes of this message
     */
    public void setMessageData(int baseCommand, byte[] data) {
        this.baseCommand = baseCommand;
        // The 0x40000000 bit marks a partial message, so base 0x15 becomes 0x40000015. A base
        // command must not already use this bit, or the two would be indistinguishable.
        CommandId = 0x40000000 | baseCommand;
        partialData = data;
    }

    public void setHeaders(byte[] headers) {
        this.headers = headers;
    }

    /**
     * The base header plus 8 bytes, for the command id and the length written after the caller's
     * headers in ToData.
     */
    public static int getHeaderLength() {
        return CFCCommand.getHeaderLength()+8;
    }

    public byte[] ToData(){
        Data = partialData;

        // With headers set, the frame is written as headers, command id, length and body;
        // otherwise the base class frames it.
        if (headers != null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                bos.write(headers);
                bos.write(BitConverter.GetBytes(CommandId));
                bos.write(BitConverter.GetBytes(Data.length));
                byte[] payload = super.ToData(false);

                // A mismatch is only logged; the length already written stays Data.length.
                if (Data.length != payload.length){
                    Log.d("sizeTesting", "partial message");
                    Log.d("sizeTesting","reported length: "+Data.length);
                    Log.d("sizeTesting","actual length: "+payload.length);
                }
                bos.write(payload);
            } catch (IOException e){
                Log.e(TAG, "IOException: "+e.toString());
            }
            return bos.toByteArray();
        } else{
            return super.ToData(true);
        }

    }

    @Override
    public boolean getIsPartialMessage() {
        return true;
    }
}

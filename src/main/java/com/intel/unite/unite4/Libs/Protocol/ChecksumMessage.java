/*
 * Builds and checks the checksum record that travels with partial message data. On receipt,
 * toCommand parses the JSON record, compares it against the received partial bytes and leaves the
 * verdict in validChecksome. To send, call setMessageData and optionally setHeaders before ToData.
 * ToData writes a Length, Hash or None record tagged with the base command, then frames it either
 * behind the supplied headers or with the parent's own framing. Both directions use genChecksum,
 * so the sent and checked hash formats match.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class responsible for serializing/deserializing checksum data.
 */

public class ChecksumMessage extends CFCCommand {
    private static final String TAG = "ChecksumMessage";

    public int baseCommand;
    /**
     * Adds 8 bytes to the base CFCCommand header length. On the headers path, ToData writes two
     * BitConverter values, the command id and the payload length, after the supplied headers.
     */
    public static int getHeaderLength() {
        return CFCCommand.getHeaderLength()+8;
    }
    /**
     * Stays null until toCommand decides: true means accepted, false means the Length or Hash
     * comparison failed.
     */
    public Boolean validChecksome = null;

    private int fullLength;

    private byte[] messageData;
    private byte[] headers;
    private String validationType = "None";

    public static ChecksumMessage toCommand(byte[] data, byte[] partialData) {
        try {
            ChecksumMessage message = new ChecksumMessage();
            message.validChecksome = null;
            message.Data = data;
            JSONObject obj;
            String str = new String(data, StandardCharsets.UTF_8);

            // An empty body means no checksum record was attached, so the data is accepted without
            // any comparison.
            if (str.length() == 0){
                //For checksumless operation
                Log.d(TAG, "Validating an empty checksum");
                message.validChecksome = true;
            }else {
                obj = new JSONObject(str);

                String validationType = obj.getString("ValidationType");
                switch (validationType) {
                    case "Length": {
                        Log.d(TAG, "Validating a length checksum");
                        int size = obj.getInt("Length");
                        // The declared length is compared against the partial payload, not against
                        // this record's own bytes.
                        if (size != partialData.length) {
                            message.validChecksome = false;
                        } else {
                            message.validChecksome = true;
                        }
                        break;
                    }
                    case "Hash": {
                        Log.d(TAG, "Validating a hash checksum");
                        String hash = message.genChecksum(partialData);
                        String validationHash = obj.getString("Hash");
                        message.validChecksome = hash.equals(validationHash);
                        break;
                    }
                    // Unknown validation types fall through to default and are accepted, the same
                    // as None.
                    case "None":
                        Log.d(TAG, "Validating a None checksum");
                        // fallthru
                    default:
                        message.validChecksome = true;
                        break;
                }
            }
            return message;
        } catch (Exception e) {
            // A malformed body, a missing required key, or a null hash from genChecksum all land
            // here. In each case toCommand returns null rather than a message with validChecksome
            // false.
            Log.e(TAG, "Parsing exception: " + e.toString());
            return null;
        }
    }

    public void setHeaders(final byte[] headers){
        this.headers = headers;
    }

    public void setMessageData(int baseCommand, int fullLength, byte[] data ){
        this.baseCommand = baseCommand;
        // Sets bit 29 on top of the base command; for example, base command 0x05 becomes
        // 0x20000005.
        CommandId = 0x20000000 | baseCommand;
        this.fullLength = fullLength;
        messageData = data;
    }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, or null if the algorithm is
     * unavailable.
     */
    private String genChecksum(byte[] data){
        String hashString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);

            byte byteData[] = md.digest();

            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair.
                // Byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, gives 511, "1ff",
                // then "ff".
                sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
            }
            hashString = sb.toString();
        } catch ( NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm error: "+e.toString());
        }

        return hashString;
    }

    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {

            String validationType = this.validationType;

            switch(validationType){
                case "Length":{
                    obj.put("ValidationType","Length");
                    obj.put("Length",messageData.length);
                    break;
                }
                case "Hash":{
                    obj.put("ValidationType","Hash");
                    String hash = genChecksum(messageData);
                    obj.put("Hash",hash);
                    break;
                }
                // "Nothing" leaves the object empty and, further down, makes Data a zero-length
                // array, so no checksum record is sent.
                case "Nothing":
                    break;
                case "None":
                default:{
                    obj.put("ValidationType","None");
                    break;
                }

            }

            // DataType records the base command next to the checksum for every type except
            // "Nothing".
            if (!this.validationType.equals("Nothing")) {
                obj.put("DataType", baseCommand);
            }

        } catch (JSONException e) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        if (this.validationType.equals("Nothing")) {
            Data = new byte[0];
        } else {
            Data = obj.toString().getBytes();
        }

        // With headers set, the frame is the headers, the command id, the declared length, then
        // the parent's header-free payload. The length written is Data.length; a mismatch with the
        // payload is only logged.
        if (headers != null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                bos.write(headers);
                bos.write(BitConverter.GetBytes(CommandId));
                bos.write(BitConverter.GetBytes(Data.length));

                byte[] payload = super.ToData(false);

                if (Data.length != payload.length){
                    Log.d("sizeTesting", "checksum difference");
                    Log.d("sizeTesting", "reported length: " + Data.length);
                    Log.d("sizeTesting","actual length: "+payload.length);
                }
                bos.write(payload);
            } catch (IOException e){
                Log.e(TAG, "IOException: "+e.toString());
            }
            return bos.toByteArray();
        } else{
            // Without headers, the parent's ToData(true) produces the whole frame.
            return super.ToData(true);
        }
    }


    /**
     * Always reports itself as a partial message, like PartialMessage.
     */
    public boolean getIsPartialMessage() {
        return true;
    }
}

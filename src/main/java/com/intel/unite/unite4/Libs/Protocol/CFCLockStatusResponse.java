package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Carries the information returned from a command to get the status of the device lock.
 */
public class CFCLockStatusResponse extends CFCCommand {
    private static final String TAG = "CFCLockStatusResponse";

    private String status = null;

    /**
     * Creates a new CFCLockStatusResponse
     */
    public CFCLockStatusResponse() {
        CommandId = CFCCommands.CFC_LOCK_STATUS.getValue();
    }

    /**
     * Given a serialized command String, return a String representing the state of the device lock
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return The state of the device lock, or null on error
     */
    public static String getStatus(byte[] data) {
        try {
            CFCLockStatusResponse resp = new CFCLockStatusResponse();

            resp.Data = data;
            String base = new String(data, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(base);

            // The status string is returned as-is, without mapping to any enum.
            String s = obj.getString("LockStatusId");
            Log.d(TAG, s);

            return s;
        } catch (Exception e) {
            // Any failure, including a missing "LockStatusId", is logged at debug level only and
            // returns null.
            Log.d(TAG, "got a status error");
            Log.d(TAG, e.toString());
        }

        return null;
    }

    /**
     * @return The serialized CFCLockStatusResponse, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        // No fields are serialized here. Whatever Data already holds is sent.
        return super.ToData();
    }
}

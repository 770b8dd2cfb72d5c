/*
 * Stop-desktop-sharing request naming the requester and the target user. ToData serializes the two
 * IDs as JSON under RequesterUserId and TargetUserId, then calls the inherited ToData. toCommand
 * parses the same keys from UTF-8 bytes and returns null if anything fails. Unlike the response
 * classes, it carries no status field.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCStopDesktopSharingRequest extends CFCCommand {

    public UUID RequesterUserId;
    public UUID TargetUserId;

    private final String TAG = CFCStopDesktopSharingRequest.class.getSimpleName();

    public CFCStopDesktopSharingRequest() {
        CommandId = CFCCommands.CFC_STOP_DESKTOP_SHARING_REQUEST_COMMAND.getValue();
    }

    public CFCStopDesktopSharingRequest(UUID inRequesterUserId, UUID inTargetUserId) {
        CommandId = CFCCommands.CFC_STOP_DESKTOP_SHARING_REQUEST_COMMAND.getValue();
        RequesterUserId = inRequesterUserId;
        TargetUserId = inTargetUserId;
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();

        // With a null ID the put throws and is logged at debug level, and the payload goes out
        // missing that key and any key after it.
        try {
            object.put("RequesterUserId", createProperUUID(RequesterUserId.toString()));
            object.put("TargetUserId", createProperUUID(TargetUserId.toString()));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        Data = object.toString().getBytes();
        Log.d(this.getClass().toString(), "Data payload: " + object.toString());
        return super.ToData();
    }

    public static CFCStopDesktopSharingRequest toCommand(byte[] data) {
        try {
            CFCStopDesktopSharingRequest command = new CFCStopDesktopSharingRequest();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCStopDesktopSharingRequest.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);

            // The ID strings go straight to createProperUUID here, without first passing through
            // UUID.fromString.
            command.RequesterUserId = createProperUUID(object.getString("RequesterUserId"));
            command.TargetUserId = createProperUUID(object.getString("TargetUserId"));

            return command;

        } catch (Exception e) {
            // Every parse error ends here: the stack trace is logged and null is returned.
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCStopDesktopSharingRequest.class.toString(), el.toString());
            }
            return null;
        }
    }
}

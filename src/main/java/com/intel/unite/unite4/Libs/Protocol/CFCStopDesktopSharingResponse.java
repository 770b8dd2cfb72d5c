/*
 * Hub reply to a stop-desktop-sharing request, holding a status and the requester and target IDs.
 * ToData writes the status as the enum ordinal plus both IDs as JSON. toCommand reads them back
 * from UTF-8 bytes, fills in Success when the status key is absent, and returns null on any error.
 * Because the ordinal is the wire value, reordering the StopDesktopSharingResponseStatus constants
 * changes how messages are read.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.StopDesktopSharingResponseStatus;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCStopDesktopSharingResponse extends CFCCommand {

    public StopDesktopSharingResponseStatus Status;
    public UUID RequesterUserId;
    public UUID TargetUserId;

    private final String TAG = CFCStopDesktopSharingResponse.class.getSimpleName();

    public CFCStopDesktopSharingResponse() {
        CommandId = CFCCommands.CFC_STOP_DESKTOP_SHARING_RESPONSE_COMMAND.getValue();
    }

    public CFCStopDesktopSharingResponse(
            StopDesktopSharingResponseStatus inSharingResponseStatus,
            UUID inRequesterUserId,
            UUID inTargetUserId) {
        CommandId = CFCCommands.CFC_STOP_DESKTOP_SHARING_RESPONSE_COMMAND.getValue();
        Status = inSharingResponseStatus;
        RequesterUserId = inRequesterUserId;
        TargetUserId = inTargetUserId;
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();

        try {
            // Status must be set before calling. A null Status throws on this first put and the
            // catch logs it, leaving an object with no keys at all.
            object.put("StopDesktopSharingResponseStatus", Status.ordinal());
            object.put("RequesterUserId", createProperUUID(RequesterUserId.toString()));
            object.put("TargetUserId", createProperUUID(TargetUserId.toString()));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        Data = object.toString().getBytes();
        Log.d(this.getClass().toString(), "Data payload: " + object.toString());
        return super.ToData();
    }

    public static CFCStopDesktopSharingResponse toCommand(byte[] data) {
        try {
            CFCStopDesktopSharingResponse command = new CFCStopDesktopSharingResponse();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCStopDesktopSharingResponse.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);
            // The status key is optional on input. When present, its text is parsed as an int and
            // used as an array index, so "0" picks the first constant; an out-of-range index
            // throws and the method returns null.
            if (object.has("StopDesktopSharingResponseStatus")) {
                Integer status = Integer.valueOf(object.getString("StopDesktopSharingResponseStatus"));
                command.Status = StopDesktopSharingResponseStatus.values()[status];
            } else {
                // A message without a status is treated as a successful stop.
                command.Status = StopDesktopSharingResponseStatus.Success;
            }

            // Both IDs are required; a missing key or a malformed UUID string throws and ends in
            // the null return.
            command.RequesterUserId = createProperUUID(UUID.fromString(object.getString("RequesterUserId")));
            command.TargetUserId = createProperUUID(UUID.fromString(object.getString("TargetUserId")));

            return command;

        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCStopDesktopSharingResponse.class.toString(), el.toString());
            }
            return null;
        }
    }
}

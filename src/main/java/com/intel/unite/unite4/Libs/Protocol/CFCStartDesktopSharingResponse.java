/*
 * Carries the hub's answer to a start-desktop-sharing request: a status plus the requesting and
 * target user IDs. toCommand turns received UTF-8 JSON bytes into an instance and returns null on
 * any failure. ToData does the reverse, writing the same three keys before calling the inherited
 * ToData. The status travels as the enum's ordinal, so the order of the
 * StartDesktopSharingResponseStatus constants is part of the message format.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.StartDesktopSharingResponseStatus;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCStartDesktopSharingResponse extends CFCCommand {
    public StartDesktopSharingResponseStatus Status;
    public UUID RequesterUserId;
    public UUID TargetUserId;

    private final String TAG = CFCStartDesktopSharingResponse.class.getSimpleName();

    /**
     * Used by toCommand, which fills the fields afterwards; both constructors set the same command
     * ID.
     */
    public CFCStartDesktopSharingResponse() {
        CommandId = CFCCommands.CFC_START_DESKTOP_SHARING_RESPONSE_COMMAND.getValue();
    }

    public CFCStartDesktopSharingResponse(
            StartDesktopSharingResponseStatus inStartDesktopSharingResponseStatus,
            UUID inRequesterUserId,
            UUID inTargetUserId) {
        CommandId = CFCCommands.CFC_START_DESKTOP_SHARING_RESPONSE_COMMAND.getValue();
        Status = inStartDesktopSharingResponseStatus;
        RequesterUserId = inRequesterUserId;
        TargetUserId = inTargetUserId;
    }

    public static CFCStartDesktopSharingResponse toCommand(byte[] data) {
       try {
            CFCStartDesktopSharingResponse command = new CFCStartDesktopSharingResponse();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCStartDesktopSharingResponse.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);

            // The status text is parsed as an integer and used as an index into values(): "1"
            // selects the second constant, while a non-number or an out-of-range index throws and
            // makes toCommand return null.
            Integer status = Integer.valueOf(object.getString("StartDesktopSharingResponseStatus"));
            command.Status = StartDesktopSharingResponseStatus.values()[status];

            command.RequesterUserId = createProperUUID(UUID.fromString(object.getString("RequesterUserId")));
            command.TargetUserId = createProperUUID(UUID.fromString(object.getString("TargetUserId")));

            return command;

        } catch (Exception e) {
            // Any failure (bad JSON, a missing key, a malformed UUID) logs the stack trace line by
            // line and yields null, so callers must check for null.
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCStartDesktopSharingResponse.class.toString(), el.toString());
            }
            return null;
        }
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();

        // A null field throws inside the try. Keys put before it stay, later ones are skipped, and
        // the partial object is still used as the payload.
        try {
            object.put("StartDesktopSharingResponseStatus", Status.ordinal());
            object.put("RequesterUserId", createProperUUID(RequesterUserId.toString()));
            object.put("TargetUserId", createProperUUID(TargetUserId.toString()));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // Data is filled in first; the inherited ToData is then called and its result returned.
        Data = object.toString().getBytes();
        Log.d(this.getClass().toString(), "Data payload: " + object.toString());
        return super.ToData();
    }
}

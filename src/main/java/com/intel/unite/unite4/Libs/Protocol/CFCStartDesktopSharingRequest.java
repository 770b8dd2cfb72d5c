/*
 * Carries a request to start desktop sharing between two users, identified by target and requester
 * UUIDs. It works in both directions: the constructors and ToData build outgoing JSON with
 * TargetUserId and RequesterUserId, while the static toCommand reads the same two keys from
 * incoming bytes. toCommand returns null on any parse failure. ToData instead logs a failure and
 * still sends whatever was put before it.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCStartDesktopSharingRequest extends CFCCommand {
    public UUID TargetUserId;
    public UUID RequesterUserId;
    private final String TAG = "CFCStartDesktopSharingRequest";

    public CFCStartDesktopSharingRequest() {
        CommandId = CFCCommands.CFC_START_DESKTOP_SHARING_REQUEST_COMMAND.getValue();
    }

    public CFCStartDesktopSharingRequest(UUID inTargetUserId, UUID inRequesterUserId) {
        CommandId = CFCCommands.CFC_START_DESKTOP_SHARING_REQUEST_COMMAND.getValue();
        TargetUserId = inTargetUserId;
        RequesterUserId = inRequesterUserId;
    }

    /**
     * Both ids are required; a missing key makes getString throw, and the method returns null
     * after logging the stack frames.
     */
    public static CFCStartDesktopSharingRequest toCommand(byte[] bytes) {
        try
        {
            CFCStartDesktopSharingRequest cmd = new CFCStartDesktopSharingRequest();
            cmd.Data = bytes;

            String String = new String(bytes, StandardCharsets.UTF_8);
            Log.d(CFCStartDesktopSharingRequest.class.toString(), "String is " + String);


            // Here we need to parse the message
            JSONObject jsonObject = new JSONObject(String);
            cmd.RequesterUserId = createProperUUID(jsonObject.getString("RequesterUserId"));
            cmd.TargetUserId = createProperUUID(jsonObject.getString("TargetUserId"));

            return cmd;
        }
        catch (Exception e)
        {
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCStartDesktopSharingRequest.class.toString(),element.toString());
            }
            return null;
        }

    }

    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // The values are put as UUID objects, and org.json writes them out through toString,
            // so both ids travel as quoted strings. A null id throws here and is only logged at
            // debug level, so that key and any key after it are left out of the payload.
            jsonObject.put("TargetUserId", createProperUUID(TargetUserId.toString()));
            jsonObject.put("RequesterUserId", createProperUUID(RequesterUserId.toString()));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        Data = jsonObject.toString().getBytes();

        Log.d(getClass().toString(),"Data payload: " + jsonObject.toString());

        return super.ToData();
    }

}

/*
 * Builds and parses the JSON payload of a desktop preview request between two users. toCommand
 * turns received bytes into an instance by reading both user ids and a numeric request type, and
 * returns null when any step throws. ToData does the reverse: it writes the three fields into Data
 * and then returns the base class's ToData result.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.PreviewRequestType;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Request asking the target user to capture its desktop as a Bitmap.
 */
public class CFCDesktopFrameRequest extends CFCCommand {

    private final String TAG = "CFCDesktopFrameRequest";

    public PreviewRequestType previewRequestType;
    public UUID RequesterUserId;
    public UUID TargetUserId;

    /**
     * Creates a new CFCDesktopFrameRequest.
     */
    public CFCDesktopFrameRequest() {
        CommandId = CFCCommands.CFC_DESKTOP_FRAME_REQUEST_COMMAND.getValue();
    }

    /**
     * Creates a new CFCDesktopFrameRequest from a serialized command String.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return A new CFCDesktopFrameRequest object
     */
    public static CFCDesktopFrameRequest toCommand(byte[] data) {
        try {
            CFCDesktopFrameRequest request = new CFCDesktopFrameRequest();
            request.Data = data;
            String base = new String(data, StandardCharsets.UTF_8);

            Log.d(KeepAliveEchoResponse.class.toString(), "String is " + base);
            JSONObject obj = new JSONObject(base);

            // Each id is first parsed with UUID.fromString, so a missing key or a malformed id
            // throws, is caught below, and makes the method return null.
            request.TargetUserId = CFCCommand.createProperUUID(UUID.fromString(obj.getString("TargetUserId")));
            request.RequesterUserId = CFCCommand.createProperUUID(UUID.fromString(obj.getString("RequesterUserId")));
            switch (obj.getInt("PreviewRequestType")) {
                case 0:
                    request.previewRequestType = PreviewRequestType.PreviewRequest;
                    break;
                case 1:
                    request.previewRequestType = PreviewRequestType.StopUserConfirmation;
                    break;
                // Any other number leaves previewRequestType null, and the request is still
                // returned.
                default:
                    break;
            }

            return request;
        } catch (Exception e) {
            // Only the stack frames are logged, not the exception message, before control falls
            // through to return null.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCDesktopFrameRequest.class.toString(), element.toString());
            }

        }

        return null;
    }

    /**
     * @return The serialized CFCCommand, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {

        JSONObject obj = new JSONObject();
        try {
            // ordinal() throws on a null previewRequestType; the catch below only logs it, so the
            // id fields that were not yet put are absent from the JSON.
            obj.put("PreviewRequestType", previewRequestType.ordinal());
            obj.put("RequesterUserId", CFCCommand.createProperUUID(RequesterUserId));
            obj.put("TargetUserId", CFCCommand.createProperUUID(TargetUserId));
        } catch(Exception e) {
            Log.d(TAG, e.toString());
        }

        //Update the Data value
        Data = obj.toString().getBytes();

        Log.d(getClass().toString(), "Data payload: " + obj.toString());

        return super.ToData();
    }
}

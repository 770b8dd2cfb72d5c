package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.DropUserRequestReason;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instructs a user to disconnect.
 */
public class CFCDropUserRequest extends CFCCommand {
    public DropUserRequestReason ReasonId;

    public UUID UserId;
    /**
     *  Creates a new CFCDropUserRequest command
     */
    public CFCDropUserRequest() {
        CommandId = CFCCommands.CFC_DROP_USER_REQUEST.getValue();
    }

    /**
     * @return The serialized CFCCommand, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {
            // A null UserId is sent as the all-ones UUID string rather than being left out.
            if(UserId == null)
                obj.put("UserId", "ffffffff-ffff-ffff-ffff-ffffffffffff");
            else
                obj.put("UserId", createProperUUID(UserId.toString()).toString());

            // ReasonId must be non-null. A NullPointerException here is not caught by the
            // JSONException handler, so it escapes ToData.
            obj.put("ReasonId", ReasonId.ordinal());
        }
        catch (JSONException e) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();

        return super.ToData();
    }

    /**
     * Creates a new CFCDropUserRequest from a serialized command String.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return A new CFCDropUserRequest object
     */
    public static CFCDropUserRequest toCommand(byte[] data) {
        try {
            CFCDropUserRequest response = new CFCDropUserRequest();
            response.Data = data;
            String base = new String(data, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(base);
            // Written with ordinal() but read with fromValue(). The round trip holds only while
            // each reason's value equals its ordinal. UserId is not read back and stays null.
            response.ReasonId = DropUserRequestReason.fromValue(obj.getInt("ReasonId"));

            return response;
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCDropUserRequest.class.toString(), element.toString());
            }

        }

        return null;
    }

    /**
     * @return The DropUserRequestReason value as an integer
     */
    public Integer GetReason() {
        // Throws NullPointerException when ReasonId is unset.
        return ReasonId.getValue();
    }
}

/*
 * Requests the current frame of one presentation, identified by Id, at a given FrameType,
 * serialized as a small JSON body.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Commands.RemoteViewCommands;
import com.intel.unite.unite4.Libs.Definitions.FrameType;
import com.intel.unite.unite4.Utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteViewGetFrameRequest extends RemoteViewCommand {
    public UUID Id;
    public FrameType FrameType;

    public RemoteViewGetFrameRequest() {
        super();

        CommandId = RemoteViewCommands.GET_FRAME_REQUEST.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {
            // Id and FrameType must be set first. A null field throws a NullPointerException,
            // which the JSONException handler does not catch.
            obj.put("Id", createProperUUID(Id.toString()).toString());
            // FrameType is sent as its ordinal, the same index the frame response decodes with
            // FrameType.values().
            obj.put("FrameType", FrameType.ordinal());
        } catch (JSONException e) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        com.intel.unite.unite4.Utils.Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();

        return super.ToData();
    }
}

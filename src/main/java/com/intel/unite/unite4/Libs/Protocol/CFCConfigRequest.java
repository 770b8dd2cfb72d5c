package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

/**
 * Requests the configuration from the hub.
 */
public class CFCConfigRequest extends CFCCommand {
    /**
     * Creates a new CFCConfigRequest
     */
    public CFCConfigRequest() {
        CommandId = CFCCommands.CFC_CONFIG_REQUEST.getValue();
    }

    /**
     * @return The serialized CFCCommand, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        // This request has no fields, so the payload is always the empty object "{}".
        JSONObject obj = new JSONObject();
        Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();

        return super.ToData();
    }
}

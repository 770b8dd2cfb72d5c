/*
 * Builds a request whose payload is always the empty JSON object {}, so the command ID alone tells
 * the hub what is asked.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

/**
 * Requests a takeover token from the hub.
 */
public class CFCTakeoverTokenRequest extends CFCCommand {

    public CFCTakeoverTokenRequest() {
        CommandId = CFCCommands.CFC_TAKEOVER_TOKEN_REQUEST.getValue();
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();
        Log.d(this.getClass().toString(), "Data payload: " + object.toString());
        // Data is set from the empty object, then the inherited ToData is called and its result
        // returned.
        Data = object.toString().getBytes();
        return super.ToData();
    }
}

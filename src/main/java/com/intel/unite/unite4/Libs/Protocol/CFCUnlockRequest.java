/*
 * Builds an unlock request whose payload is always the empty JSON object {}; the CFC_UNLOCK
 * command ID carries the meaning.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

/**
 * Unlock request sent to the hub
 */
public class CFCUnlockRequest extends CFCCommand {

    public CFCUnlockRequest() {
        CommandId = CFCCommands.CFC_UNLOCK.getValue();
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

package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

/**
 * Lock command sent to the hub
 */
public class CFCLockRequest extends CFCCommand {
    public CFCLockRequest() {
        // CFCLockResponse uses the same CFC_LOCK command id.
        CommandId = CFCCommands.CFC_LOCK.getValue();
    }

    /**
     * @return The serialized CFCCommand, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {

        // The lock request carries no fields, so the payload is always "{}".
        JSONObject obj = new JSONObject();

        //Update the Data value
        Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();

        return super.ToData();
    }
}

/*
 * Builds the no-operation command, sent under the NOP command id with the empty JSON object {} as
 * its payload.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

public class CFCNOP extends CFCCommand {

    public CFCNOP()
    {
        CommandId = CFCCommands.NOP.getValue();
    }

    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jsonObject.toString());

        Data = jsonObject.toString().getBytes();

        return super.ToData();
    }

    /**
     * Incoming NOP bytes are not parsed; this method always returns null, so a caller handed a NOP
     * gets no command object.
     */
    public static CFCNOP toCommand(byte[] bytes)
    {
        return null;
    }

}

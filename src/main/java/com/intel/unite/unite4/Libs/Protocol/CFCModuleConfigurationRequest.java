/*
 * Builds the outgoing request for the hub's module configuration under the
 * CFC_MODULE_CONFIGURATION_REQUEST id; it takes no parameters, so its payload is the empty JSON
 * object {}.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

public class CFCModuleConfigurationRequest extends CFCCommand {

    public CFCModuleConfigurationRequest()
    {
        CommandId = CFCCommands.CFC_MODULE_CONFIGURATION_REQUEST.getValue();
    }

    /**
     * The payload goes into the inherited Data field before the base ToData, called last, produces
     * the returned bytes.
     */
    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jsonObject.toString());

        Data = jsonObject.toString().getBytes();

        return super.ToData();
    }

}

/*
 * Builds the request for the current session context under the CFC_SESSION_CONTEXT_REQUEST id,
 * with the empty JSON object {} as its payload.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

public class CFCSessionContextRequest extends CFCCommand {

    public CFCSessionContextRequest()
    {
        CommandId = CFCCommands.CFC_SESSION_CONTEXT_REQUEST.getValue();
    }

    /**
     * getBytes() uses the platform default charset, which is UTF-8 on Android; for {} the bytes
     * are the same in any ASCII-compatible charset.
     */
    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jsonObject.toString());

        Data = jsonObject.toString().getBytes();

        return super.ToData();
    }

}

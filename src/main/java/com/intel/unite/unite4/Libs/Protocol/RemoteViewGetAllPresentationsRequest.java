/*
 * Asks for every current presentation; the request carries only its command id and an empty JSON
 * body.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Commands.RemoteViewCommands;

import org.json.JSONObject;

public class RemoteViewGetAllPresentationsRequest extends RemoteViewCommand {
    public RemoteViewGetAllPresentationsRequest() {
        super();

        CommandId = RemoteViewCommands.GET_ALL_PRESENTATIONS_REQUEST.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();

        com.intel.unite.unite4.Utils.Log.d(getClass().toString(), "Data payload: " + obj.toString());
        // The body is always the two bytes "{}", placed in Data before the parent frames it.
        Data = obj.toString().getBytes();
        return super.ToData();
    }
}

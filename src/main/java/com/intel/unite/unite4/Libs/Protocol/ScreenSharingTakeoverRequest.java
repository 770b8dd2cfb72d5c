/*
 * Sends a takeover request: the TAKEOVER_REQUEST id with an empty JSON object as its payload,
 * produced by the inherited ToData once Data is set.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONObject;

public class ScreenSharingTakeoverRequest extends ScreenSharingCommand {
    public ScreenSharingTakeoverRequest() {
        super();
        CommandId = ScreenSharingCommands.TAKEOVER_REQUEST.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject jo = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jo.toString());

        Data = jo.toString().getBytes();

        return super.ToData();
    }
}

/*
 * Builds the keep-alive echo request. The constructor sets the command id and a seconds-based
 * TimestampUtc, and ToData sends a JSON body stamped with the current time.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;

import org.json.JSONObject;

public class KeepAliveEchoRequest extends CFCCommand {
    private final String TAG = "KeepAliveEchoRequest";

    public Long TimestampUtc;

    public KeepAliveEchoRequest() {
        super();

        CommandId = CFCCommands.KEEPALIVE_ECHO_REQUEST.getValue();
        TimestampUtc = System.currentTimeMillis() / 1000;
    }

    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {
            // The sent timestamp is read from the clock at serialization time, in milliseconds and
            // as a decimal string; it is not copied from the TimestampUtc field.
            obj.put("TimestampUtc", Long.toString(System.currentTimeMillis()));
        } catch (Exception e) {
            com.intel.unite.unite4.Utils.Log.d("KeepAliveEchoRequest", e.toString());
        }


        Data = obj.toString().getBytes();
        com.intel.unite.unite4.Utils.Log.d(getClass().toString(), "Data payload: " + obj.toString());
        return super.ToData();
    }

}

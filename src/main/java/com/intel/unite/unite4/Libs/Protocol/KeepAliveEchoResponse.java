/*
 * Parses the peer's reply to a keep-alive echo request, taking the echoed TimestampUtc from a
 * UTF-8 JSON body. toCommand returns null when the body is not valid JSON or lacks that key.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class KeepAliveEchoResponse extends CFCCommand {
    private final String TAG = "KeepAliveEchoResponse";

    public Long TimestampUtc;

    public KeepAliveEchoResponse() {
        super();

        CommandId = CFCCommands.KEEPALIVE_ECHO_RESPONSE.getValue();
    }

    public static KeepAliveEchoResponse toCommand(byte[] data) {
        try {
            KeepAliveEchoResponse response = new KeepAliveEchoResponse();
            response.Data = data;

            String str = new String(data, StandardCharsets.UTF_8);

            com.intel.unite.unite4.Utils.Log.d(KeepAliveEchoResponse.class.toString(), "String is " + str);
            JSONObject obj = new JSONObject(str);
            // org.json's getLong also accepts a numeric string, which matters because the request
            // side writes the timestamp as a string.
            response.TimestampUtc = obj.getLong("TimestampUtc");
            return response;
        } catch (Exception e) {
            for (StackTraceElement ste: e.getStackTrace()) {
                com.intel.unite.unite4.Utils.Log.e(KeepAliveEchoResponse.class.toString(), ste.toString());
            }
            return null;
        }
    }

}

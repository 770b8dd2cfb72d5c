/*
 * Stop request under the STOP_REQUEST id. ToData sends an empty JSON object, while toCommand
 * parses an incoming one and picks up an optional presentation id.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class ScreenSharingStopRequest extends ScreenSharingCommand {
    /**
     * Package-private and null unless a parsed payload carried an "Id"; code outside the package
     * reads it through getPresentationId.
     */
    UUID PresentationId = null;

    public ScreenSharingStopRequest() {
        super();
        CommandId = ScreenSharingCommands.STOP_REQUEST.getValue();
    }

    public UUID getPresentationId() {
        return PresentationId;
    }

    public static ScreenSharingStopRequest toCommand(byte[] data) {
        try {
            ScreenSharingStopRequest res = new ScreenSharingStopRequest();

            res.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingStopRequest.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            // Id is optional: "{}" still yields a command with a null PresentationId, and only a
            // failure while parsing leads to null.
            if (json.has("Id")) {
                res.PresentationId = createProperUUID(json.getString("Id"));
            }

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingStopRequest.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingStopRequest.class.toString(), el.toString());
            }
        }
        return null;
    }

    @Override
    public byte[] ToData() {
        JSONObject jo = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jo.toString());

        Data = jo.toString().getBytes();

        return super.ToData();
    }
}

/*
 * Parses the reply to a start request: a UTF-8 JSON object with a Success flag and a SessionId
 * string, which createProperUUID turns into a UUID. The raw bytes are kept in Data, and any
 * failure is logged and returns null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class ScreenSharingStartResponse extends ScreenSharingCommand {
    public boolean Success;
    public UUID SessionId;

    public static ScreenSharingStartResponse toCommand(byte[] data) {
        try {
            ScreenSharingStartResponse res = new ScreenSharingStartResponse();

            res.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingStartResponse.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            // Both keys are required; a missing one throws before the object is returned, so a
            // caller never gets a half-filled response.
            res.Success = json.getBoolean("Success");
            res.SessionId = createProperUUID(json.getString("SessionId"));

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingStartResponse.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingStartResponse.class.toString(), el.toString());
            }
        }
        return null;
    }
}

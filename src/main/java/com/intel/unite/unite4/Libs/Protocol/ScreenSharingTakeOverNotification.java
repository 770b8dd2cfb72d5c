/*
 * Takeover notice under the TAKEOVER_NOTIFICATION id. ToData sends an empty JSON object, and
 * toCommand reads the display id from an incoming UTF-8 JSON payload into DisplayId.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class ScreenSharingTakeOverNotification extends ScreenSharingCommand {
    private final String TAG = "TakeOverNotification";
    /**
     * Stays null on a command built by the constructor; only toCommand fills it.
     */
    public UUID DisplayId = null;

    public ScreenSharingTakeOverNotification() {
        super();
        CommandId = ScreenSharingCommands.TAKEOVER_NOTIFICATION.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject jo = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jo.toString());

        Data = jo.toString().getBytes();

        return super.ToData();
    }

    public static ScreenSharingTakeOverNotification toCommand(byte[] data) {
        try {
            ScreenSharingTakeOverNotification res = new ScreenSharingTakeOverNotification();

            res.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(jsonString);

            // DisplayId is required. Without it, or with bytes that are not JSON, the error and
            // its stack trace are logged and the method returns null. Unlike the other toCommand
            // methods here, it does not log the raw string first.
            res.DisplayId = createProperUUID(json.getString("DisplayId"));

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingTakeOverNotification.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingTakeOverNotification.class.toString(), el.toString());
            }
        }
        return null;
    }
}

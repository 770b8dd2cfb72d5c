/*
 * Handles the SDP answer message under the SDP_ANSWER id. toCommand parses an incoming UTF-8 JSON
 * payload and takes the SdpAnswer string from it. ToData sends an empty JSON object as its
 * payload.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ScreenSharingSdpAnswer extends ScreenSharingCommand {
    public String SdpAnswer;

    public ScreenSharingSdpAnswer() {
        super();
        CommandId = ScreenSharingCommands.SDP_ANSWER.getValue();
    }

    public static ScreenSharingSdpAnswer toCommand(byte[] data) {
        try {
            ScreenSharingSdpAnswer res = new ScreenSharingSdpAnswer();

            res.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingSdpAnswer.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            // A payload without a string SdpAnswer key, or bytes that are not JSON, make the
            // method log the error and return null.
            res.SdpAnswer = json.getString("SdpAnswer");

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingSdpAnswer.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingSdpAnswer.class.toString(), el.toString());
            }
        }
        return null;
    }

    @Override
    public byte[] ToData() {
        JSONObject jo = new JSONObject();

        Log.d(getClass().toString(), "Data payload: " + jo.toString());

        // getBytes() with no argument uses the platform default charset, while toCommand decodes
        // incoming bytes as UTF-8.
        Data = jo.toString().getBytes();

        return super.ToData();
    }
}

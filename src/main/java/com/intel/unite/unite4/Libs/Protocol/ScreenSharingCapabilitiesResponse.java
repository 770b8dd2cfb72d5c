/*
 * Decodes the reply to a capabilities query from UTF-8 JSON into public fields: screen count,
 * supported codecs, the screens themselves, a mouse port and an IP string. Codecs arrive as
 * integer positions in the Codec enum, the same ordinal form ScreenSharingStartRequest writes.
 * CFCCommand.parseDisplay turns each screen object into a HubDisplay. Any parse failure is logged
 * with its stack trace and yields null instead of a partly filled object.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Libs.Definitions.Codec;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenSharingCapabilitiesResponse extends ScreenSharingCommand {
    public int ScreenCount;
    public ArrayList<Codec> Codecs;
    public ArrayList<HubDisplay> Screens;
    public int HighPerformanceMousePort;
    public String Ip;

    public static ScreenSharingCapabilitiesResponse toCommand(byte[] data) {
        try {
            ScreenSharingCapabilitiesResponse res = new ScreenSharingCapabilitiesResponse();

            res.Data = data;
            res.Codecs = new ArrayList<>();
            res.Screens = new ArrayList<>();

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingCapabilitiesResponse.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            // Every key read below is required; a missing or mistyped one throws JSONException and
            // ends in the null return.
            res.ScreenCount = json.getInt("ScreenCount");
            JSONArray jaCodecs = json.getJSONArray("Codecs");
            for (int i=0; i < jaCodecs.length(); i++) {
                // Each number is an enum index: [0, 2] gives the first and third Codec constants.
                // A number outside the enum's range throws, and the whole call then returns null.
                res.Codecs.add(Codec.values()[jaCodecs.getInt(i)]);
            }

            JSONArray jaScreens = json.getJSONArray("Screens");
            for (int i=0; i<jaScreens.length(); i++) {
                HubDisplay curDisplay = CFCCommand.parseDisplay(jaScreens.getJSONObject(i));
                res.Screens.add(curDisplay);
            }

            res.HighPerformanceMousePort = json.getInt("HighPerformanceMousePort");
            res.Ip = json.getString("Ip");

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingCapabilitiesResponse.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingCapabilitiesResponse.class.toString(), el.toString());
            }
        }
        return null;
    }
}

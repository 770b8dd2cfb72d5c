/*
 * Sends the local SDP offer as JSON under the SDP_OFFER id, and provides a helper that renames a
 * media channel inside an SDP text.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSharingSdpOffer extends ScreenSharingCommand {
    public String SdpOffer;

    public ScreenSharingSdpOffer() {
        super();
        CommandId = ScreenSharingCommands.SDP_OFFER.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject jo = new JSONObject();

        try {
            // org.json drops a key put with a null value, so a null SdpOffer sends an empty
            // object.
            jo.put("SdpOffer", SdpOffer);
        } catch (JSONException ex) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        Log.d(getClass().toString(), "Data payload: " + jo.toString());

        Data = jo.toString().getBytes();

        return super.ToData();
    }

    public String remapWebRtcChannels(String sdp, String oldChannel, String newChannel) {
        StringBuilder newSdp = new StringBuilder();
        // split drops trailing empty strings, and the loop appends CRLF after every line, so the
        // result always ends with one CRLF.
        String[] lines = sdp.split("\r\n");

        for (String line : lines) {
            // The replacement is plain text over the whole line and hits every match. With old "0"
            // and new "video", "a=mid:0" becomes "a=mid:video", but "a=mid:10" becomes
            // "a=mid:1video".
            if (line.contains("a=group:BUNDLE") || line.contains("a=mid:")) {
                newSdp.append(line.replace(oldChannel, newChannel));
            } else {
                newSdp.append(line);
            }

            newSdp.append("\r\n");
        }

        return newSdp.toString();
    }
}

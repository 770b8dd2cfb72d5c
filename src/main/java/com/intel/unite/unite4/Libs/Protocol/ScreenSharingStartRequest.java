/*
 * Builds the request that starts a screen share. It carries the chosen displays with their
 * geometry, the stream width and height, a codec, fixed permission flags and, when one was set, a
 * takeover token. ToJson assembles the object and ToData sends its text. setTakeOverToken must be
 * called before ToData for the token to be included and for the presentation counts to change.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Libs.Definitions.Codec;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Utils.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSharingStartRequest extends ScreenSharingCommand {
    public List<HubDisplay> SelectedDisplays;
    public Codec Codec;
    public int Width;
    public int Height;

    private UUID TakeOverToken = null;

    public ScreenSharingStartRequest() {
        super();
        CommandId = ScreenSharingCommands.START_REQUEST.getValue();
    }

    public void setTakeOverToken(UUID token) {
        TakeOverToken = token;
    }

    public JSONObject ToJson() {
        JSONObject jo = new JSONObject();

        try {
            JSONArray displays = new JSONArray();
            for (HubDisplay curDisplay : SelectedDisplays) {
                JSONObject display = new JSONObject();

                display.put("Id", createProperUUID(curDisplay.Id.toString()));
                display.put("Name", curDisplay.Name);
                display.put("FriendlyName", curDisplay.FriendlyName);
                display.put("IsVirtualExtendedDisplay", curDisplay.IsVirtualExtendedDisplay);
                display.put("IsPrimary", curDisplay.IsPrimary);
                // A takeover replaces the running presentations, so only the new one is counted
                display.put("NumberOfPresentations", (TakeOverToken == null ? curDisplay.NumberOfPresentations : 0) + 1);

                JSONObject displayRect = new JSONObject();
                displayRect.put("X", curDisplay.X);
                displayRect.put("Y", curDisplay.Y);
                displayRect.put("Width", curDisplay.Width);
                displayRect.put("Height", curDisplay.Height);

                display.put("Size", displayRect);

                displays.put(display);
            }

            jo.put("AllowRemoteAnnotations", true);
            jo.put("AllowScreenControl", false);
            jo.put("SelectedDisplays", displays);
            jo.put("Width", Width);
            jo.put("Height", Height);
            // The codec goes out as its enum ordinal, the same integer form the capabilities
            // response maps back with Codec.values().
            jo.put("Codec", Codec.ordinal());

            if (TakeOverToken != null) {
                jo.put("TakeOverToken", CFCCommand.createProperUUID(TakeOverToken));
            }
        } catch (JSONException ex) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        return jo;
    }

    @Override
    public byte[] ToData() {
        Data = ToJson().toString().getBytes();

        return super.ToData();
    }
}

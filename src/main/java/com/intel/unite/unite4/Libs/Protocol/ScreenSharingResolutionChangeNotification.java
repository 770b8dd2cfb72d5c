/*
 * Tells the other side that the shared screen's resolution changed, sending the new height and
 * width as JSON. setNewResolution must be called before ToData; otherwise both values are sent as
 * 0.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSharingResolutionChangeNotification extends ScreenSharingCommand {
    private final String TAG = "ResChangeNotification";

    private int height, width;

    public ScreenSharingResolutionChangeNotification() {
        super();
        CommandId = ScreenSharingCommands.RESOLUTION_CHANGE_NOTIFICATION.getValue();
    }

    /**
     * x is stored as the width and y as the height.
     */
    public void setNewResolution(int x, int y) {
        width = x;
        height = y;
    }

    @Override
    public byte[] ToData() {
        Log.d(TAG, "Changing sreen resolution, X=" + width + ", Y=" + height);

        try {
            JSONObject jo = new JSONObject();

            jo.put("Height",height);
            jo.put("Width",width);

            Log.d(TAG, "Data payload: " + jo.toString());

            Data = jo.toString().getBytes();
        } catch (JSONException ex) {
            Log.e(TAG, "JSON exception: " + ex.toString());
        }

        return super.ToData();
    }
}

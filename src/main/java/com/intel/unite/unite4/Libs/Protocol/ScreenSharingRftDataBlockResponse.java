/*
 * Reads the reply to a tile block request: a UTF-8 JSON object whose Index field is parsed into a
 * public int, with the raw bytes kept in Data.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ScreenSharingRftDataBlockResponse extends ScreenSharingCommand {
    public int Index;

    public static ScreenSharingRftDataBlockResponse toCommand(byte[] data) {
        try {
            ScreenSharingRftDataBlockResponse res = new ScreenSharingRftDataBlockResponse();

            res.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingRftDataBlockResponse.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            // A missing or non-integer Index throws and is logged, so the caller receives null
            // rather than an object with Index 0.
            res.Index = json.getInt("Index");

            return res;
        } catch (Exception ex) {
            Log.e (ScreenSharingRftDataBlockResponse.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingRftDataBlockResponse.class.toString(), el.toString());
            }
        }
        return null;
    }
}

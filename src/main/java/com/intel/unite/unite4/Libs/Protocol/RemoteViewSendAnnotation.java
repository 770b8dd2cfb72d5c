/*
 * Sends one annotation stroke drawn on a presentation. The caller fills Id, Thickness, ArgbColor
 * and Points; ToData then writes Id at the top level with the stroke fields nested under "Stroke",
 * and the parent frames the bytes.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Color;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Commands.RemoteViewCommands;
import com.intel.unite.unite4.Libs.Models.RatioPoint;
import com.intel.unite.unite4.Utils.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteViewSendAnnotation extends RemoteViewCommand {
    public UUID Id;

    public int Thickness;
    public int ArgbColor;
    public List<RatioPoint> Points;

    public UUID getId() {return Id;}
    public int getThickness() {return Thickness;}
    public int getArgbColor() {return ArgbColor;}
    public List<RatioPoint> getPoints() {return Points;}

    public RemoteViewSendAnnotation() {
        super();

        CommandId = RemoteViewCommands.SEND_ANNOTATION.getValue();
    }

    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {
            // Id and Points must be non-null, since a null in either throws a NullPointerException
            // that the JSONException handler does not catch.
            obj.put("Id", createProperUUID(Id.toString()).toString());

            JSONObject stroke = new JSONObject();
            stroke.put("Thickness", Thickness);

            // Pack the color as an unsigned ARGB value
            long rgba = ((long) Color.alpha(ArgbColor)) << 24 |
                    ((long) Color.red(ArgbColor) << 16) |
                    ((long) Color.green(ArgbColor) << 8) |
                    ((long) Color.blue(ArgbColor));
            // Widening each channel to long keeps the packed value non-negative: opaque red, the
            // int 0xFFFF0000 or -65536, is sent as 4294901760.
            stroke.put("ArgbColor", rgba);

            JSONArray pointsJson = new JSONArray();
            for (RatioPoint point : Points) {
                // Each point is written as the string from RatioPoint.toString, not as a nested
                // JSON object.
                pointsJson.put(point.toString());
            }
            stroke.put("Points", pointsJson);

            obj.put("Stroke", stroke);

        } catch (JSONException e) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        com.intel.unite.unite4.Utils.Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();
        return super.ToData();
    }
}

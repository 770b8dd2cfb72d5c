/*
 * Carries one annotation stroke in both directions: its thickness, its colour and a list of points
 * given as ratios. ToData writes it as nested JSON, and toCommand reads that same shape back. Each
 * point travels as the string RatioPoint.toString produces and is rebuilt with RatioPoint.parse,
 * so the two must stay in step.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Libs.Models.RatioPoint;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenSharingNewAnnotationStroke extends ScreenSharingCommand {
    public int Thickness;
    public long ArgbColor;
    public List<RatioPoint> Points;

    public ScreenSharingNewAnnotationStroke() {
        super();
        CommandId = ScreenSharingCommands.NEW_ANNOTATION_STROKE.getValue();
    }

    // {"Stroke": {"Thickness", "ArgbColor" (unsigned), "Points"}}, as toCommand reads it
    @Override
    public byte[] ToData() {
        JSONObject stroke = new JSONObject();
        try {
            JSONArray points = new JSONArray();
            for (RatioPoint point : Points) points.put(point.toString());
            // Masking keeps the low 32 bits, so a colour held as -1 is sent as 4294967295, never
            // as a negative number.
            stroke.put("Thickness", Thickness).put("ArgbColor", ArgbColor & 0xFFFFFFFFL).put("Points", points);
            Data = new JSONObject().put("Stroke", stroke).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }
        return super.ToData();
    }

    public static ScreenSharingNewAnnotationStroke toCommand(byte[] data) {
        try {
            ScreenSharingNewAnnotationStroke stroke = new ScreenSharingNewAnnotationStroke();

            stroke.Data = data;

            String jsonString = new String(data, StandardCharsets.UTF_8);
            Log.d(ScreenSharingNewAnnotationStroke.class.toString(), "String is " + jsonString);

            JSONObject json = new JSONObject(jsonString);

            JSONObject jsonStroke = json.getJSONObject("Stroke");
            // Thickness has a floor of 10: a received 4 becomes 10, while 15 stays 15.
            stroke.Thickness = Math.max(jsonStroke.getInt("Thickness"), 10);
            // Read as a long so that unsigned colours up to 4294967295, as ToData writes them, fit
            // without overflow.
            stroke.ArgbColor = jsonStroke.getLong("ArgbColor");
            JSONArray jsonPoints = jsonStroke.getJSONArray("Points");
            stroke.Points = new ArrayList<>();

            for (int i=0; i<jsonPoints.length(); i++) {
                String coord = jsonPoints.getString(i);
                RatioPoint point = RatioPoint.parse(coord);
                stroke.Points.add(point);
            }

            return stroke;
        } catch (Exception ex) {
            Log.e (ScreenSharingNewAnnotationStroke.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingNewAnnotationStroke.class.toString(), el.toString());
            }
        }
        return null;
    }
}

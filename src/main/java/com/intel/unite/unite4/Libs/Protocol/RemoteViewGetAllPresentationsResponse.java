/*
 * Decodes the list of presentations returned for a get-all request. toCommand reads the UTF-8 JSON
 * "Presentations" array and passes each element to parsePresentation from RemoteViewCommand,
 * collecting the results in order.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Libs.Models.HubPresentation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteViewGetAllPresentationsResponse extends RemoteViewCommand {
    public ArrayList<HubPresentation> Presentations;

    public static RemoteViewGetAllPresentationsResponse toCommand(byte[] data) {
        try {
            RemoteViewGetAllPresentationsResponse response = new RemoteViewGetAllPresentationsResponse();
            response.Data = data;
            // The list is created before parsing, so an empty array yields an empty list rather
            // than null.
            response.Presentations = new ArrayList<>();

            String str = new String(data, StandardCharsets.UTF_8);

            com.intel.unite.unite4.Utils.Log.d(RemoteViewGetAllPresentationsResponse.class.toString(), "String is " + str);
            JSONObject obj = new JSONObject(str);
            JSONArray arr = obj.getJSONArray("Presentations");
            for (int i = 0; i < arr.length(); i++) {
                // If any single element fails to parse, the whole response is discarded: the
                // exception is caught below and toCommand returns null.
                response.Presentations.add(parsePresentation(arr.getJSONObject(i)));
            }
            return response;
        } catch (Exception e) {
            for (StackTraceElement ste: e.getStackTrace()) {
                com.intel.unite.unite4.Utils.Log.e(RemoteViewGetAllPresentationsResponse.class.toString(), ste.toString());
            }
            return null;
        }
    }
}

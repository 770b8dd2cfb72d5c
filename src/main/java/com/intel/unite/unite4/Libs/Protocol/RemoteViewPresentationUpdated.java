/*
 * Parses the notice that a presentation has changed. The body has the same shape as the started
 * notice: UTF-8 JSON with a nested "Presentation" object read by parsePresentation.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Libs.Models.HubPresentation;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RemoteViewPresentationUpdated extends RemoteViewCommand {
    public HubPresentation Presentation;

    public static RemoteViewPresentationUpdated toCommand(byte[] data) {
        try {
            RemoteViewPresentationUpdated response = new RemoteViewPresentationUpdated();
            response.Data = data;

            String str = new String(data, StandardCharsets.UTF_8);

            com.intel.unite.unite4.Utils.Log.d(RemoteViewPresentationUpdated.class.toString(), "String is " + str);
            JSONObject obj = new JSONObject(str);
            // Any parse failure, including a missing Presentation key, is logged frame by frame,
            // and toCommand returns null instead of throwing.
            response.Presentation = parsePresentation(obj.getJSONObject("Presentation"));
            return response;
        } catch (Exception e) {
            for (StackTraceElement ste: e.getStackTrace()) {
                com.intel.unite.unite4.Utils.Log.e(RemoteViewPresentationUpdated.class.toString(), ste.toString());
            }
            return null;
        }
    }
}

/*
 * Parses the notice that a presentation has stopped; the UTF-8 JSON body carries only the
 * presentation's Id.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.RemoteViewCommand;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class RemoteViewPresentationStopped extends RemoteViewCommand {
    public UUID Id;

    public static RemoteViewPresentationStopped toCommand(byte[] data) {
        try {
            RemoteViewPresentationStopped response = new RemoteViewPresentationStopped();
            response.Data = data;

            String str = new String(data, StandardCharsets.UTF_8);

            com.intel.unite.unite4.Utils.Log.d(RemoteViewPresentationStopped.class.toString(), "String is " + str);
            JSONObject obj = new JSONObject(str);
            // The Id text goes through createProperUUID from the parent. A missing key or a
            // failure there makes toCommand return null after logging the stack trace.
            response.Id = createProperUUID(obj.getString("Id"));
            return response;
        } catch (Exception e) {
            for (StackTraceElement ste: e.getStackTrace()) {
                com.intel.unite.unite4.Utils.Log.e(RemoteViewPresentationStopped.class.toString(), ste.toString());
            }
            return null;
        }
    }
}

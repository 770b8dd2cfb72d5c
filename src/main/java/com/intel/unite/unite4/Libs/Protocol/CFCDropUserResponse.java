package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Carries the status returned for a drop user request.
 */
public class CFCDropUserResponse extends CFCCommand {
    public String StatusId;

    /**
     * Creates a new CFCDropUserResponse from a serialized command String.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return A new CFCDropUserResponse object
     */
    public static CFCDropUserResponse toCommand(byte[] data) {
        try {
            CFCDropUserResponse response = new CFCDropUserResponse();
            response.Data = data;
            String base = new String(data, StandardCharsets.UTF_8);

            Log.d(CFCDropUserResponse.class.toString(), "String is " + base);
            JSONObject obj = new JSONObject(base);
            // StatusId is kept as the raw string. If the key is missing, the whole response is
            // null.
            response.StatusId = obj.getString("StatusId");

            return response;
        } catch (Exception e) {
            // Any parse failure yields null.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCDropUserResponse.class.toString(), element.toString());
            }

        }

        return null;
    }
}

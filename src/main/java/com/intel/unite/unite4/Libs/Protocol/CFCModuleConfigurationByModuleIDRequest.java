package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the configuration of a module by its module id from the hub.
 */
public class CFCModuleConfigurationByModuleIDRequest extends CFCCommand {
    public UUID toRequest = null;

    /**
     * Creates a new CFCModuleConfigurationByModuleIDRequest
     */
    public CFCModuleConfigurationByModuleIDRequest() {
        CommandId = CFCCommands.CFC_MODULE_CONFIGURATION_BY_MODULE_ID_REQUEST.getValue();
    }

    /**
     * @return The serialized CFCModuleConfigurationByModuleIDRequest, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();
        try {
            // With no module id, the key is left out and the payload is "{}". toCommand cannot
            // read such a payload and returns null for it.
            if (toRequest != null)
                obj.put("ModuleId", toRequest.toString());
        } catch (JSONException e) {
            Log.e(getClass().toString(), "Json Exception: " + e.toString());
        }

        Log.d(getClass().toString(), "Data payload: " + obj.toString());
        Data = obj.toString().getBytes();

        return super.ToData();
    }

    /**
     * Creates a new CFCModuleConfigurationByModuleIDRequest from a serialized command String.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return A new CFCModuleConfigurationByModuleIDRequest object
     */
    public static CFCModuleConfigurationByModuleIDRequest toCommand(byte[] data) {
        try {
            CFCModuleConfigurationByModuleIDRequest response = new CFCModuleConfigurationByModuleIDRequest();
            response.Data = data;
            String base = new String(data, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(base);

            // The id goes through createProperUUID before it is stored.
            response.toRequest = CFCCommand.createProperUUID(obj.getString("ModuleId"));

            return response;
        } catch (Exception e) {
            // Any parse failure, including a missing "ModuleId", yields null.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCModuleConfigurationByModuleIDRequest.class.toString(), element.toString());
            }

        }

        return null;
    }
}

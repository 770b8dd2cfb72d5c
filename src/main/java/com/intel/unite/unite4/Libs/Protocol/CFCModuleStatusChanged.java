/*
 * Parses a notice that one module's blocked state has changed, reading ModuleId and the IsBlocked
 * flag from a UTF-8 JSON payload. Both members are required: a missing key or a flag that is not
 * boolean makes toCommand log the error with its stack frames and return null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCModuleStatusChanged extends CFCCommand {
    public UUID ModuleId;
    public Boolean IsBlocked;
    static String TAG = "CFCModuleStatusChanged";

    public static CFCModuleStatusChanged toCommand(byte[] bytes) {
        try
        {
            CFCModuleStatusChanged cmd = new CFCModuleStatusChanged();
            // Data keeps the raw payload alongside the parsed fields.
            cmd.Data = bytes;

            String String = new String(bytes, StandardCharsets.UTF_8);
            Log.d(CFCModuleStatusChanged.class.toString(), "String is " + String);

            // Here we need to parse the message

            JSONObject jsonObject = new JSONObject(String);
            cmd.ModuleId = createProperUUID(jsonObject.getString("ModuleId"));
            cmd.IsBlocked = jsonObject.getBoolean("IsBlocked");
            return cmd;
        }
        catch (Exception e)
        {
            Log.e(CFCModuleStatusChanged.class.toString(), e.toString());
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCModuleStatusChanged.class.toString(),element.toString());
            }
            return null;
        }

    }

}

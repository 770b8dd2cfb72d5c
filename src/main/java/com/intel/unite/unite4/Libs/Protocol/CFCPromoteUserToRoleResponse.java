/*
 * Parses the hub's reply to a promote-user-to-role request into a success flag and a status text.
 * Status is kept as the raw string rather than mapped to an enum; org.json's getString also
 * accepts a JSON number and returns its text. A missing field or malformed JSON yields null after
 * the stack frames are logged.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CFCPromoteUserToRoleResponse extends CFCCommand {
    public boolean Success;
    public String Status;

    public static CFCPromoteUserToRoleResponse toCommand(byte[] bytes) {
        try
        {
            CFCPromoteUserToRoleResponse cmd = new CFCPromoteUserToRoleResponse();
            cmd.Data = bytes;

            String String = new String(bytes, StandardCharsets.UTF_8);
            Log.d(CFCPromoteUserToRoleResponse.class.toString(), "String is " + String);


            // Here we need to parse the message

            JSONObject jsonObject = new JSONObject(String);
            cmd.Success = jsonObject.getBoolean("Success");
            cmd.Status = jsonObject.getString("Status");

            return cmd;
        }
        catch (Exception e)
        {
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCPromoteUserToRoleResponse.class.toString(),element.toString());
            }
            return null;
        }

    }

}

/*
 * Parses the hub's answer to a promote-me-to-moderator request into a success flag and a
 * RoleRequestResult. Status arrives as a JSON string that holds an integer, which is parsed and
 * used as an ordinal, so "2" maps to the third RoleRequestResult constant. A missing field,
 * non-numeric text or an out-of-range index leads to null, and only the stack frames are logged.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.RoleRequestResult;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CFCPromoteMeToModeratorResponse extends CFCCommand {
    public boolean Success;
    public RoleRequestResult Status;

    public static CFCPromoteMeToModeratorResponse toCommand(byte[] bytes) {
        try
        {
            CFCPromoteMeToModeratorResponse cmd = new CFCPromoteMeToModeratorResponse();
            cmd.Data = bytes;

            String String = new String(bytes, StandardCharsets.UTF_8);
            Log.d(CFCPromoteMeToModeratorResponse.class.toString(), "String is zyx" + String);


            // Here we need to parse the message

            JSONObject jsonObject = new JSONObject(String);
            cmd.Success = jsonObject.getBoolean("Success");
            cmd.Status = RoleRequestResult.values()[Integer.valueOf(jsonObject.getString("Status"))];

            return cmd;
        }
        catch (Exception e)
        {
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCPromoteMeToModeratorResponse.class.toString(),element.toString());
            }
            return null;
        }

    }

}

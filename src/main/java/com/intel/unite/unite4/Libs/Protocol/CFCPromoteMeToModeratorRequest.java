/*
 * Builds the request that asks the hub to make the current user a moderator. ToData writes
 * AuthenticationId as ModerationToken, together with Email, into a JSON object. It then hands that
 * object to the base ToData under the CFC_PROMOTE_ME_TO_MODERATOR_REQUEST id.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCPromoteMeToModeratorRequest extends CFCCommand {

    public UUID AuthenticationId= null;
    public String Email = null;
    public String Name = null;



    public CFCPromoteMeToModeratorRequest()
    {
        CommandId = CFCCommands.CFC_PROMOTE_ME_TO_MODERATOR_REQUEST.getValue();
    }

    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // A missing token is still sent as an explicit JSON null, so ModerationToken is always
            // present; with a null Email, org.json's put removes that key instead.
            if (AuthenticationId != null)
                jsonObject.put("ModerationToken", AuthenticationId.toString());
            else
                jsonObject.put("ModerationToken",JSONObject.NULL);

            jsonObject.put("Email", Email);
        } catch (JSONException e) {
            Log.e(getClass().toString(),"Error serializing to JSON");
        }


        // The payload carries the moderation token, so it is not logged
        Log.d(getClass().toString(),"Data payload prepared");

        Data = jsonObject.toString().getBytes();

        return super.ToData();
    }

}

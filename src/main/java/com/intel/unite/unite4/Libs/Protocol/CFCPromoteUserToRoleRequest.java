/*
 * Builds a request that moves another user into a moderation role, sending the user's UUID as a
 * string and the role as its ModerationRole ordinal. Both constructors set the command id; the
 * no-argument one leaves TargetUser and TargetRole for the caller to assign before ToData.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCPromoteUserToRoleRequest extends CFCCommand {


    public UUID TargetUser;
    public ModerationRole TargetRole;

    public CFCPromoteUserToRoleRequest()
    {
        CommandId = CFCCommands.CFC_PROMOTE_USER_TO_ROLE_REQUEST.getValue();
    }

    public CFCPromoteUserToRoleRequest(UUID inTargetUser, ModerationRole inTargetRole) {
        CommandId = CFCCommands.CFC_PROMOTE_USER_TO_ROLE_REQUEST.getValue();

        TargetUser = inTargetUser;
        TargetRole = inTargetRole;
    }

    public byte[] ToData()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // Both fields must be set: a null TargetUser or TargetRole throws
            // NullPointerException, which the JSONException handler below does not catch. The role
            // travels as its ordinal, so reordering ModerationRole changes the numbers sent.
            jsonObject.put("TargetUser", createProperUUID(TargetUser.toString()).toString());
            jsonObject.put("TargetRole",TargetRole.ordinal());
        } catch (JSONException e) {
            Log.e(getClass().toString(),"Error serializing to JSON");
        }


        Log.d(getClass().toString(),"Data payload: " + jsonObject.toString());

        Data = jsonObject.toString().getBytes();

        return super.ToData();
    }

}

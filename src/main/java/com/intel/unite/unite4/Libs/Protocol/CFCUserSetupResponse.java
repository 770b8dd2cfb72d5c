/*
 * Parses a UTF-8 JSON user-setup reply into a new response whose UserInfo is a fresh HubUser. The
 * static toCommand is the only entry point, and it returns null when any step throws.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.VerificationProvider;
import com.intel.unite.unite4.Libs.Models.HubUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class CFCUserSetupResponse extends CFCCommand {
    private static final String TAG = "CFCUserSetupResponse";

    public HubUser UserInfo;

    private String Token;
    private UUID Nonce;


    public static CFCUserSetupResponse toCommand(byte[] data) {
        try {
            CFCUserSetupResponse response = new CFCUserSetupResponse();
            String str = new String(data, StandardCharsets.UTF_8);
            com.intel.unite.unite4.Utils.Log.d(TAG, "String length is " + str.length());
            JSONObject obj = new JSONObject(str);
            // Every field is read from the nested "UserInfo" object. Id, IsPresenting,
            // VerificationProvider and SessionId are required, so a missing key throws and the
            // method returns null.
            JSONObject jsonUser = obj.getJSONObject("UserInfo");
            response.UserInfo = new HubUser();
            response.UserInfo.Id = createProperUUID(jsonUser.getString("Id"));
            response.UserInfo.IsPresenting = jsonUser.getBoolean("IsPresenting");
            // The provider arrives as an integer index into VerificationProvider.values(). A value
            // outside the enum's range throws, which also yields null.
            response.UserInfo.VerificationProvider = VerificationProvider.values()[jsonUser.getInt("VerificationProvider")];
            // The optional keys ReconnectId, Nounce, Token and SupportsPreview are read only when
            // present; otherwise those fields keep their default values.
            if (jsonUser.has("ReconnectId"))
                response.UserInfo.ReconnectId = createProperUUID(jsonUser.getString("ReconnectId"));
            response.UserInfo.SessionId = createProperUUID(jsonUser.getString("SessionId"));
            if (jsonUser.has("Nounce"))
                response.Nonce = createProperUUID(jsonUser.getString("Nounce"));
            if (jsonUser.has("Token"))
                response.Token = jsonUser.getString("Token");
            if (jsonUser.has("SupportsPreview"))
                response.UserInfo.SupportsPreview = jsonUser.getBoolean("SupportsPreview");
            return response;
        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                com.intel.unite.unite4.Utils.Log.e(CFCAuthResponse.class.toString(), ste.toString());
            }
            return null;
        }
    }
}

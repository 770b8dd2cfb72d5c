package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.Libs.Definitions.AuthTokenType;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the information needed to connect the client to the hub.
 */
public class CFCAuthRequest extends CFCCommand {
    private static final String TAG = "CFCAuthRequest";
    public String AuthToken = null;
    public AuthTokenType authTokenType;
    public UUID MeetingId;
    public String Token = null;
    public Boolean PinUsed = false;
    public Boolean ResetSession = false;

    /**
     * Creates a new CFCAuthRequest
     */
    public CFCAuthRequest() {
        CommandId = CFCCommands.CFC_AUTH_REQUEST.getValue();
    }

    /**
     * Makes a Nonce Token for auth
     * @param challenge The challenge returned by the authentication
     * @param pin The pin the user has entered
     * @return  The Nonce token to send in the AuthRequest
     */
    public String generateNonceToken(UUID challenge, String pin) {
        // Both parts are upper-cased before hashing, so the digest is the same whatever letter
        // case the pin is typed in.
        String base = challenge.toString().toUpperCase() + pin.toUpperCase();
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops negative bytes from sign-extending. Padding keeps every
                // byte at two digits: 0x0A becomes "0a", not "a". The result is always 64
                // lowercase hex characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Generate Nonce Token error: " + ex.toString());
        }
        // Reached only when hashing throws. Callers must handle a null token.
        return null;
    }

    /**
     * @return The serialized CFCCommand, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("AuthorizationToken", AuthToken);

            // A new random ReconnectId is made on every call, so serializing the same request
            // twice sends different ids.
            UUID nonce = java.util.UUID.randomUUID();

            obj.put("ReconnectId", nonce.toString());

            boolean resetSession = ResetSession;
            // Pin alone gives Pin. A MeetingId gives MeetingID, or PinAndMeetingID when a pin was
            // used. With neither, AuthorizationTokenType is left out.
            AuthTokenType authType = PinUsed ? AuthTokenType.Pin : null;

            if (MeetingId != null) {
                obj.put("MeetingId", MeetingId);
                authType = (PinUsed) ? AuthTokenType.PinAndMeetingID : AuthTokenType.MeetingID;
            }

            obj.put("ResetSession", resetSession);

            if (authType != null) {
                // The token type is sent as its ordinal, so the order of the AuthTokenType
                // constants is part of the wire format.
                obj.put("AuthorizationTokenType", authType.ordinal());
            }
        } catch (JSONException e) {
            Log.e(getClass().toString(), "Error serializing to JSON");
        }

        // The payload carries the authorization token, so it is not logged
        Log.d(getClass().toString(), "Data payload prepared");
        Data = obj.toString().getBytes();

        return super.ToData();
    }
}

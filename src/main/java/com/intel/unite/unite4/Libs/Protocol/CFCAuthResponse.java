package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.Libs.Definitions.AuthenticationStatus;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Carries the information returned from a request to authenticate with the hub.
 */
public class CFCAuthResponse extends CFCCommand {
    public AuthenticationStatus authenticationStatus;
    public UUID UniqueId;
    public UUID ReconnectId;
    public UUID MeetingId;
    public UUID SessionId;
    public ModeratedMode moderatedMode;
    public String Username;
    public String Hostname;
    private String Version;

    /**
     * Creates a new CFCAuthResponse
     */
    public CFCAuthResponse() {
        CommandId = CFCCommands.CFC_AUTH_RESPONSE.getValue();
    }

    /**
     * Creates a new CFCAuthResponse from a serialized command String.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return A new CFCAuthResponse object
     */
    public static CFCAuthResponse toCommand(byte[] data) {
        // Every key read below must be present. A missing key makes getInt or getString throw, and
        // the whole response becomes null.
        try {
            CFCAuthResponse resp = new CFCAuthResponse();
            String base = new String(data, StandardCharsets.UTF_8);

            Log.d(CFCAuthResponse.class.toString(), "String is " + base);
            JSONObject obj = new JSONObject(base);

            resp.authenticationStatus = AuthenticationStatus.fromInt(obj.getInt("AuthenticationStatus"));
            resp.Username = obj.getString("Username");
            // The JSON key is "HostName", with a capital N, unlike the field name.
            resp.Hostname = obj.getString("HostName");
            resp.Version = obj.getString("Version");
            resp.UniqueId = CFCCommand.createProperUUID(obj.getString("UniqueId"));
            resp.ReconnectId = CFCCommand.createProperUUID(obj.getString("ReconnectId"));
            resp.MeetingId = CFCCommand.createProperUUID(obj.getString("MeetingId"));
            resp.moderatedMode = ModeratedMode.fromInt(obj.getInt("ModeratedMode"));
            resp.SessionId = CFCCommand.createProperUUID(obj.getString("SessionId"));

            return resp;
        } catch (Exception e) {
            // Only the stack frames are logged, not the exception message. The caller gets null.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCAuthResponse.class.toString(), element.toString());
            }

        }

        return null;
    }

    /**
     * @return The serialized CFCAuthResponse, ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        // No fields are serialized here. Whatever Data already holds is sent.
        return super.ToData();
    }

}

/*
 * Represents a user's changed profile in both directions. ToData nests UserInfo under a UserInfo
 * key, with a PNG avatar, enums written as index numbers and several IDs passed through
 * createProperUUID. toCommand reads the same nested object from received UTF-8 JSON, hands it to
 * parseUser and returns null on any failure. UserInfo and its Avatar, Id, ReconnectId and
 * SessionId must be non-null for ToData, since only JSONException is caught there.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Bitmap;
import android.util.Base64;

import com.intel.unite.Libs.Definitions.Os;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.VerificationProvider;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCUserInfoChanged extends CFCCommand {
    /**
     * Neither method here reads or writes this field; the session ID that is sent comes from
     * UserInfo.SessionId.
     */
    public UUID sessionId;
    public HubUser UserInfo = null;

    public CFCUserInfoChanged() {
        CommandId = CFCCommands.CFC_USER_INFO_CHANGED.getValue();
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();

        try {
            JSONObject userInfo = new JSONObject();

            JSONObject avatar = new JSONObject();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            UserInfo.Avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            avatar.put("Data", Base64.encodeToString(byteArray, Base64.DEFAULT));

            userInfo.put("Id", createProperUUID(UserInfo.Id.toString()).toString());
            userInfo.put("Name", UserInfo.Name);
            userInfo.put("Email", UserInfo.Email);
            userInfo.put("Initials", UserInfo.initials());
            userInfo.put("Avatar", avatar);
            userInfo.put("IsPresenting", UserInfo.IsPresenting);

            // The loop finds the position of ModeratorRole in ModerationRole.values(), which
            // equals its ordinal. A null role matches no constant, so index ends at
            // values().length, for example 3 for a three-constant enum.
            int index = 0;
            for (ModerationRole type : ModerationRole.values()) {
                if (type.equals(UserInfo.ModeratorRole)) {
                    break;
                }
                index++;
            }
            userInfo.put("ModeratorRole", index);
            // Os is always reported as Android, whatever UserInfo holds.
            userInfo.put("Os", Os.Android);
            userInfo.put("OsVersion", UserInfo.OsVersion);
            userInfo.put("ReconnectId", createProperUUID(UserInfo.ReconnectId.toString()).toString());
            // Role is sent as an explicit JSON null rather than left out.
            userInfo.put("Role", JSONObject.NULL);
            userInfo.put("SessionId", createProperUUID(UserInfo.SessionId.toString()).toString());
            userInfo.put("UniteVersion", UserInfo.UniteVersion);

            // The same search runs for VerificationProvider, reusing index after resetting it to
            // 0; a null provider also ends at the enum's size.
            index = 0;
            for (VerificationProvider type : VerificationProvider.values()) {
                if (type.equals(UserInfo.VerificationProvider)) {
                    break;
                }
                index++;
            }
            userInfo.put("VerificationProvider", index);

            object.put("UserInfo", userInfo);

        } catch (JSONException e) {
            Log.e(this.getClass().toString(), "Error serializing to JSON");
        }

        Data = object.toString().getBytes();
        return super.ToData();
    }

    public static CFCUserInfoChanged toCommand(byte[] data) {
        try {
            CFCUserInfoChanged command = new CFCUserInfoChanged();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCUserInfoChanged.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);
            // Incoming messages wrap the user in a UserInfo object, matching the layout ToData
            // writes.
            object = object.getJSONObject("UserInfo");

            command.UserInfo = parseUser(object, true);

            return command;

        } catch (Exception e) {
            // Errors log the stack trace and return null; parsing never fills sessionId.
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCUserInfoChanged.class.toString(), el.toString());
            }
            return null;
        }
    }
}

/*
 * Holds one session participant's details and renders them as a JSON object, working out initials
 * from the name when none are stored. Optional fields that are null are left out of the JSON.
 */
package com.intel.unite.unite4.Libs.Models;

import android.graphics.Bitmap;
import android.util.Base64;

import com.intel.unite.Libs.Definitions.Os;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.UniteImageType;
import com.intel.unite.unite4.Libs.Definitions.VerificationProvider;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class HubUser {
    private static String TAG = "HubUser";
    public UUID Id;
    public String Name;
    public String Initials;
    public String Email;
    public Bitmap Avatar;
    public boolean IsPresenting;
    public ModerationRole ModeratorRole;
    public UniteVersion UniteVersion;
    public String OsVersion;
    public Os Os;
    public VerificationProvider VerificationProvider;
    public UUID SessionId;
    public UUID ReconnectId;

    public ModerationRole PreviousModeratorRole;
    public HashMap<String, String> HubKeys;
    public boolean SupportsPreview;
    public boolean IsHuman;
    public UniteImageType AvatarDataType;
    public Integer AvatarSize;

    /**
     * Stored initials win; otherwise the name is split at single spaces, so "ab cd" gives "AC",
     * "ab" gives "A", an empty name gives "?", a leading space gives an empty first part and so
     * "?", and two spaces in a row give an empty second part and so one letter.
     */
    public String initials(){
        if(Initials == null || "".equals(Initials)) {
            final String splitName[] = Name.split(" ");
            if (splitName.length > 1) {
                if(splitName[0].length() < 1){
                    return "?";
                }
                else if(splitName[1].length() < 1){
                    return splitName[0].substring(0,1).toUpperCase(); // Return a single letter
                }
                else {
                    return splitName[0].substring(0,1).toUpperCase()+ splitName[1].substring(0,1).toUpperCase();// Return two letter initials
                }
            } else {
                if(Name.length() > 0){
                    return Name.substring(0, 1).toUpperCase();
                }
                else {
                    return "?";
                }
            }
        }
        else {
            return Initials;
        }
    }

    /**
     * Any exception while filling the object is logged, and the object is returned with only the
     * keys added before it.
     */
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("Id", CFCCommand.createProperUUID(Id));
            obj.put("Name", Name);
            obj.put("Initials", initials());
            obj.put("Email", Email);
            if(Avatar != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compresses the avatar to JPEG at quality 75 and Base64-encodes it; AvatarSize
                // records the byte count of the compressed JPEG, not the length of the encoded
                // text.
                Avatar.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                obj.put("AvatarDataType", "JPEG");
                obj.put("AvatarSize", stream.size());
                obj.put("Avatar", encodedImage);
            }
            // Written as the strings "true" and "false" rather than as JSON booleans.
            if(IsPresenting){
                obj.put("IsPresenting", "true");
            }else {
                obj.put("IsPresenting", "false");
            }
            // Role, version, verification provider and reconnect id are added only when set, while
            // the other fields are always written.
            if(ModeratorRole!=null){
                obj.put("ModeratorRole", ModeratorRole.toString());
            }
            if(UniteVersion!=null){
                obj.put("UniteVersion", UniteVersion.toString());
            }
            obj.put("OsVersion", OsVersion);
            obj.put("Os", Os.toString());
            if(VerificationProvider!=null){
                obj.put("VerificationProvider", VerificationProvider.toString());
            }
            obj.put("SessionId", SessionId.toString());
            if(ReconnectId != null) {
                obj.put("ReconnectId", ReconnectId.toString());
            }
        } catch (Exception e){
            Log.d(TAG, "In JSON exception: " + e.toString());
        }
        return obj;
    }
}

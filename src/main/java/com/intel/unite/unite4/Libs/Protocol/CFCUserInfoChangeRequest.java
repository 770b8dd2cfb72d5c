/*
 * Builds a request to change the user's profile: ID, name, initials and avatar picture. ToData
 * JPEG-encodes UserInfo.Avatar at quality 85 and Base64-encodes it into a picture object with
 * fixed dimension fields, sent alongside the user fields. UserInfo, its Avatar and its Id must be
 * non-null before ToData; only JSONException is caught, so a null one propagates out of the
 * method.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Bitmap;
import android.util.Base64;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCUserInfoChangeRequest extends CFCCommand {

    public HubUser UserInfo = null;

    public CFCUserInfoChangeRequest() {
        CommandId = CFCCommands.CFC_USER_INFO_CHANGE_REQUEST.getValue();
    }

    public byte[] ToData() {
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject();
            JSONObject picObj = new JSONObject();

            // The picture metadata is constant; it is not derived from the bitmap's actual size.
            picObj.put("DataType", "Jpeg");
            picObj.put("X", 1);
            picObj.put("Y", 1);
            picObj.put("Width", 512);
            picObj.put("Height", 512);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            UserInfo.Avatar.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byte[] byteArray = stream.toByteArray();
            // Base64.DEFAULT wraps its output with line breaks, which end up inside the JSON
            // string.
            picObj.put("Data", Base64.encodeToString(byteArray, Base64.DEFAULT));

            object.put("Id", createProperUUID(UserInfo.Id.toString()).toString());
            object.put("Name", UserInfo.Name);
            object.put("Initials", UserInfo.initials());
            object.put("Avatar", picObj);

        } catch (JSONException e) {
            Log.e(this.getClass().toString(), "Error serializing to JSON");
        }

        Data = object.toString().getBytes();

        return super.ToData();
    }
}

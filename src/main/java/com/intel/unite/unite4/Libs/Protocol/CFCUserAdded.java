/*
 * Turns a received user-added message into an object holding the new user's details. The
 * constructor is private, so toCommand is the only way to build one. It decodes the bytes as UTF-8
 * JSON, takes the nested UserInfo object and hands it to parseUser. Any failure logs the stack
 * trace and returns null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Informs the client that a user has been added
 */
public class CFCUserAdded extends CFCCommand {

    public HubUser UserInfo;

    private CFCUserAdded() {
        CommandId = CFCCommands.CFC_USER_ADDED.getValue();
    }

    public static CFCUserAdded toCommand(byte[] data) {
        try {
            CFCUserAdded command = new CFCUserAdded();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCUserAdded.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);
            // The user fields sit one level down, under UserInfo; a message without that key
            // throws and yields null.
            object = object.getJSONObject("UserInfo");

            command.UserInfo = parseUser(object, true);

            return command;

        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCUserAdded.class.toString(), el.toString());
            }
            return null;
        }
    }
}

/*
 * Decodes a user-removed message into the removed user's ID. The private constructor leaves
 * toCommand as the only way to create one. It reads UserId from UTF-8 JSON, passes it through
 * createProperUUID and returns null if decoding fails.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Informs the client that a user has been removed
 */
public class CFCUserRemoved extends CFCCommand {

    public UUID UserId;

    private CFCUserRemoved() {
        CommandId = CFCCommands.CFC_USER_REMOVED.getValue();
    }

    public static CFCUserRemoved toCommand(byte[] data) {
        try {
            CFCUserRemoved command = new CFCUserRemoved();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);
            Log.d(CFCUserRemoved.class.toString(), "String is " + str);

            JSONObject object = new JSONObject(str);
            // UserId is the only key read and any others are ignored; a missing UserId throws into
            // the catch and yields null.
            command.UserId = createProperUUID(object.getString("UserId"));

            return command;

        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(CFCUserRemoved.class.toString(), el.toString());
            }
            return null;
        }
    }
}

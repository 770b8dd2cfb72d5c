/*
 * Parses the session context reply into three collections: users, hubs and a map of session keys.
 * Users and Hubs are both arrays of user-shaped objects run through the inherited parseUser, with
 * the second argument true for users and false for hubs. SessionKeys is an array of small objects,
 * each naming a key and a value. All three arrays are required; if any is missing or malformed,
 * the error is logged and the whole reply becomes null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFCSessionContextResponse extends CFCCommand {

    public ArrayList<HubUser> Users;
    public ArrayList<HubUser> Hubs;
    public HashMap<String,String> SessionKeys;


    public static CFCSessionContextResponse toCommand (byte[] bytes) {
        try
        {
            CFCSessionContextResponse context = new CFCSessionContextResponse();
            context.Data = bytes;
            // The collections are created up front, so a successful parse always returns non-null
            // lists and map, which may be empty.
            context.Users = new ArrayList<HubUser>();
            context.Hubs = new ArrayList<HubUser>();
            context.SessionKeys = new HashMap<String, String>();

            String String = new String(bytes, StandardCharsets.UTF_8);
            Log.d(CFCSessionContextResponse.class.toString(), "String is " + String);

            // Here we need to parse the message
            JSONObject jsonObject = new JSONObject(String);

            JSONArray jsonUsersArray = jsonObject.getJSONArray("Users");

            for (int i = 0; i < jsonUsersArray.length(); i++) {
                context.Users.add(parseUser(jsonUsersArray.getJSONObject(i),true));
            }

            JSONArray jsonHubsArray = jsonObject.getJSONArray("Hubs");

            for (int i = 0; i < jsonHubsArray.length(); i++) {
                context.Hubs.add(parseUser(jsonHubsArray.getJSONObject(i),false));
            }

            JSONArray jsonSessionKeys = jsonObject.getJSONArray("SessionKeys");

            for (int i = 0; i < jsonSessionKeys.length(); i++) {
                JSONObject sessionKeys = jsonSessionKeys.getJSONObject(i);
                String key = null;
                String value = null;
                // Field names are matched case-insensitively, so {"Key":"a","VALUE":"b"} and
                // {"key":"a","value":"b"} both store a → b; any other fields are ignored.
                Iterator<String> keys = sessionKeys.keys();
                while (keys.hasNext()) {
                    // loop to get the dynamic key
                    String currentKey = keys.next();


                    switch (currentKey.toLowerCase()) {
                        case "key": key = sessionKeys.getString(currentKey);
                            break;
                        case "value":
                            value = sessionKeys.getString(currentKey);
                            break;
                    }

                }
                // An entry that lacks either part is skipped, and a repeated key keeps the value
                // from the later entry.
                if (key!= null && value != null)
                    context.SessionKeys.put(key, value);
            }
            return context;
        }
        catch (Exception e)
        {
            Log.e(CFCSessionContextResponse.class.toString(),e.toString());
            for (StackTraceElement element : e.getStackTrace())
            {
                Log.e(CFCSessionContextResponse.class.toString(),element.toString());
            }
            return null;
        }
    }


}

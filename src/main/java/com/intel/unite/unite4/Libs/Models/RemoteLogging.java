/*
 * Wraps a single log event as JSON for the "logs" API. The constructor builds one event object
 * stamped with the current time in milliseconds, and toString nests the events array under a
 * "Logs" key.
 */
package com.intel.unite.unite4.Libs.Models;

import com.intel.unite.unite4.Utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogging implements Logging {

    private static final String TAG = "RLog";

    private String Api = "logs";
    /**
     * Holds one event after construction; if building the JSON fails, the error is logged and the
     * array stays empty.
     */
    private JSONArray Events = new JSONArray();

    public RemoteLogging(String event, int severity, String source, String message, String fqdn) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("Event", event);
            eventObject.put("Severity", severity);
            eventObject.put("Source", source);
            eventObject.put("Message", message);
            eventObject.put("Fqdn", fqdn);
            eventObject.put("Timestamp", System.currentTimeMillis());
            this.Events.put(eventObject);
        } catch (JSONException e) {
            Log.e(TAG, "Remote logging exception: " + e.toString());
        }
    }

    @Override
    public String getApi() {
        return this.Api;
    }

    @Override
    public String toString() {
        // Stays null, and is returned as null, if serialization throws; the error is logged.
        String logging = null;
        try {
            JSONObject object = new JSONObject();
            object.put("Logs", this.Events);
            logging = object.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Remote logging to string exception: " + e.toString());
        }
        return logging;
    }
}

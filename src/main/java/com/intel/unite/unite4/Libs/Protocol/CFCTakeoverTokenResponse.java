/*
 * Parses the hub's takeover-token reply from UTF-8 JSON into a success flag, a token UUID and its
 * expiry time. The nested Token object is read only when Success is true; otherwise token and
 * validUntil stay null. Any parse failure, including a missing key or an unparseable date, logs
 * the error and returns null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class CFCTakeoverTokenResponse extends CFCCommand {
    private static final String TAG = "CFCTakeoverTokenReponse";

    public UUID token = null;
    public Date validUntil = null;
    public Boolean success = false;

    public CFCTakeoverTokenResponse() {
    }

    public static CFCTakeoverTokenResponse toCommand(byte[] data) {
        try {
            CFCTakeoverTokenResponse command = new CFCTakeoverTokenResponse();
            command.Data = data;
            String str = new String(data, StandardCharsets.UTF_8);

            JSONObject object = new JSONObject(str);

            command.success = object.getBoolean("Success");

            if (command.success) {
                command.token = createProperUUID(object.getJSONObject("Token").getString("Token"));

                String dateStr = object.getJSONObject("Token").getString("UtcExpirationDate");
                // Fractional seconds are cut to three digits before parsing, so ".1234567Z"
                // becomes ".123Z". SimpleDateFormat reads SSS as a millisecond count, so extra
                // digits would shift the parsed time.
                dateStr = dateStr.replaceFirst("(\\.\\d{3})\\d*Z$", "$1Z");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // The trailing Z is matched only as a literal, so the zone must be set to UTC
                // explicitly or the device's own zone would be applied.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                command.validUntil = df.parse(dateStr);
            }

            return command;

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e(TAG, el.toString());
            }
            return null;
        }
    }
}

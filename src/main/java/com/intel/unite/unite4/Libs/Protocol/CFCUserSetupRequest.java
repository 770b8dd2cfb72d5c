/*
 * Builds a user-setup request carrying profile details, an optional avatar and a nonce-based proof
 * of the auth token. Callers set AuthToken and Name, then call generateNonce, generateNonceToken
 * and ToData in that order. The token hashes the nonce and the auth token together, and ToData
 * sends the nonce and that hash rather than the auth token itself. Skipping generateNonce makes
 * both later steps fail on a null Nonce. ToData recomputes initials from Name, so the Initials
 * field is never sent.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFCUserSetupRequest extends CFCCommand {
    /**
     * Never serialized; it only feeds the hash in generateNonceToken.
     */
    public String AuthToken;
    public String NonceToken;
    public UUID Nonce;
    public String Name;
    public String Initials;
    public String Hostname;
    public String Version = "4.0.0.0";
    public Bitmap Avatar;
    public String Email;
    /**
     * When non-null, it is sent as the value of a SupportsPreview key-value pair; when null, the
     * UserKeyValuePairs key is left out entirely.
     */
    public String UserSupportsPreview = null;
    public UUID ModerationToken;

    private static final String TAG = "CFCUserSetupRequest";

    /**
     * Constructor
     */
    public CFCUserSetupRequest() {
        CommandId = CFCCommands.CFC_USER_SETUP_REQUEST.getValue();
    }

    /**
     * Generate the Nonce Token
     */
    public void generateNonceToken() {
        // Create the string that will be used to create the hash
        String combinedStr = Nonce.toString().toUpperCase() + AuthToken.toUpperCase();

        // Hash this using SHA-256
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            // The input is the uppercased nonce followed by the uppercased auth token, so the hash
            // ignores the letter case of either; ToData sends the nonce uppercased to match.
            digest.update(combinedStr.getBytes());
            byte[] hashedBytes = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : hashedBytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving two zero-padded digits per byte: byte 0x0A becomes 266, then "10a", then
                // "0a". The 32 hash bytes yield 64 characters.
                hexString.append(Integer.toString((b & 0xff) + 0x100, 16)
                        .substring(1));
            }
            NonceToken = hexString.toString().toUpperCase();
        } catch (Exception e) {
            // Only hashing errors land here. A null Nonce or AuthToken has already thrown while
            // building the combined string, before the try.
            Log.e(TAG, "Generate Nonce Token error: " + e.toString());
        }
    }

    /**
     * Generate a random nonce
     */
    public void generateNonce() {
        Nonce = UUID.randomUUID();
    }

    /**
     * Creates JSON and converts to bytes
     */
    public byte[] ToData() {
        JSONObject object = new JSONObject();
        try {
            // A missing avatar is sent as an explicit JSON null rather than omitted.
            if (Avatar != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Avatar.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                byte[] byteArray = stream.toByteArray();

                object.put("AvatarBytes", Base64.encodeToString(byteArray, Base64.DEFAULT));
            } else {
                object.put("AvatarBytes", JSONObject.NULL);
            }
            object.put("Username", Name);
            object.put("Email", Email);
            // Nonce is dereferenced with no null check, so generateNonce must have run. Only
            // JSONException is caught, so a NullPointerException here escapes ToData.
            object.put("Nonce", Nonce.toString().toUpperCase());
            object.put("Token", NonceToken);
            object.put("Initials", genInitials());
            object.put("Hostname", Hostname);
            object.put("Os", "Android");
            object.put("OsVersion", Build.VERSION.RELEASE);
            object.put("Version", Version);
            // ModerationToken is included only when set.
            if (ModerationToken != null) {
                object.put("ModerationToken", ModerationToken.toString());
            }

            JSONArray keyValuePairList = new JSONArray();
            if (UserSupportsPreview != null) {
                JSONObject keyValuePair = new JSONObject();
                keyValuePair.put("Key", "SupportsPreview");
                keyValuePair.put("Value", UserSupportsPreview);
                keyValuePairList.put(keyValuePair);
            }
            // The list is attached only if it gained an entry, so with no options the key is
            // absent.
            if (keyValuePairList.length() > 0) {
                object.put("UserKeyValuePairs", keyValuePairList);
            }


        } catch (JSONException e) {
            Log.e(CFCUserSetupRequest.this.getClass().toString(), "Error serializing to JSON");
        }
        // The payload carries tokens, so only its size is logged
        Log.d(this.getClass().toString(), "Data payload length: " + object.toString().length());

        Data = object.toString().getBytes();

        return super.ToData();
    }

    /**
     * Derives up to two uppercase initials from the first two space-separated words of Name: "ada
     * lovelace" gives "AL", "ada" gives "A", and an empty name gives "?".
     */
    private String genInitials() {
        String[] parts = Name.split(" ");
        if (parts.length > 1) {
            // A leading space makes the first part empty, so " bob" gives "?". A double space
            // makes the second part empty, so "ada  b" gives "A".
            if (parts[0].length() < 1) {
                return "?";
            }
            if (parts[1].length() < 1) {
                return parts[0].substring(0, 1).toUpperCase();
            }
            return parts[0].substring(0, 1).toUpperCase() + parts[1].substring(0, 1).toUpperCase();
        } else {
            // This branch handles a single word, including one whose trailing spaces split away
            // (since split drops trailing empty parts), and takes its first character: "ada "
            // gives "A".
            if (Name.length() > 0) {
                return Name.substring(0, 1).toUpperCase();
            } else {
                return "?";
            }
        }
    }
}

/*
 * Persists this client's user settings in one private SharedPreferences file and the avatar in
 * app-private file storage. Getters pass fallback defaults so unset keys still yield a value, and
 * setters write through an editor with apply(), logging exceptions instead of throwing them.
 * Server link, discovery and organization settings are keyed by server version 3 or 4; other
 * versions are dropped on write and give null or a default on read. The profile name resolves to
 * Build.MODEL when the disable flag is set, else the stored name, else the system device name,
 * else a constant; initials derive from that result unless stored.
 */
package com.intel.unite.Libs.Config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.intel.unite.R;
import com.jaredrummler.android.device.DeviceName;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class UserConfig {

    // These are the keys written to, and read from, the shared preferences

    private static final String TAG                             = "UserConfig";

    // Filename base for storing Avatar image
    private static final String PROFILEPIC_FILENAME             = "profilepic.png";

    /**
     * File name for every setting below; renaming it would leave previously saved values
     * unreadable.
     */
    private static final String SHARED_PREFS                    = "com.intel.unite.PROFILE_DATA";
    private static final String PROFILE_INITIALS                = "PROFILE_INITIALS";
    private static final String PROFILE_NAME                    = "PROFILE_NAME";
    private static final String SERVER_LINK_3                   = "SERVER_LINK_3";
    private static final String SERVER_LINK_4                   = "SERVER_LINK_4";
    private static final String ORG_ID_4                        = "SERVER_ORG_ID_4";
    private static final String DISABLE_PROFILE_UPDATE          = "DISABLE_PROFILE_UPDATE";
    private static final String SERVER_DISCOVERY_3              = "SERVER_DISCOVERY_3";
    private static final String SERVER_DISCOVERY_4              = "SERVER_DISCOVERY_4";
    private static final String GOOGLE_SIGN_IN_ASKED            = "GOOGLE_SIGN_IN_ASKED";
    private static final String PRIVACY_POLICY_ASKED            = "PRIVACY_POLICY_ASKED";
    private static final String COLLECT_USAGE                   = "COLLECT_USAGE";
    private static final String MODERATION_TOKEN                = "MODERATION_TOKEN";
    private static final String EMAIL_ADDRESS                   = "EMAIL_ADDRESS";
    private static final String LAST_VERSION_SUBMISSION_TIMESTAMP  = "LAST_VERSION_SUBMISSION_TIMESTAMP";
    private static final String PRESENT_COUNT                   = "PRESENT_COUNT";
    private static final String RFT_START_TS                    = "RFT_START_TS";
    private static final String USE_WEBRTC                      = "USE_WEBRTC";
    private static final String MACHINE_NAME                    = null;
    private static final String PROFILE_NAME_DEFAULT            = "Android Device";
    private static final String SERVER_LINK_DEFAULT_3           = "";
    private static final String SERVER_LINK_DEFAULT_4           = "";
    private static final String ORG_ID_DEFAULT_4                = "";
    private static final boolean SERVER_DISCOVERY_DEFAULT_3     = true;
    private static final boolean SERVER_DISCOVERY_DEFAULT_4     = true;
    private static final boolean USE_WEBRTC_DEFAULT             = true;
    private static final String SERVER_NAME                     = "";
    private static final String RANGER_TOKEN                     = "RANGER_TOKEN";
    private static final String RANGER_TOKEN_URL                     = "RANGER_TOKEN_URL";

    // Encryption header stored in shared preferences.
    private static final String ENCRYPTION_KEY_HEADER = "INTEL_UNITE_HEADER";
    private static final String ENCRYPTED_AES_KEY = "";
    private static final String RSA_PUBLIC_KEY = "";


    // Local variable for the context of the constructor, used for accessing resources.
    final private Context _context;

    // These are the storage objects that store user settings
    final private SharedPreferences _userSharedPreferences;


    // Constructor

    public UserConfig(Context context) {
        _context = context;
        // getSharedPreferences returns one shared instance per file name within a process, so
        // every UserConfig sees the same in-memory values whichever context created it.
        _userSharedPreferences = _context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public Context getContext(){
        return _context;
    }

    /*! \fn     getDisableProfileUpdateProperty()
    ** \brief  Read whether profile updates are disabled
    ** \detail If set to "true", the profile name comes from Build.MODEL
    ** \param  void
    ** \return String
    */

    private String getDisableProfileUpdateProperty() {
        // Falls back to "false" both when the key is unset and when the read throws, such as when
        // a non-string value is stored under this key.
        String disableUpdate = "false";
        try {
            disableUpdate = _userSharedPreferences.getString(DISABLE_PROFILE_UPDATE, "false");
        } catch (Exception e) {
        }
        return disableUpdate;
    }

    public void setDisableProfileUpdate( String disableProfile ) {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString( DISABLE_PROFILE_UPDATE, disableProfile );
        try {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following getter already sees the new value.
            editor.apply();
        } catch (Exception e) {
            String s = e.getMessage();
            Log.e( TAG, s );
        }
    }

    public String getRangerToken() {
        // Null means no token has been saved yet; the URL getter below follows the same rule.
        return _userSharedPreferences.getString(RANGER_TOKEN, null);
    }

    public String getRangerTokenUrl() {
        return _userSharedPreferences.getString(RANGER_TOKEN_URL, null);
    }

    public void setRangerToken( String token) {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString( RANGER_TOKEN, token );
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    public void setRangerTokenUrl( String token) {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString( RANGER_TOKEN_URL, token );
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }


    public void setEmailAddress( String emailAddress ) {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString(EMAIL_ADDRESS, emailAddress);
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    /**
     * Counts calls to setRFTStartTS; 0 when it has never run.
     */
    public Integer getPresentCount() {
        return _userSharedPreferences.getInt(PRESENT_COUNT, 0);
    }

    public void setLastVersionSubmission() {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        // Epoch milliseconds; getLastVersionSubmission returns 0 until this has run once.
        editor.putLong(LAST_VERSION_SUBMISSION_TIMESTAMP, System.currentTimeMillis());
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    public void setRFTStartTS() {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        // Reads the current count and stores it plus one in the same edit as the timestamp, so
        // both are applied together; a stored 2 becomes 3 and an unset count becomes 1.
        editor.putInt(PRESENT_COUNT, _userSharedPreferences.getInt(PRESENT_COUNT, 0)+1);
        editor.putLong(RFT_START_TS, System.currentTimeMillis());
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    public long getRFTStartTS() {
        // 0 means no start has been recorded.
        return _userSharedPreferences.getLong(RFT_START_TS, 0);
    }

    public long getLastVersionSubmission() {
        return _userSharedPreferences.getLong(LAST_VERSION_SUBMISSION_TIMESTAMP, 0);
    }

    public String getEmailAddress() {
        return _userSharedPreferences.getString(EMAIL_ADDRESS, SERVER_NAME);
    }

    public void setMachineName( String machineName ) {
        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString(MACHINE_NAME, machineName);
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    public String getMachineName( String defaultMachineName ) {
        // The first read only detects whether a value is stored; if not, the second read returns
        // the caller's default, which is logged and returned without being saved.
        String machineName = _userSharedPreferences.getString(MACHINE_NAME, null);
        if (machineName == null) {
            machineName = _userSharedPreferences.getString(MACHINE_NAME, defaultMachineName);
            Log.d(TAG, "Machine name not set, using default: " + machineName);
            return machineName;
        }
        return machineName;
    }

    public String getDefaultProfileName() {

        // Tries the global device_name setting first, then the system one, so a null from either
        // falls through to the next source and finally to the fixed default name.
        String name = Settings.Global.getString(getContext().getContentResolver(),"device_name");
        if (name == null) {
            name = Settings.System.getString(getContext().getContentResolver(), "device_name");
        }
        if (name == null) {
            name = PROFILE_NAME_DEFAULT;
        }
        return name;
    }

    public String getProfileName() {
        String disableUpdate = getDisableProfileUpdateProperty();
            // Case-insensitive, so "TRUE" or "True" also forces the device model; any other value,
            // including the "false" fallback, uses the stored name.
            if(disableUpdate.equalsIgnoreCase("true")){
                return Build.MODEL;
            } else{
                // The default argument is computed on every call, querying system settings even
                // when a name is stored.
                return _userSharedPreferences.getString(PROFILE_NAME, getDefaultProfileName());
            }
    }

    private String genInitials(String name) {
        // split drops trailing empty strings: "red fox" gives "RF", "red  fox" (two spaces) leaves
        // an empty second element and gives "R", "red " yields one element and takes the
        // single-word branch giving "R", and "" gives "?".
        String[] names = name.split(" ");
        String initials = "?";

        if (names.length > 1) {
            // An empty first name leaves the initials as "?"
            if (names[0].length() >= 1) {
                if (names[1].length() < 1) {
                    initials =  names[0].substring(0, 1).toUpperCase();
                } else {
                    initials = names[0].substring(0, 1).toUpperCase() + names[1].substring(0, 1).toUpperCase();
                }
            }
        } else {
            if (name.length() > 0) {
                initials = name.substring(0, 1).toUpperCase();
            }
        }
        return initials;
    }
    /**
     * Initials for the device-derived name, ignoring any stored name or initials.
     */
    public String getDefaultInitials() {
        return genInitials(getDefaultProfileName());
    }
    public String getInitials() {
        // Stored initials win; otherwise they come from getProfileName, so with the disable flag
        // set they are taken from the device model.
        String initials = _userSharedPreferences.getString(PROFILE_INITIALS, genInitials(getProfileName()) );
        return initials;
    }


    public void setProfileName( String profileName ) {
        saveString(PROFILE_NAME, profileName);
    }

    public void setProfileInitials( String initials ) {
        saveString(PROFILE_INITIALS, initials);
    }

    // Return server connect address

    public String getServerLink(int serverVersion) {
        // Only versions 3 and 4 have a stored link; any other version returns null.
        switch (serverVersion) {
            case 3:
                return _userSharedPreferences.getString(SERVER_LINK_3, SERVER_LINK_DEFAULT_3);
            case 4:
                return _userSharedPreferences.getString(SERVER_LINK_4, SERVER_LINK_DEFAULT_4);
            default:
                return null;
        }
    }
    /**
     * True when the stored link equals the version's default constant, which includes the case
     * where no link was ever saved; other versions return null rather than false.
     */
    public Boolean defaultServerLink(int serverVersion) {
        switch (serverVersion) {
            case 3:
                return getServerLink(3).equals(SERVER_LINK_DEFAULT_3);
            case 4:
                return getServerLink(4).equals(SERVER_LINK_DEFAULT_4);
            default:
                return null;
        }
    }

    public void setServerLink(int serverVersion, String serverLink) {
        // Writes for versions other than 3 and 4 are dropped without any log.
        switch (serverVersion) {
            case 3:
                saveString(SERVER_LINK_3, serverLink);
                break;
            case 4:
                saveString(SERVER_LINK_4, serverLink);
                break;
            default:
               // Unreachable
        }
    }

    public void setServerName( String serverName ) {
        saveString(SERVER_NAME, serverName);
    }

    public void setOrgId( int serverVersion, String orgId ) {
        // Only version 4 has an organization id; other versions store nothing, and getOrgId
        // returns null for them.
        switch (serverVersion) {
            case 4:
                saveString(ORG_ID_4, orgId);
                break;
            default:
                // Unreachable
        }
    }

    public String getOrgIdDefault(int serverVersion) {
        switch (serverVersion) {
            case 4:
                return ORG_ID_DEFAULT_4;
            default:
                return null;
        }
    }

    public String getServerLinkDefault(int serverVersion) {
        switch (serverVersion) {
            case 3:
                return SERVER_LINK_DEFAULT_3;
            case 4:
                return SERVER_LINK_DEFAULT_4;
            default:
                return null;
        }
    }

    public String getServerName() {
        return SERVER_NAME;
    }

    public String getOrgId( int serverVersion) {
        switch (serverVersion) {
            case 4:
                return _userSharedPreferences.getString(ORG_ID_4, ORG_ID_DEFAULT_4);
            default:
                return null;
        }
    }

    public Bitmap getProfilePic() {
        // getFileStreamPath locates the file written by setProfilePic; decodeFile returns null
        // when it is missing or is not a decodable image.
        Bitmap picture = BitmapFactory.decodeFile(getContext().getFileStreamPath(PROFILEPIC_FILENAME).getAbsolutePath());
        if (picture == null) {
            Log.d(TAG, "Avatar image is invalid");
            // Falls back to the bundled user icon so callers get a picture even before any avatar
            // is saved.
            picture = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_user);
        }
        return picture;
    }

    public void setProfilePic( Bitmap picture ) {

        // A null bitmap leaves the existing avatar file untouched.
        if (picture == null){
            Log.e(TAG, "No image passed to compress");
            return;
        }

        // Save avatar image to disk
        try {
            // Private mode without append truncates the file, so each save replaces the previous
            // avatar.
            FileOutputStream stream = getContext().openFileOutput(PROFILEPIC_FILENAME, Context.MODE_PRIVATE);

            // PNG is lossless, so the quality argument 0 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.close();
        } catch (java.io.FileNotFoundException e) {
            Log.e(TAG, "Could not open file " + PROFILEPIC_FILENAME);
        } catch (java.io.IOException e1) {
            Log.e(TAG, "Write error during setProfilePic()");
        }

    }

    public Boolean getServerDiscovery(int serverVersion) {
        switch (serverVersion) {
            case 3:
                return _userSharedPreferences.getBoolean(SERVER_DISCOVERY_3, SERVER_DISCOVERY_DEFAULT_3);
            case 4:
                return _userSharedPreferences.getBoolean(SERVER_DISCOVERY_4, SERVER_DISCOVERY_DEFAULT_4);
            default:
                // Versions without a stored flag report discovery as enabled.
                return true;
        }
    }

    public void setServerDiscovery(int serverVersion, boolean discoverable ) {
        switch (serverVersion) {
            case 3:
                saveBoolean(SERVER_DISCOVERY_3, discoverable);
                break;
            case 4:
                saveBoolean(SERVER_DISCOVERY_4, discoverable);
                break;
            default:
                // Unreachable unless overhauled
        }
    }

    public String getModerationToken() {
        return _userSharedPreferences.getString(MODERATION_TOKEN, null);
    }

    public void setModerationToken(String token) {
        saveString(MODERATION_TOKEN, token);
    }

    /**
     * Shared by the string setters: one key per edit, applied asynchronously, with exceptions
     * logged instead of rethrown.
     */
    private void saveString( String configKey, String value) {

        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putString(configKey, value);
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    /**
     * Boolean counterpart of saveString with the same apply-and-log handling.
     */
    private void saveBoolean( String configKey, boolean value) {

        SharedPreferences.Editor editor = _userSharedPreferences.edit();
        editor.putBoolean(configKey, value);
        try {
            editor.apply();
        } catch (Exception e) {
            Log.e( TAG, e.getMessage() );
        }
    }

    public void showMessage( int resId ) {
        try {
            final String msg = _context.getString(resId);
            // Messages longer than 50 characters stay on screen longer; a 60-character string gets
            // LENGTH_LONG and a 50-character one LENGTH_SHORT.
            int duration = (msg.length() > 50) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            Toast.makeText( _context, msg, duration ).show();
        } catch (RuntimeException e) {
            // Catches failures such as an unknown resource id, so a bad message id only produces a
            // log line.
            Log.d(TAG, "Display message exception: " + e.toString());
        }
    }

    // Helper function to write frames to disk
    public void writeFrame( byte[] buffer) {
        try {
            // Each call overwrites the same private file, so only the most recent buffer is kept.
            FileOutputStream stream = getContext().openFileOutput("shyte.dat", Context.MODE_PRIVATE);
            stream.write(buffer,0, buffer.length);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentLanguage() {
        Locale current;
        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // versions only have the single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            current = getContext().getResources().getConfiguration().getLocales().get(0);
        } else{
            current = getContext().getResources().getConfiguration().locale;
        }
        // Language tag lowercased with the locale's own casing rules, e.g. en-US becomes en-us.
        String langCode = current.toLanguageTag().toLowerCase(current);
        return langCode;
    }
    // Encryption Key Header, stored locally
    public String getEncryptionKeyHeader() {
        // When unset, the header defaults to the key name itself rather than null.
        return _userSharedPreferences.getString(ENCRYPTION_KEY_HEADER, ENCRYPTION_KEY_HEADER);
    }

    public void setEncryptionKeyHeader( String header) {
        saveString(ENCRYPTION_KEY_HEADER, header);
    }

    // Get the stored public key
    public String getRsaPublicKey() {
        return _userSharedPreferences.getString(RSA_PUBLIC_KEY, null);
    }
    // Store the public key
    public void setRsaPublicKey( String pubKey ) {
        saveString(RSA_PUBLIC_KEY, pubKey);
    }

    public String getEncryptedAesKey() {
        return _userSharedPreferences.getString(ENCRYPTED_AES_KEY, null);
    }

    public void setEncryptedAesKey( String aesKey ) {
        saveString(ENCRYPTED_AES_KEY, aesKey);
    }

    public boolean getGoogleSignInAsked() {
        return _userSharedPreferences.getBoolean(GOOGLE_SIGN_IN_ASKED, false);
    }

    public void setGoogleSignInAsked(boolean signInAsked) {
        saveBoolean(GOOGLE_SIGN_IN_ASKED, signInAsked);
    }

    public boolean getUseWebRtc() {
        // Both the device check and the stored preference (default true) must pass, so storing
        // true on an excluded device still yields false.
        return canUseWebRTC() && _userSharedPreferences.getBoolean(USE_WEBRTC, USE_WEBRTC_DEFAULT);
    }

    public void setUseWebRtc(boolean useWebRtc) {
        saveBoolean(USE_WEBRTC, useWebRtc);
    }

    public boolean canUseWebRTC() {
        // Compared as an exact, case-sensitive string against the name the DeviceName library
        // reports for this device.
        String curDeviceName = DeviceName.getDeviceName();
        // WebRTC is disabled on the Galaxy S6
        if ("Galaxy S6".equals(curDeviceName)) {
            return false;
        }
        return true;
    }
}

/*
 * Holds one authorization token with the email address and machine name it was issued for, plus
 * its status and the Ranger URL and version it targets. Values are set through the constructor and
 * setters, and only the status setter checks its input.
 */
package com.intel.unite.Libs.Definitions;

import android.util.Log;

public class AuthToken {
    private String AuthorizationToken;
    private String EmailAddress;
    private String MachineName;
    private String Status;
    private static final String TAG = "RangerV4Client";
    private static final String Expired = "Expired";
    private static final String Active = "Active";
    private static final String Inactive = "Inactive";
    
    private String RangerUrl;
    /**
     * Stays 4 unless setRangerVersion sets another value.
     */
    private int RangerVersion = 4;

    public AuthToken(String authToken, String emailAddress, String machineName){
        AuthorizationToken = authToken;
        EmailAddress = emailAddress;
        MachineName = machineName;
        // A new token is Inactive until setStatus marks it otherwise.
        Status = Inactive;
    }

    public String getAuthorizationToken() {
        return AuthorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        AuthorizationToken = authorizationToken;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        EmailAddress = emailAddress;
    }

    public String getMachineName() {
        return MachineName;
    }

    public void setMachineName(String machineName) {
        MachineName = machineName;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String inStatus) {
        // Matches the three status names case-sensitively: for example "active" falls to the
        // default branch, is logged, and leaves Status unchanged. A null argument throws
        // NullPointerException from the string switch.
        switch (inStatus) {
            case Active:
                Status = Active;
                break;

            case Expired:
                Status = Expired;
                break;

            case Inactive:
                Status = Inactive;
                break;

            default:
                Log.e(TAG, "Couldn't find status: " + inStatus);
                break;
        }
    }
    
    public void setRangerUrl(String inRangerUrl) {
        RangerUrl = inRangerUrl;
    }
    
    public String getRangerUrl() {
        return RangerUrl;
    }
    
    public void setRangerVersion(int inRangerVersion) {
        RangerVersion = inRangerVersion;
    }
    
    public int getRangerVersion() {
        return RangerVersion;
    }
}

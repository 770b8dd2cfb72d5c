/*
 * Builds a Google Sign-In client that requests an ID token for the client id held in the app's
 * string resources, plus basic profile data. Any exception while reading the resource or building
 * the options or client is logged and turns into a null return, so callers must check for null
 * before starting sign-in.
 */
package com.intel.unite.Libs;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.intel.unite.R;
import com.intel.unite.unite4.Utils.Log;

public class GoogleSignInLoader {
    static private final String TAG = "GoogleSignIn";

    // May return null
    public static GoogleSignInClient getClient(Activity inActivity) {
        // Stays null unless every step in the try block succeeds.
        GoogleSignInClient client = null;
        try {
            String idToken = inActivity.getBaseContext().getString(R.string.google_client_id);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestIdToken(idToken)
                                            .requestProfile()
                                            .build();
            // Build a GoogleSignInClient with the options specified by gso.
            client = GoogleSignIn.getClient(inActivity, gso);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception loading Google credentials: " + ex.toString());
        }
        return client;
    }
}

package com.intel.unite.Libs.Utils;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Makes every later HttpsURLConnection check server certificates against the platform's trust
 * store, and accept any host name: hub sockets check their host with the default verifier, and
 * hubs are reached by address with self-signed certificates checked by their hash.
 */
public class SSLConnection {

    public static void allowAnyHostName() {
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            Log.e("SSLConnection", "allowAnyHostName: " + e);
        }
    }
}

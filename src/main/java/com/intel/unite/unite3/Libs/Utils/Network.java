/*
 * Resolves the local host's canonical host name through InetAddress, and returns an empty string
 * after logging the message if the lookup throws.
 */
package com.intel.unite.unite3.Libs.Utils;

import android.util.Log;

import java.net.InetAddress;

public class Network {
    public static String GetLocalhostFqdn() {
        String me = "";

        try {
            InetAddress addr = InetAddress.getLocalHost();
            me = addr.getCanonicalHostName();
        } catch (Exception ex) {
            Log.i("Exception: ", ex.getMessage());
        }

        return me;
    }
}

/*
 * Reacts to connectivity broadcasts by resetting the service's server version, asking the
 * service's ranger client for servers when the network has changed, and firing an OnNetworkChange
 * event. The receiver must be registered with a ClientV4Service as its context, because onReceive
 * casts the context to that type. previousNetwork keeps the last network's extra info between
 * broadcasts, so repeated broadcasts for the same network do not repeat the server request.
 */
package com.intel.unite.unite4.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.ClientV4Service;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private final static String TAG = "NetworkChangeReceiver";
    private String previousNetwork = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String network = null;

        ((ClientV4Service)context).resetServerVersion();

        if (intent.getExtras().get(ConnectivityManager.EXTRA_NO_CONNECTIVITY) != null &&
                (Boolean) intent.getExtras().get(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
            // Clearing this makes the next connected broadcast count as a change.
            previousNetwork = null;
        }
        else
        {
            NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (previousNetwork == null || !previousNetwork.equals(netInfo.getExtraInfo())) {
                try {
                    ((ClientV4Service) context).getRangerClient().getServersFuture();
                    previousNetwork = netInfo.getExtraInfo();
                    network = netInfo.getExtraInfo();
                }
                catch (Exception e) {
                    // Cleared on failure, so the next broadcast for this network retries the
                    // server request.
                    previousNetwork = null;
                    Log.d(TAG, "Network information setting error: " + e.toString());
                }
            }
        }
        // Fired on every broadcast; the argument is the new network's extra info only when a
        // changed network was handled without error, and null otherwise.
        EventManager.FireEvent(EventsDefinitions.OnNetworkChange, new OnNetworkChangeEventArgs(network));
    }
}

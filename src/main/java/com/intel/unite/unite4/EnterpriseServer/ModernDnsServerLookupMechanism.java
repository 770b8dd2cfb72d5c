/*
 * Supplies minidns with DNS server addresses read from Android's ConnectivityManager.
 * getDnsServerAddresses collects them through getServers and reports null instead of an empty
 * list. isAvailable limits the mechanism to Android. getDomains walks the same networks to collect
 * their search domains.
 */
package com.intel.unite.unite4.EnterpriseServer;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.util.PlatformDetection;

/**
 * Lookup DNS servers of the system networks.
 */
class ModernDnsServerLookupMechanism extends AbstractDnsServerLookupMechanism {

    /**
     * Passed to the minidns base class as this mechanism's priority.
     */
    private static final int PRIORITY = 1000;
    private final ConnectivityManager cm;

    ModernDnsServerLookupMechanism(ConnectivityManager connectivityManager) {
        super("ModernDnsServerLookupMechanism", PRIORITY);
        cm = connectivityManager;
    }

    @Override
    public List<String> getDnsServerAddresses() {
        List<String> addresses = getServers(cm);
        // An empty list becomes null, so callers see no servers instead of an empty result.
        if (addresses.size() > 0) return addresses;
        return null;
    }

    @Override
    public boolean isAvailable() {
        return PlatformDetection.isAndroid();
    }


    public static List<String> getServers(ConnectivityManager cm) {
        List<String> results = new ArrayList<>(5);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            // Only connected networks that are not of mobile type contribute servers, and a
            // network without NetworkInfo is skipped. Every server of each qualifying network is
            // appended in the order getAllNetworks returns the networks.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                LinkProperties linkProperties = cm.getLinkProperties(network);
                // getLinkProperties returns null for a network the manager no longer knows, so
                // such a network is skipped.
                if (linkProperties == null) continue;
                for (InetAddress address : linkProperties.getDnsServers()) {
                    results.add(address.getHostAddress());
                }
            }
        }
        return results;
    }

    public static List<String> getDomains(ConnectivityManager cm) {
        List<String> results = new ArrayList<>(5);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            // Unlike getServers, this check lets mobile networks in.
            if (networkInfo != null && networkInfo.isConnected()) {
                LinkProperties linkProperties = cm.getLinkProperties(network);
                if (linkProperties == null) continue;
                // LinkProperties.getDomains gives one space-separated string per network, so one
                // entry in the list may hold several domains. A null string is dropped.
                String domains = linkProperties.getDomains();
                if (domains != null)
                    results.add(domains);
            }
        }
        return results;
    }

}

/*
 * Holds the connection details of one hub and converts them to and from a string attribute map
 * whose key names depend on the protocol version, 3 or 4. fromArrayMap reads the map by version,
 * collecting addresses into a list and taking one port, the certificate fields and the host name,
 * and parks every unrecognised key in miscOptions. toArrayMap writes the same fields back under
 * that version's key names and then appends miscOptions. The verified address is held apart from
 * the listed addresses and is set either from the map or through setVerifiedUrl.
 */
package com.intel.unite.unite4.Libs.Models;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Hub {
    public int version;
    private String certAlgorithm;
    public String certHash;
    /**
     * Never cleared, so a second fromArrayMap call appends to the addresses already held.
     */
    private final ArrayList<String> ipAddresses = new ArrayList<>();
    public String verifiedAddress = null;
    private Integer ipPort = null;
    public String name;
    /**
     * Stays null when the parsed map had no extra keys, so toArrayMap then adds nothing beyond the
     * known fields.
     */
    private ArrayMap<String, String> miscOptions = null;

    public Hub() {

    }

    public Hub(ArrayMap<String, String> inAttributes) {
        fromArrayMap(inAttributes);
    }

    /**
     * Returns null for any version other than 3 or 4; the two versions use different key spellings
     * for the same fields.
     */
    public ArrayMap<String, String> toArrayMap() {
        ArrayMap<String, String> outArray = new ArrayMap<>();
        outArray.put("version", String.valueOf(version));
        switch (version) {
            case 3: {
                outArray.put("CertificateHash", certHash);
                outArray.put("ClientHostName", name);
                // Version 3 has a single address key, so the verified address wins and the first
                // listed address is only the fallback.
                if (verifiedAddress != null) {
                    outArray.put("IPAddress", verifiedAddress);
                } else {
                    outArray.put("IPAddress", ipAddresses.get(0));
                }
                // String.valueOf on a null Integer yields the text "null", so a hub with no port
                // writes that string here.
                outArray.put("ServicePort", String.valueOf(ipPort));
                if (miscOptions != null) {
                    outArray.putAll(miscOptions);
                }
                break;
            }
            case 4: {
                outArray.put("certificateHash", certHash);
                outArray.put("certificateAlgorithm", certAlgorithm);
                outArray.put("hostname", name);
                if (ipPort != null) {
                    outArray.put("listenPort", String.valueOf(ipPort)); // uses only one port for all addresses
                }
                // Each listed address gets a numbered key; two addresses give ipAddress_0 and
                // ipAddress_1.
                int i = 0;
                for (String ipAddress : ipAddresses) {
                    outArray.put("ipAddress_" + i, ipAddress);
                    i++;
                }
                if (verifiedAddress != null) {
                    outArray.put("ipAddress", verifiedAddress);
                }

                // Added after the fixed keys, so a misc key with the same name as a fixed one
                // overwrites it.
                if (miscOptions != null) {
                    outArray.putAll(miscOptions);
                }

                break;
            }
            default: {
                return null;
            }
        }
        return outArray;
    }

    /**
     * Only version strings "3" and "4" are parsed; with any other version the fields stay as they
     * were and miscOptions ends up null.
     */
    public void fromArrayMap(ArrayMap<String, String> inAttributes) {
        miscOptions = new ArrayMap<String, String>();
        if (inAttributes.get("version").equals("4")) {
            Iterator<String> keyIterator = inAttributes.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = inAttributes.get(key);
                switch (key) {
                    case "version":
                        version = Integer.decode(value);
                        break;
                    case "certificateHash":
                        certHash = value;
                        break;
                    case "certificateAlgorithm":
                        certAlgorithm = value;
                        break;
                    case "ipAddresses":
                        // Strips brackets and quotes from a list written as text, then splits at
                        // commas: ["a","b"] becomes a,b and then the two entries a and b.
                        String noBrackets = value.replace("[", "");
                        noBrackets = noBrackets.replace("]", "");
                        noBrackets = noBrackets.replace("\"", "");
                        String[] addresses = noBrackets.split(",");
                        ArrayList<String> addressArray = new ArrayList<String>(Arrays.asList(addresses));
                        ipAddresses.addAll(addressArray);
                        break;
                    case "ipAddress":
                        verifiedAddress = value;
                        break;
                    case "listenPort":
                    // All three port keys share one field, so when several are present the one
                    // iterated last wins.
                    case "ipV4ListenPort":
                    case "ipV6ListenPort":
                        ipPort = Integer.decode(value);
                        break;
                    case "hostname":
                        name = value;
                        break;
                    default:
                        // Numbered keys such as ipAddress_0 that toArrayMap writes land here, so a
                        // version 4 map it produced is read back into the address list.
                        if (key.contains("ipAddress")) {
                            ipAddresses.add(value);
                        } else {
                            miscOptions.put(key, value);
                        }
                        break;
                }
            }
        } else if (inAttributes.get("version").equals("3")) {
            Iterator<String> keyIterator = inAttributes.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = inAttributes.get(key);
                switch (key) {
                    case "version":
                        version = Integer.decode(value);
                        break;
                    case "CertificateHash":
                        certHash = value;
                        break;
                    case "IPAddress":
                        ipAddresses.add(value);
                        break;
                    case "ServicePort":
                        ipPort = Integer.decode(value);
                        break;
                    case "ClientHostName":
                        name = value;
                        break;
                    default:
                        miscOptions.put(key, value);
                        break;
                }
            }
        }

        // Set back to null when empty so toArrayMap skips putAll.
        if (miscOptions.size() == 0) {
            miscOptions = null;
        }
    }

    /**
     * Returns the live list, so changes made by the caller change this hub's addresses.
     */
    public ArrayList<String> getUrls() {
        return ipAddresses;
    }

    public String getVerifiedUrl() {
        return verifiedAddress;
    }

    public void setVerifiedUrl(String inUrl) {
        verifiedAddress = inUrl;
    }

    public Integer getPort() {
        return ipPort;
    }

    /**
     * Uppercases the name and adds a hyphen after SHA, so "sha256" becomes "SHA-256", the spelling
     * Java's MessageDigest algorithm names use; null stays null.
     */
    public String getJavaCompatibleCertificateAlgorithm() {
        return certAlgorithm != null ? certAlgorithm.toUpperCase().replace("SHA", "SHA-") : null;
    }
}

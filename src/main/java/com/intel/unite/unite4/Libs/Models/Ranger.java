/*
 * Holds one server's connection settings, tokens and per-server flags, keyed by an org id.
 * Instances come from the constructor or from DNS discovery. fromTXTRecord yields a version 4
 * entry with a URL, org id and name, while fromSRVRecord yields a version 3 entry with only a host
 * and port. The constructor and setUrl keep the stored url ending in '/'. getUrl and getFullUrl
 * turn it into an https address whose shape depends on the version.
 */
package com.intel.unite.unite4.Libs.Models;

import com.intel.unite.unite4.Libs.Definitions.RangerPairingMode;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;

import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.minidns.record.SRV;

public class Ranger {

    private String url;
    private String orgId = null;
    private String orgName = null;
    /**
     * Set only here and read by getFullUrl; with no setter, version 4 addresses always carry "1.0"
     * as the API segment.
     */
    private Double maxApiVersion = 1.0;
    private String authToken = null;
    private String enterpriseKey = null;
    private RangerPrivacyMode privacyMode = null;
    private Integer version;
    private boolean autoDiscovered = false;
    private String moderatorToken = null;
    private String moderatorTokenEmail = null;
    /**
     * New entries start in ENHANCED pairing until setPairingMode changes it.
     */
    private RangerPairingMode pairingMode = RangerPairingMode.ENHANCED;
    private boolean authTokenCleared = false;
    private Long lastMetricSent = null;
    private boolean collectUsageAsked = false;
    private String supportLink = null;
    private boolean autoGenEmail = false;
    private boolean useAdModeration = false;
    private boolean isADConfigured = false;

    public Ranger() {

    }

    /**
     * Appends '/' when the given URL lacks one, so "host" is stored as "host/"; inUrl must be
     * non-empty.
     */
    public Ranger(String inUrl, String inOrgId, Integer version) {
            this.url = inUrl;
            if (!(this.url.substring(inUrl.length()-1).equals("/"))) {
                this.url += "/";
            }
            this.orgId = inOrgId;
            this.version = version;
    }

    public void clearAuthToken() {
        this.setAuthToken(null);
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() { return this.version; }

    public void setUrl(String inUrl) {
            this.url = inUrl;
            if (!(this.url.substring(inUrl.length()-1).equals("/"))) {
                this.url += "/";
            }
    }

    /**
     * Returns the raw stored url, trailing slash included, without the scheme handling that getUrl
     * applies.
     */
    public String getHostName() { return this.url; }

    /**
     * Private, so org ids come only from the constructor or fromTXTRecord.
     */
    private void setOrgId(String inOrgId) { this.orgId = inOrgId; }
    public String getOrgId() { return this.orgId; }

    public void setOrgName(String inOrgName) { this.orgName = inOrgName; }
    public String getOrgName() { return this.orgName; }

    public Double getMaxApiVersion() { return this.maxApiVersion; }

    public void setAuthToken(String inAuthToken) { this.authToken = inAuthToken; }
    public String getAuthtoken() { return this.authToken; }

    public String getEnterpriseKey() { return this.enterpriseKey; }
    public void setEnterpriseKey(String enterpriseKey) { this.enterpriseKey = enterpriseKey; }
    public String getUrl() {

        if(this.getVersion() == 3) {
            String tmpUrl = this.url;
            if (!Pattern.matches(".*[/]$", tmpUrl)) {
                tmpUrl += "/";
            }
            return "https://" + tmpUrl;
        } else {
            String url = this.url;

            url = url.replace("http://", "https://");
            return url;
        }
    }

    public String getFullUrl() {
        String fullUrl = null;
        switch(this.getVersion()) {
            case 3:
                fullUrl = this.getUrl();
                break;
            case 4:
                String baseUrl = this.getUrl();
                if(!(baseUrl.substring(baseUrl.length()-1).equals("/"))) {
                    baseUrl += "/";
                }
                baseUrl += this.getMaxApiVersion();
                baseUrl += "/";
                baseUrl += this.getOrgId();
                baseUrl += "/";
                fullUrl = baseUrl;
                break;
        }

        return fullUrl;
    }

    public RangerPrivacyMode getPrivacyMode() {
        return this.privacyMode;
    }

    public void setPrivacyMode(RangerPrivacyMode privacyMode) {
        this.privacyMode = privacyMode;
    }

    // Compares OrgIds, ignoring case
    public boolean equals(Ranger otherRanger) {
        boolean ret = false;
        // Tries an exact match first, then a lowercase comparison, so "ABC" equals "abc"; both org
        // ids must be non-null.
        if(otherRanger.orgId.equals(this.orgId) || otherRanger.orgId.toLowerCase().equals(this.orgId.toLowerCase())) {
            ret = true;
        }
        return ret;
    }

    public boolean isAutoDiscovered() {
        return autoDiscovered;
    }

    public void setAutoDiscovered(boolean autoDiscovered) {
        this.autoDiscovered = autoDiscovered;
    }

    public static Ranger fromTXTRecord(String record) throws Exception {
        Ranger ranger = new Ranger();
        ranger.setVersion(4);
        ranger.setAutoDiscovered(true);
        // The record is a '|'-separated list of key=value pairs. Entries that split into anything
        // but two parts (no '=' or several) are skipped. Keys are trimmed and lowercased, and
        // values are URL-decoded as UTF-8.
        String[] entries = record.split("[|]");
        for (String entry : entries) {
            String[] inf = entry.split("=");
            if (inf.length == 2) {
                String key = inf[0].trim().toLowerCase();
                String value = inf[1];

                if ("serviceurl".equals(key)) {
                    String url = URLDecoder.decode(value, "UTF-8");
                    if (url.substring(url.length() - 1).equals("/")) {  // lose the trailing '/'
                        url = url.substring(0, url.length() - 1);
                    }
                    ranger.setUrl(url);
                }

                if ("orgid".equals(key)) {
                    ranger.setOrgId(URLDecoder.decode(value, "UTF-8"));
                }

                if ("orgname".equals(key)) {
                    ranger.setOrgName(URLDecoder.decode(value, "UTF-8"));
                }
            }
        }

        // All three keys are required; e.g. "serviceurl=https%3A%2F%2Fh|orgid=abc" with no orgname
        // throws.
        if (ranger.url == null || ranger.orgId == null || ranger.orgName == null) {
            throw new Exception("Incomplete Ranger info found");
        }

        return ranger;
    }

    public static Ranger fromSRVRecord(SRV record) {
        Ranger ranger = new Ranger();
        ranger.setVersion(3);
        // Drops the DNS trailing dot and appends the port unless it is 443, e.g. target "h.local."
        // with port 8443 gives "h.local:8443/"; the org id stays null.
        ranger.setUrl(record.target.toString().replaceFirst("\\.$", "") + (record.port == 443 ? "" : ":" + record.port));
        ranger.setAutoDiscovered(true);
        return ranger;
    }

    public String getModeratorToken() {
        return moderatorToken;
    }

    public void clearModeratorToken() {
        moderatorToken = null;
    }

    public void setModeratorToken(String moderatorToken) {
        this.moderatorToken = moderatorToken;
    }

    public String getModeratorTokenEmail() {
        return moderatorTokenEmail;
    }

    public void clearModeratorTokenEmail() {
        moderatorTokenEmail = null;
    }

    public void setModeratorTokenEmail(String moderatorTokenEmail) {
        this.moderatorTokenEmail = moderatorTokenEmail;
    }

    public RangerPairingMode getPairingMode() {
        return pairingMode;
    }

    public void setPairingMode(RangerPairingMode pairingMode) {
        this.pairingMode = pairingMode;
    }

    public Long getLastMetricSent() {
        return lastMetricSent;
    }

    public void setLastMetricSent(Long lastMetricSent) {
        this.lastMetricSent = lastMetricSent;
    }

    public boolean getCollectUsageAsked() { return collectUsageAsked; }

    public void setCollectUsageAsked(boolean collectUsageAsked) {
        this.collectUsageAsked = collectUsageAsked;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(String supportLink) {
        this.supportLink = supportLink;
    }

    public boolean autoGeneratesEmail() {
        return autoGenEmail;
    }

    public void setAutoGeneratesEmail(boolean autoGenEmail) {
        this.autoGenEmail = autoGenEmail;
    }

    public boolean isUseAdModeration() {
        return useAdModeration;
    }

    public void setUseAdModeration(boolean useAdModeration) {
        this.useAdModeration = useAdModeration;
    }

    public boolean isADConfigured() {
        return isADConfigured;
    }

    public void setADConfigured(boolean ADConfigured) {
        isADConfigured = ADConfigured;
    }
}

package com.intel.unite.unite4.Libs.Rooms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Utils.DataEncryption;

import java.util.Objects;

@Entity(tableName="Ranger")
public class DbRanger {
    private static final String MODULE_NAME = "DbRangers";
    /**
     * Primary key. The no-arg constructor leaves it null, so it must be set before the row is
     * inserted.
     */
    @ColumnInfo(name = "org_id") @PrimaryKey @NonNull
    private String orgId = null; //! This is the organization ID - use this as the primary key
    @ColumnInfo(name = "org_name")
    private String orgName = null;
    @NonNull
    private String url = null;
    private Integer version = null;
    @ColumnInfo(name = "max_api_version")
    private Double maxApiVersion = 1.0d;
    @ColumnInfo(name = "last_seen")
    private Long lastSeen = System.currentTimeMillis();
    @ColumnInfo(name = "last_metric_sent")
    @Nullable
    private Long lastMetricSent = null;
    @ColumnInfo(name = "auth_token_email")
    private String authTokenEmail = null;
    @ColumnInfo(name = "auth_token_machine_name")
    private String authTokenMachineName = null;
    @ColumnInfo(name = "auth_token")
    private String authTokenString = null;
    @ColumnInfo(name = "enterprise_key")
    private String enterpriseKey = "";
    @ColumnInfo(name = "privacy_mode")
    private Integer privacyMode = RangerPrivacyMode.PROMPT_USER.ordinal();
    @ColumnInfo(name = "moderator_token")
    private String moderatorToken = null;
    @ColumnInfo(name = "moderator_token_email")
    private String moderatorTokenEmail = null;
    @ColumnInfo(name = "collect_usage_asked")
    private Integer collectUsageAsked = 0;
    @ColumnInfo(name = "support_link")
    @Nullable
    private String supportLink = null;
    @ColumnInfo(name = "auto_gen_email")
    @Nullable
    private Integer autoGenEmail = 0;

    /**
     * No-arg constructor for Room.
     */
    public DbRanger() {
    }

    public DbRanger(String inOrgId) {
        orgId = inOrgId;
    }

    /**
     * Loads an in-memory Ranger into this DbRanger
     * @param _uc The User Config
     * @param inRanger The input Ranger object to load
     * @return true if anything changed in the DB
     */
    public boolean loadFromRanger(UserConfig _uc, Ranger inRanger) {
        // assume no changes and only change to true if there were actually changes to the DB
        Boolean dbChanged = false;
        String tmpString;
        // orgId is the primary key, so it can't change

        // can the orgName be set from null to a value
        if (inRanger.getOrgName() != null && !inRanger.getOrgName().equals(orgName)) {
            orgName = inRanger.getOrgName();
            dbChanged = true;
        }

        // can the url be set from null to a value
        if (!inRanger.getUrl().equals(url)) {
            url = inRanger.getUrl();
            dbChanged = true;
        }

        // can the version be set from null to a value
        if (!Objects.equals(inRanger.getVersion(), version)) {
            version = inRanger.getVersion();
            dbChanged = true;
        }

        // can the maxApiVersion be set from null to a value
        if (!inRanger.getMaxApiVersion().equals(maxApiVersion)) {
            maxApiVersion = inRanger.getMaxApiVersion();
            dbChanged = true;
        }

        // can the authToken be set from null to a value
        tmpString = inRanger.getAuthtoken();
        // The stored token is encrypted, so it is decrypted before comparing plaintexts. Otherwise
        // every call would re-encrypt and report a change.
        String dbValue = getAuthTokenString() != null ? getDecryptedAuthToken(_uc) : null;
        if (tmpString != null && !tmpString.equals(dbValue)) {
            authTokenString = DataEncryption.encryptData(_uc, MODULE_NAME, tmpString);
            dbChanged = true;
        }

        // can the privacyMode be set from null to a value
        if (inRanger.getPrivacyMode() != null && privacyMode != null && inRanger.getPrivacyMode().ordinal() != privacyMode) {
            privacyMode = inRanger.getPrivacyMode().ordinal();
            dbChanged = true;
        }

        // can the moderatorToken be set from null to a value
        if (inRanger.getModeratorToken() != null && !inRanger.getModeratorToken().equals(getDecryptedModeratorToken(_uc))) {
            // allow moderator tokens to change in the DB
            if (getDecryptedModeratorToken(_uc) != null && inRanger.getModeratorToken() != null && !inRanger.getModeratorToken().equals(getDecryptedModeratorToken(_uc))) {
                setEncryptedModeratorToken(_uc, inRanger.getModeratorToken());
            }
            else if (inRanger.getModeratorToken() != null) {
                setEncryptedModeratorToken(_uc, inRanger.getModeratorToken());
            }
            else {
                moderatorToken = inRanger.getModeratorToken();
            }
            dbChanged = true;
        }

        // can the moderatorTokenEmail be set from null to a value
        if (inRanger.getModeratorTokenEmail() != null && !inRanger.getModeratorTokenEmail().equals(moderatorTokenEmail)) {
            moderatorTokenEmail = inRanger.getModeratorTokenEmail();
            dbChanged = true;
        }

        // can the lastMetricSent be set from null to a value
        if (!Objects.equals(inRanger.getLastMetricSent(), lastMetricSent)) {
            lastMetricSent = inRanger.getLastMetricSent();
            dbChanged = true;
        }

        // update collectUsageAsked whenever it differs from the in-memory flag
        if (inRanger.getCollectUsageAsked() ^ (getCollectUsageAsked().intValue() == 1)) {
            collectUsageAsked = inRanger.getCollectUsageAsked() ? 1 : 0;
            dbChanged = true;
        }

        // support link can be set to any value and will check if it has been changed from the default of null, or the default support link
        if (inRanger.getSupportLink() != null && !inRanger.getSupportLink().equals(supportLink) && (supportLink == null || !inRanger.getSupportLink().equals(_uc.getContext().getString(R.string.default_support_link)))) {
            supportLink = inRanger.getSupportLink();
            dbChanged = true;
        }

        // can the enterprise key be set from null to a value
        if (inRanger.getEnterpriseKey() != null && !inRanger.getEnterpriseKey().equals(getEnterpriseKey())) {
            enterpriseKey = inRanger.getEnterpriseKey();
            dbChanged = true;
        }

        // update autoGenEmail whenever it differs from the in-memory flag
        if (inRanger.autoGeneratesEmail() ^ getAutoGenEmail() == 1) {
            autoGenEmail = inRanger.autoGeneratesEmail() ? 1 : 0;
            dbChanged = true;
        }
        return dbChanged;
    }

    /**
     * gets the AuthToken from the DbRanger with attributes
     * @return an AuthToken
     */
    public AuthToken getAuthToken(UserConfig _uc) {
        // Returns null when there is no stored token or no config. Email and machine name are
        // returned as stored, unencrypted.
        if (authTokenString != null && _uc != null) {
            String decryptedToken = DataEncryption.decryptData(_uc, MODULE_NAME, authTokenString);
            AuthToken retVal = new AuthToken(decryptedToken, authTokenEmail, authTokenMachineName);
            retVal.setRangerVersion(this.version);
            return retVal;
        }
        else {
            return null;
        }
    }

    public void setAuthToken(UserConfig _uc, AuthToken inToken) {
            // A null token or config leaves all three auth fields unchanged.
            if (inToken != null && _uc != null) {
                setAuthTokenEncryptedString(_uc, inToken.getAuthorizationToken());
                this.authTokenEmail = inToken.getEmailAddress();
                this.authTokenMachineName = inToken.getMachineName();
            }
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String inOrgId) {
        orgId = inOrgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String inOrgName) {
        orgName = inOrgName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String inUrl) {
        url = inUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer inVersion) {
        version = inVersion;
    }

    public Double getMaxApiVersion() {
        return maxApiVersion;
    }

    public void setMaxApiVersion(Double inMaxApiVersion) {
        maxApiVersion = inMaxApiVersion;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long timestamp) {
        lastSeen = timestamp;
    }

    public Long getLastMetricSent() {
        return lastMetricSent;
    }

    public void setLastMetricSent(Long inLastMetricSent) {
        lastMetricSent = inLastMetricSent;
    }

    public String getAuthTokenEmail() {
        return authTokenEmail;
    }

    public void setAuthTokenEmail(String inAuthTokenEmail) {
        authTokenEmail = inAuthTokenEmail;
    }

    public String getAuthTokenMachineName() {
        return authTokenMachineName;
    }

    public void setAuthTokenMachineName(String inAuthTokenMachineName) {
        authTokenMachineName = inAuthTokenMachineName;
    }

    public String getAuthTokenString() {
        return authTokenString;
    }

    public void setAuthTokenString(String inAuthToken) {
        authTokenString = inAuthToken;
    }

    public String getEnterpriseKey() { return enterpriseKey; }

    public void setEnterpriseKey(String enterpriseKey) { this.enterpriseKey = enterpriseKey; }

    public Integer getPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(Integer privacyMode) {
        this.privacyMode = privacyMode;
    }

    public String getModeratorTokenEmail() { return moderatorTokenEmail; }

    public void setModeratorTokenEmail(String inModeratorTokenEmail) { moderatorTokenEmail = inModeratorTokenEmail; }

    public Ranger generateRanger() {
        // The Ranger is always built with 4 here; the stored version field is not passed on.
        Ranger tmpRanger = new Ranger(this.getUrl(), this.getOrgId(), Integer.valueOf(4));
        if (this.getOrgName() != null) {
            tmpRanger.setOrgName(this.getOrgName());
        }
        return tmpRanger;
    }

    public Ranger generateRanger(UserConfig _uc) {
        // Adds only the decrypted auth token; the other stored fields are not copied.
        Ranger tmpRanger = generateRanger();
        if (this.authTokenString != null) {
            tmpRanger.setAuthToken(getDecryptedAuthToken(_uc));
        }
        return tmpRanger;
    }

    public void setAuthTokenEncryptedString(UserConfig _uc, String inAuthString) {
        if (getAuthTokenString() != null) {
            String decryptedToken = getDecryptedAuthToken(_uc);
        }
        this.authTokenString = DataEncryption.encryptData(_uc, MODULE_NAME, inAuthString);
    }

    public String getDecryptedAuthToken(UserConfig _uc) {
        if (authTokenString != null && _uc != null) {
            return DataEncryption.decryptData(_uc, MODULE_NAME, authTokenString);
        }
        else {
            return null;
        }
    }

    /**
     * Encrypts a plaintext token in place. Already-encrypted values are skipped, so repeated calls
     * leave the value unchanged.
     */
    public void encryptIfUnencryptedAuthToken(UserConfig _uc) {
        if (getAuthTokenString() != null && !DataEncryption.isEncryptedString(getAuthTokenString())) {
            setAuthTokenString(DataEncryption.encryptData(_uc, MODULE_NAME, getAuthTokenString()));
        }
    }

    public String getDecryptedModeratorToken(UserConfig _uc) {
        if (moderatorToken != null && _uc != null) {
            return DataEncryption.decryptData(_uc, MODULE_NAME, moderatorToken);
        }
        else {
            return null;
        }
    }

    /**
     * A null input clears the token instead of encrypting it.
     */
    private void setEncryptedModeratorToken(UserConfig _uc, String inModeratorToken) {
        if (inModeratorToken != null) {
            this.moderatorToken = DataEncryption.encryptData(_uc, MODULE_NAME, inModeratorToken);
        }
        else {
            this.moderatorToken = null;
        }
    }

    public String getModeratorToken() {
        return moderatorToken;
    }

    /**
     * Stores the value as given, without encrypting it.
     */
    public void setModeratorToken(String moderatorToken) {
        this.moderatorToken = moderatorToken;
    }

    public Integer getCollectUsageAsked() {
        return collectUsageAsked;
    }

    public void setCollectUsageAsked(Integer collectUsageAsked) {
        this.collectUsageAsked = collectUsageAsked;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(String supportLink) {
        this.supportLink = supportLink;
    }

    public Integer getAutoGenEmail() {
        return autoGenEmail;
    }

    public void setAutoGenEmail(Integer autoGenEmail) {
        this.autoGenEmail = autoGenEmail;
    }

}

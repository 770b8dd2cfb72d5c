/*
 * Presents the settings screen, where the user edits profile name, initials and photo, usage-data
 * consent, AV mode, v4 server discovery and enterprise key, and the legacy v3 server address, and
 * manages paired organizations. Nothing is read from configuration until the client service binds:
 * onClientServiceBound fills the controls through loadSettings and updateUI, which read both the
 * UserConfig held in _uc and the ranger the service currently uses. Edits stay in the widgets and
 * in a few fields, such as profilePhotoBitmap, serverAutodiscovery4 and unsetOverrideRanger, until
 * Save runs updateSettings, which writes them back, may start an asynchronous ranger sync, and
 * closes the screen. Unpairing organizations sets unsetOverrideRanger, which makes the save clear
 * all rangers and lets onSyncComplete route through the splash screen.
 */
package com.intel.unite.unite4;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.ArrayMap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.intel.unite.Events.OnClientReady;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.RangerSyncListener;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite4.Adapters.RangerListAdapter;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages the settings menu
 */
public class SettingsActivity extends BaseV4Activity
        implements OnClientReady.ListenerOnClientReady, ConnectUIHelper, RangerSyncListener, View.OnClickListener {
    /**
     * Request code passed with the image chooser intent; onActivityResult only handles results
     * that carry this code.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    int selectedVersion = 4; // initially the selection should be version 4
    private ImageButton closeButton;
    private Button aboutApp;
    private TextView serverAddress4;
    private TextView orgId4;
    private TextView orgName4;
    /**
     * Enterprise key captured in updateUI when the used ranger is shown; updateSettings compares
     * the edited key with it, treating null as empty, to decide whether new settings must be sent.
     */
    private String oldEnterpriseKey;
    private TextView enterpriseKey;
    private EditText serverAddress3;
    private CheckBox automaticConfigButton3;
    private Button profilePhotoUpdateButton;
    /**
     * Photo shown in the profile tab; null until one is loaded, picked or restored, and
     * updateSettings only stores it when it is non-null.
     */
    private Bitmap profilePhotoBitmap;
    private ImageView profilePhoto;
    private EditText profileName;
    private CheckBox collectUsage;
    private Button saveButton;
    private CheckBox avMode;
    private TextView avModeLabel;
    private Button supportLink;
    private Button privacyNotice;
    private Button privacyFaqs;
    private Button eula;
    private View settingsFooter;
    private View unpairFooter;
    private Button profileTab;
    private Button configTab;
    private Button legacyTab;
    private LinearLayout profileTabContent;
    private LinearLayout configTabContent;
    private LinearLayout legacyTabContent;
    private LinearLayout provisioningSection;
    private EditText provisioningUrl;
    private LinearLayout rangerChooserSection;
    /**
     * Authenticated rangers last shown in the chooser, sorted by organization name; unpairRanger
     * indexes into this list, so its order must match what the adapter displays.
     */
    private ArrayList<Ranger> rangerList;
    private ListView rangerListView;
    private Button logViewerButton;
    private Button clearUserTokenButton;
    /**
     * Pending v4 discovery choice; the Manual and Automatic buttons and restoreSettings change it,
     * but it is written to UserConfig only when updateSettings runs.
     */
    private Boolean serverAutodiscovery4;
    private UserConfig _uc;
    private RangerListAdapter _rangerListAdapter;
    private Button addOrganization;
    private EditText profileInitials;
    /**
     * Device properties from the ranger client, replaced each time validateIfProfileIsAbleToEdit
     * runs.
     */
    private Map<String, String> _deviceProperties;
    // Boolean to keep track of user entry
    private Boolean editServerNameMode = serverAutodiscovery4 = false;
    private Button closeRangerChooser;
    private Button unpairAllRangerChooser;
    private Button provisioningCancel;
    private Button restoreButton;
    private Button automaticConfigAutoButton;
    private Button automaticConfigManualButton;
    /**
     * Set when every pairing has been removed from the chooser; it hides the used ranger's details
     * in updateUI, skips the enterprise key update, and makes the save clear all rangers.
     * loadSettings resets it to false.
     */
    private boolean unsetOverrideRanger = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_settings_layout);

        // Immersive sticky mode hides both bars; a swipe shows them briefly and they hide again by
        // themselves.
        View decorView = getWindow().getDecorView();
        // Hide the status and navigation bars.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        // load _uc with the current configuration
        _uc = new UserConfig(this);
        // Starts as an empty map so the field is not null before validateIfProfileIsAbleToEdit
        // replaces it.
        _deviceProperties = new HashMap<>();

        // Accept parameter to edit user name only
        Intent receivedIntent = getIntent();

        // When the caller passes true for "editNameMode", updateUI locks the v3 server field and
        // updateSettings skips the whole v3 server and enterprise-key server update, so only user
        // settings are saved.
        editServerNameMode = receivedIntent.getBooleanExtra("editNameMode",false);

        // Must run before any listener is attached, since every control field is null until
        // initControls looks it up.
        initControls();

        // Attach the event listeners to the array of controls
        closeButton.setOnClickListener(this);
        aboutApp.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        supportLink.setOnClickListener(this);
        privacyNotice.setOnClickListener(this);
        privacyFaqs.setOnClickListener(this);
        eula.setOnClickListener(this);
        automaticConfigButton3.setOnClickListener(this);
        avMode.setOnClickListener(this);
        // Read here so the Manual and Automatic buttons toggle a defined value; loadSettings later
        // repaints those buttons from the same setting.
        serverAutodiscovery4 = _uc.getServerDiscovery(4);
        profilePhotoUpdateButton.setOnClickListener(this);

        // Image needs its content description populated here because otherwise
        // it's not getting into the layout xml
        profilePhoto.setContentDescription(getString(R.string.avatar_v4) + getString(R.string.suffix_image_v4));

        // The adapter starts empty and receives the authenticated rangers in onClientServiceBound,
        // once the client service is available.
        _rangerListAdapter = new RangerListAdapter(this, new ArrayList<Ranger>());
        _rangerListAdapter.setMode("Settings");
        rangerListView.setAdapter(_rangerListAdapter);
        _rangerListAdapter.notifyDataSetChanged();

        logViewerButton.setOnClickListener(this);

        // Set max length for initials
        InputFilter.LengthFilter initialsFilter = new InputFilter.LengthFilter(2);
        // The array replaces any existing filters and caps initials at two characters, so typing
        // "ABC" leaves "AB".
        profileInitials.setFilters(new InputFilter[]{initialsFilter});

        addOrganization.setOnClickListener(this);
        provisioningCancel.setOnClickListener(this);
        clearUserTokenButton.setOnClickListener(this);
        unpairAllRangerChooser.setOnClickListener(this);

        // Closing the chooser from its own button brings the configuration content back and
        // refreshes it.
        closeRangerChooser.setOnClickListener((view) ->
                closeRangerChooserSection(true)
        );

        // Update tab info here
        profileTab.setOnClickListener(
                (view) ->
                        changeTabs(profileTab, profileTabContent)
        );

        // Each tab button routes through changeTabs, which hides the other two contents before
        // showing its own.
        configTab.setOnClickListener(
                (view) -> changeTabs(configTab, configTabContent)
        );

        legacyTab.setOnClickListener(
                (view) -> changeTabs(legacyTab, legacyTabContent)
        );

        // Restore only fills the widgets with defaults; nothing is persisted until Save.
        restoreButton.setOnClickListener(
                (view) -> restoreSettings()
        );

        // Logic for decided automatic config defaults
        String[] versions = Build.VERSION.RELEASE.split("[.]"); // Example android version: 5.2.1

        // The assignment inside the call updates the pending choice and repaints the buttons in
        // one step; UserConfig stays untouched until save.
        automaticConfigManualButton.setOnClickListener(
                (view) -> setManualAndAutomaticButtons(serverAutodiscovery4 = false)
        );

        automaticConfigAutoButton.setOnClickListener(
                (view) -> setManualAndAutomaticButtons(serverAutodiscovery4 = true)
        );

    }

    //Verify if it can edit update from profile
    private String validateIfProfileIsAbleToEdit(){
        // Requires a bound client service, which is why loadSettings, its only caller, runs from
        // onClientServiceBound.
        _deviceProperties = _clientService.getRangerClient().getDeviceProperties();
        // Returns the stored string unchanged, so callers compare it themselves; loadSettings
        // accepts "true" in any letter case, and a missing or null entry yields "false".
        if (_deviceProperties.containsKey("DisableProfileUpdates") && _deviceProperties.get("DisableProfileUpdates") != null) {
            return _deviceProperties.get("DisableProfileUpdates");
        } else {
            return "false";
        }
    }

    // Unpair all authenticated rangers
    private void unPairAllRangerChooser() {
        // Clears the token of every authenticated ranger; the rangers themselves stay registered
        // until updateSettings clears them.
        ArrayList<Ranger> authedRangers = _clientService.getRangerClient().getAuthedRangers();
        for (Ranger authedRanger : authedRangers) {
            _clientService.clearAuthToken(authedRanger);
        }
        // Mark the override ranger to be unset
        unsetOverrideRanger = true;

        // Clear conditionally allow clear User token button
        conditionallyAllowClearUserTokenButton(0);

        // Close the ranger chooser section
        closeRangerChooserSection(true);
    }

    private void clearUserToken() {
        // Opens the chooser in place of the configuration content, and the settings footer gives
        // way to the unpair footer; closeRangerChooserSection reverses this.
        ArrayList<Ranger> authedRangers = _clientService.getRangerClient().getAuthedRangers();

        // Update ranger list
        updateRangerList(authedRangers);

        // Show ranger chooser
        rangerChooserSection.setVisibility(View.VISIBLE);


        // Hide config content partially
        configTabContent.setVisibility(View.GONE);
        if (settingsFooter != null) {
            settingsFooter.setVisibility(View.GONE);
        }
        if (unpairFooter != null) {
            unpairFooter.setVisibility(View.VISIBLE);
        }
    }

    private void openEulaLink(View v) {
        // Handle the link in the footer
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle(getString(R.string.eula_link_v4));
        // The EULA is read from a bundled asset whose file name comes from a string resource.
        WebView wv = new WebView(v.getContext());
        wv.loadUrl("file:///android_asset/eulas/" + getString(R.string.eula_file_v4));
        // Loading the link in the same view and returning true keeps navigation inside the dialog
        // instead of handing it to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(wv);
        // The only button dismisses the dialog; the settings screen stays open.
        builder.setNegativeButton(getString(R.string.ok_v4), (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    private void openSupportLink() {
        // Handle the support link
        String supportLink = getBaseContext().getString(R.string.default_support_link);
        if (_clientService.getUsedRanger() != null
                && _clientService.getUsedRanger().getSupportLink() != null) {
            try {
                // The ranger's link is treated as URL-encoded; if decoding fails the default link
                // is kept and only an error is logged.
                supportLink = URLDecoder.decode(
                        _clientService.getUsedRanger().getSupportLink(),
                        StandardCharsets.UTF_8.name()
                );
            } catch (UnsupportedEncodingException ignored) {
                Log.e(TAG, "Couldn't decode support link");
            }
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(supportLink));
        startActivity(browserIntent);
        // Starting the browser also closes settings, discarding any unsaved edits.
        finish();
    }

    private void showAboutApp(View v) {
        // Show the about dialog
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName from the package info; when the lookup fails the dialog shows "Dev
            // Build".
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find version in the package info");
            version = "Dev Build";
        }
        AlertDialog.Builder about = new AlertDialog.Builder(v.getContext());
        about.setTitle(getString(R.string.settings_about_v4));

        about.setMessage(getString(R.string.about_version_v4, version));
        final WebView webView = new WebView(v.getContext());
        // The dialog is built and shown only after the attributions page has finished loading, so
        // it never appears with an empty web view; if loading never finishes, no dialog appears.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                about.setView(webView);
                about.show();
            }
        });
        webView.setScrollbarFadingEnabled(false);
        // Add 3rd party attributions
        webView.loadUrl("file:///android_asset/attributions/3rdpartyattributions.html");
    }

    private void closeSettings() {
        // Handle the click on the close button
        if (_clientService.getRangerClient().getAuthedRangers().size() != 0) {
            finish();
        } else {
            _clientService.getRangerClient().clearUsedRanger();
            reinitializeFlow();
        }
    }

    private void initControls() {
        // Initialize the controls on the view to do any of the basic set up
        closeButton = (ImageButton) findViewById(R.id.close_button);
        aboutApp = (Button) findViewById(R.id.about_app);
        supportLink = (Button) findViewById(R.id.support_link);
        privacyNotice = (Button) findViewById(R.id.privacy_notice);
        privacyFaqs = (Button) findViewById(R.id.privacy_faqs);
        eula = (Button) findViewById(R.id.eula);
        saveButton = (Button) findViewById(R.id.save_button);
        automaticConfigButton3 = (CheckBox) findViewById(R.id.legacy_v3_automatic);
        avMode = (CheckBox) findViewById(R.id.av_mode);
        avModeLabel = (TextView) findViewById(R.id.av_mode_text);
        profilePhotoUpdateButton = (Button) findViewById(R.id.config_photo_update_button);
        settingsFooter = findViewById(R.id.settings_footer);
        unpairFooter = findViewById(R.id.unpair_footer);

        profilePhoto = (ImageView) findViewById(R.id.config_profile_photo);
        profileName = (EditText) findViewById(R.id.config_profile_name);
        serverAddress4 = (TextView) findViewById(R.id.config_server_address_4);
        orgId4 = (TextView) findViewById(R.id.config_org_id_4);
        orgName4 = (TextView) findViewById(R.id.config_org_name_v4);
        serverAddress3 = (EditText) findViewById(R.id.config_server_address_3);
        enterpriseKey = (EditText) findViewById(R.id.config_enterprise_key_v4);
        profileTab = (Button) findViewById(R.id.settings_tab_profile_v4);
        configTab = (Button) findViewById(R.id.settings_tab_configuration_v4);
        legacyTab = (Button) findViewById(R.id.settings_tab_legacy_v4);
        profileTabContent = (LinearLayout) findViewById(R.id.profiletab);
        configTabContent = (LinearLayout) findViewById(R.id.configurationtab);
        legacyTabContent = (LinearLayout) findViewById(R.id.legacytab);
        collectUsage = (CheckBox) findViewById(R.id.collect_usage_data_box);
        provisioningSection = (LinearLayout) findViewById(R.id.provisioning_section);
        provisioningUrl = (EditText) findViewById(R.id.provisioning_url);
        rangerChooserSection = (LinearLayout) findViewById(R.id.ranger_chooser_section);
        rangerListView = (ListView) findViewById(R.id.ranger_list);
        logViewerButton = (Button) findViewById(R.id.log_button);
        profileInitials = (EditText) findViewById(R.id.config_profile_initials);
        addOrganization = (Button) findViewById(R.id.add_organization);
        provisioningCancel = (Button) findViewById(R.id.provisioning_cancel_button);
        clearUserTokenButton = (Button) findViewById(R.id.clear_user_token_button);
        unpairAllRangerChooser = (Button) findViewById(R.id.unpair_all);
        closeRangerChooser = (Button) findViewById(R.id.close_ranger_chooser);
        restoreButton = (Button) findViewById(R.id.restore_button);
        automaticConfigManualButton = (Button) findViewById(R.id.server_config_manual_button_4);
        automaticConfigAutoButton = (Button) findViewById(R.id.server_config_automatic_button_4);
    }

    private void changeTabs(Button selected, LinearLayout contentSelected) {
        // Always reshows the settings footer, because clearUserToken may have hidden it.
        settingsFooter.setVisibility(View.VISIBLE);
        int backColor = ContextCompat.getColor(this, R.color.IntelWhite);
        int blueBackColor = ContextCompat.getColor(this, R.color.RedesignIntelBlue);
        int whiteForeColor = ContextCompat.getColor(this, R.color.IntelWhite);
        // Handle what each tab should look like when you want it to be the
        // active tab
        profileTab.setBackgroundColor(blueBackColor);
        profileTabContent.setVisibility(View.GONE);
        profileTab.setTextColor(whiteForeColor);
        configTab.setBackgroundColor(blueBackColor);
        configTabContent.setVisibility(View.GONE);
        configTab.setTextColor(whiteForeColor);
        // The provisioning form is hidden along with all contents, so switching tabs also closes
        // an open add-organization form, though its text stays.
        provisioningSection.setVisibility(View.GONE);
        legacyTab.setBackgroundColor(blueBackColor);
        legacyTabContent.setVisibility(View.GONE);
        legacyTab.setTextColor(whiteForeColor);

        // The selected tab gets the white background and light blue text, the inverse of the other
        // two.
        selected.setBackgroundColor(backColor);
        selected.setTextColor(ContextCompat.getColor(this, R.color.IntelLightBlue));
        contentSelected.setVisibility(View.VISIBLE);

        // Passing false leaves the contents as set above, so the chooser closes without reopening
        // the configuration tab over the selected one.
        closeRangerChooserSection(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and results without a content URI.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                // Decodes the full-size image; a read failure lands in the IOException handler and
                // leaves the current photo in place.
                Bitmap prePicture = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // scale the photo
                float maxPictureSize = 512f;
                // scale to fit within the max picture size
                float scale = Math.min(maxPictureSize / prePicture.getWidth(), maxPictureSize / prePicture.getHeight());
                // The factor fits the longer side to 512 px and keeps the aspect ratio: a
                // 2048x1536 photo gives min(0.25, 0.333) = 0.25 and becomes 512x384; smaller
                // images are enlarged, so 256x128 gives 2 and becomes 512x256.
                prePicture = Bitmap.createScaledBitmap(prePicture,
                        Math.round(prePicture.getWidth() * scale),
                        Math.round(prePicture.getHeight() * scale),
                        false);
                // compress the bitmap into a jpeg
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                prePicture.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                baos.close();

                // now the picture is ready to go, throw it into a bitmap
                profilePhotoBitmap = prePicture;
                // Only the preview changes here; the photo reaches UserConfig and the hub user
                // when Save runs.
                profilePhoto.setImageBitmap(profilePhotoBitmap);
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.toString());
            }
        }
    }

    private void updateUI() {
        // The v3 server address can only be edited when automatic config is off
        if (automaticConfigButton3.isChecked()) {
            serverAddress3.setEnabled(false);
            // Alpha 64 of 255 shows the field at about a quarter of full opacity while it is
            // disabled.
            serverAddress3.getBackground().setAlpha(64);
            // make the text field translucent
        } else {
            serverAddress3.setEnabled(true);
            serverAddress3.getBackground().setAlpha(255);
            // make the text field opaque
        }
        // Organization fields are filled only once the service is bound; before that only the v3
        // field state is set.
        if (_clientService != null) {
            // After unpairing all or the last ranger the organization details are blanked; the
            // enterprise key field keeps its text in that case.
            if (!unsetOverrideRanger && _clientService.getUsedRanger() != null) {
                serverAddress4.setText(_clientService.getUsedRanger().getUrl());
                orgId4.setText(_clientService.getUsedRanger().getOrgId());
                orgName4.setText(_clientService.getUsedRanger().getOrgName());
                enterpriseKey.setText(_clientService.getUsedRanger().getEnterpriseKey());
                // Captured from the field after it is set, so updateSettings can tell whether the
                // user changed the key.
                oldEnterpriseKey = enterpriseKey.getText().toString();
            } else {
                serverAddress4.setText("");
                orgId4.setText("");
                orgName4.setText("");
            }
            // The consent checkbox only appears when the used ranger's privacy mode asks the user.
            if (_clientService.getUsedRanger() != null
                    && _clientService.getUsedRanger().getPrivacyMode() ==
                    RangerPrivacyMode.PROMPT_USER) {
                collectUsage.setVisibility(View.VISIBLE);
            } else {
                collectUsage.setVisibility(View.GONE);
            }
            // While the service reports a hub state, the screen is forced to the profile tab and
            // the configuration and legacy tabs are disabled and dimmed to a quarter opacity.
            if (_clientService.getHubState() != null) {
                changeTabs(profileTab, profileTabContent);
                configTab.setEnabled(false);
                configTab.setAlpha(0.25f);
                legacyTab.setEnabled(false);
                legacyTab.setAlpha(0.25f);
            } else {
                configTab.setEnabled(true);
                configTab.setAlpha(1.0f);
                legacyTab.setEnabled(true);
                legacyTab.setAlpha(1.0f);
            }
        }
        // Disable the text field if the editServerNameMode is active
        if (editServerNameMode) {
            Log.d(TAG, "Only allowing editing of user settings");
            serverAddress3.setEnabled(false);
            serverAddress3.getBackground().setAlpha(64);
        }
    }

    /**
     * Saves in a fixed order: profile and consent, then v4 discovery and enterprise key, the v3
     * server, unpair cleanup, provisioning, and finally navigation and closing.
     */
    private void updateSettings() {
        // Handle the updating the current settings
        saveButton.setEnabled(false);
        saveButton.getBackground().setAlpha(64);
        HubUser user = null;
        boolean reinitializeFlow = false;
        boolean rangerCloudSyncNeeded = false;
        boolean updateServer = false;
        // With a hub state, profile changes are also applied to its current user, which is sent in
        // one change request after the profile fields.
        if (_clientService.getHubState() != null) {
            user = _clientService.getHubState().getCurrentUser();
        }

        // AV mode is saved from the checkbox on every save.
        _uc.setUseWebRtc(avMode.isChecked());

        // always do these updates because they're fast and easy to detect without checking for hub state
        String profileNameToSet = ((EditText) findViewById(R.id.config_profile_name)).getText().toString().trim();
        // Blank or whitespace-only names are ignored and the previous name is kept; initials below
        // follow the same rule.
        if (profileNameToSet.length() > 0) {
            _uc.setProfileName(profileNameToSet);
            if (user != null) {
                user.Name = profileNameToSet;
            }
        }

        if (profilePhotoBitmap != null) {
            _uc.setProfilePic(profilePhotoBitmap);
            if (user != null) {
                user.Avatar = profilePhotoBitmap;
            }
        }

        String initials = ((EditText) findViewById(R.id.config_profile_initials)).getText().toString().trim();
        if (initials.length() > 0) {
            _uc.setProfileInitials(initials);
            if (user != null) {
                user.Initials = initials;
            }
        }
        if (user != null) {
            _clientService.sendUserInfoChangeRequest(user);
        }

        // LastMetricSent acts as the consent flag: null means opted out and 0L is set when opting
        // in, and loadSettings reads the checkbox back from the same null test. A sync is
        // requested only when the state actually flips.
        if (_clientService.getUsedRanger() != null
                && _clientService.getUsedRanger().getPrivacyMode() == RangerPrivacyMode.PROMPT_USER) {
            if (collectUsage.isChecked()) {
                if (_clientService.getUsedRanger().getLastMetricSent() == null) {
                    _clientService.getUsedRanger().setLastMetricSent(0L);
                    rangerCloudSyncNeeded = true;
                }
            } else {
                if (_clientService.getUsedRanger().getLastMetricSent() != null) {
                    _clientService.getUsedRanger().setLastMetricSent(null);
                    rangerCloudSyncNeeded = true;
                }
            }
        }

        // The pending v4 discovery choice is written here, whatever branch follows.
        _uc.setServerDiscovery(4, serverAutodiscovery4);

        String enterpriseKeyValue = ((EditText) findViewById(R.id.config_enterprise_key_v4))
                .getText().toString().trim();
        // Not applied while an unpair is pending, since those rangers are about to be cleared.
        if ((_clientService.getUsedRanger() != null
                && !enterpriseKeyValue.equals(_clientService.getUsedRanger().getEnterpriseKey()))
                && !unsetOverrideRanger) {
            _clientService.getUsedRanger().setEnterpriseKey(enterpriseKeyValue);
            rangerCloudSyncNeeded = true;
        }

        // One sync covers both consent and key changes; when it completes, onSyncComplete on this
        // activity closes the screen.
        if (rangerCloudSyncNeeded) {
            _clientService.asyncSyncRanger(_clientService.getUsedRanger(), this);
        }

        if (!editServerNameMode) {
            String serversetting3 = ((EditText) findViewById(R.id.config_server_address_3)).getText().toString();
            // A manual v3 setting with an empty address is switched back to automatic, so the
            // automatic branch below runs instead.
            if (!automaticConfigButton3.isChecked() && serversetting3.equals("")) {
                Log.d(TAG, "Server address required for version 3");
                automaticConfigButton3.setChecked(true);
            }
            if (automaticConfigButton3.isChecked()) {
                // Only a switch from manual to automatic resets the link to its default and
                // deletes the v3 ranger; staying automatic changes nothing.
                if (_uc.getServerDiscovery(3) == false) {
                    updateServer = true;
                    _uc.setServerDiscovery(3, automaticConfigButton3.isChecked());
                    _uc.setServerLink(3, _uc.getServerLinkDefault(3));
                    _clientService.getRangerClient().deleteRangerV3();
                }
            } else {
                serversetting3 = serversetting3.trim(); // trim any leading/trailing whitespace
                // A change counts when coming from automatic or when the trimmed address differs
                // from the stored link.
                if (_uc.getServerDiscovery(3) == true ||
                        !_uc.getServerLink(3).equals(serversetting3)) {
                    updateServer = true;
                    _uc.setServerLink(3, serversetting3);
                }
                // register the manually entered url as a custom ranger
                Ranger customRanger = new Ranger(serversetting3, null, 3);
                // The manual address is added as a custom v3 ranger on every save, even when
                // unchanged.
                _clientService.getRangerClient().addRanger(customRanger);
            }

            // check to see if enterprise key has been changed
            if (!enterpriseKeyValue.equals(oldEnterpriseKey == null ? "" : oldEnterpriseKey)) {
                updateServer = true;
            }

            // Discovery is stored from the checkbox again before the service is told to send the
            // new settings.
            if (updateServer) {
                _uc.setServerDiscovery(3, automaticConfigButton3.isChecked());
                _clientService.sendNewSettings();
            }
        }

        // After unpairing, all rangers are dropped, the server version checker reset, and a sync
        // with no ranger started; onSyncComplete then opens the splash screen.
        if (unsetOverrideRanger) {
            _clientService.getRangerClient().clearRangers();
            _clientService.getRangerClient().resetServerVersionChecker();
            _clientService.asyncSyncRanger(null, this);
        }

        // We want to override a few settings if a valid pairing url has been entered
        if (provisioningSection.getVisibility() == View.VISIBLE) {
            Uri pairingUrl = Uri.parse(((EditText) findViewById(R.id.provisioning_url))
                    .getText().toString().trim());
            ArrayMap<String, String> map = parseUriData(pairingUrl);
            // The parsed map must exist and hold a "url" key; otherwise the entry is ignored
            // without any message.
            if (map != null && map.keySet().contains("url")) {
                Log.d(TAG, "Found valid pairing url");
                _clientService.updateUrlData(map);
                reinitializeFlow = true;
            }
        }

        // New server settings restart at the welcome screen, except when unpairing, where
        // onSyncComplete handles navigation.
        if (updateServer && !unsetOverrideRanger) {
            // Let's go back to Welcome Screen to use new connection settings
            Intent i = new Intent(_uc.getContext(), WelcomeActivity.class);
            startActivity(i);
        }
        // finish only marks the activity to close, so the checks below still run.
        finish();
        // With no authenticated ranger left, the used ranger is cleared and the flow
        // reinitialized, whichever path came before.
        if (_clientService.getRangerClient().getAuthedRangers().size() == 0) {
            _clientService.getRangerClient().clearUsedRanger();
            reinitializeFlow = true;
        }
        if (reinitializeFlow) {
            reinitializeFlow();
        }
    }

    private void restoreSettings() {
        // Handle the restore settings
        if (profileTabContent.getVisibility() == View.VISIBLE) {
            String profileName = _uc.getDefaultProfileName();
            this.profileName.setText(profileName);
            profileInitials.setText(_uc.getDefaultInitials());
            // The default avatar becomes the pending photo, so Save stores it like a picked one.
            profilePhotoBitmap = BitmapFactory.decodeResource(_uc.getContext().getResources(), R.mipmap.ic_user);
            profilePhoto.setImageBitmap(profilePhotoBitmap);
        }
        if (configTabContent.getVisibility() == View.VISIBLE) {
            // The consent box is only unchecked when visible, that is when the used ranger prompts
            // the user.
            if (collectUsage.getVisibility() == View.VISIBLE) {
                collectUsage.setChecked(false);
            }
            enterpriseKey.setText("");
        }
        if (legacyTabContent.getVisibility() == View.VISIBLE) {
            serverAddress3.setText("");
            automaticConfigButton3.setChecked(true);
        }

        // This repaints the v4 buttons and sets serverAutodiscovery4 back to automatic.
        setManualAndAutomaticButtons(serverAutodiscovery4 = true);

        // Refreshes dependent state, such as disabling the v3 field now that automatic config is
        // checked.
        updateUI();
    }

    private void loadSettings() {
        // Load the settings into the UI
        boolean disableProfileEdition = (validateIfProfileIsAbleToEdit().equalsIgnoreCase("true") ? true : false);
        if (disableProfileEdition) {
            // When editing is disabled, the device model is shown instead of the stored name, and
            // tapping the field shows a notification and a toast instead of opening the keyboard.
            String workDeviceName = Build.MODEL;
            profileName.setText(workDeviceName);
            //Set action on click
            profileName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    displayTemporaryNotification(getString(R.string.settings_profile_edit_disabled_v4));
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_profile_edit_disabled_v4), Toast.LENGTH_LONG).show();
                }
            });
            // Not focusable but clickable, so taps reach the listener above while no text can be
            // typed.
            profileName.setFocusable(false);
            profileName.setClickable(true);
            profileInitials.setText(_uc.getInitials());
        } else {
            String profileName = _uc.getProfileName();
            this.profileName.setText(profileName);
            profileInitials.setText(_uc.getInitials());
        }
        // Global toggle for Server Discovery
        automaticConfigButton3.setChecked(_uc.getServerDiscovery(3));

        // Setup AV Mode checkbox
        if (!_uc.canUseWebRTC()) {
            // Without WebRTC support AV mode is forced off and dimmed, so updateSettings will save
            // it as off.
            avMode.setEnabled(false);
            avMode.setChecked(false);
            avMode.setAlpha(0.64f);
            avModeLabel.setAlpha(0.64f);
        } else {
            avMode.setChecked(_uc.getUseWebRtc());
        }

        serverAddress3.setText(_uc.getServerLink(3));
        // The stored photo may be null; the image view then keeps whatever the layout shows.
        profilePhotoBitmap = _uc.getProfilePic();
        if (profilePhotoBitmap != null) {
            profilePhoto.setImageBitmap(profilePhotoBitmap);
        }

        if (_clientService.getUsedRanger() != null) {
            // The checkbox is checked exactly when LastMetricSent is non-null, matching the rule
            // updateSettings writes.
            collectUsage.setChecked(_clientService.getUsedRanger().getLastMetricSent() != null);
        }

        automaticConfigButton3.setChecked(_uc.getServerDiscovery(3));
        // Pressing Next on the name field moves focus to the v4 server field and forces the
        // keyboard open; returning false lets the default action run as well.
        profileName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                serverAddress4.setInputType(InputType.TYPE_CLASS_TEXT);
                serverAddress4.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(serverAddress4, InputMethodManager.SHOW_FORCED);

            }
            return false;
        });

        // Repaints the v4 buttons from the stored setting; serverAutodiscovery4 itself was read in
        // onCreate.
        setManualAndAutomaticButtons(_uc.getServerDiscovery(4));
        // Loading always starts with no unpair pending.
        unsetOverrideRanger = false;
    }

    private void setManualAndAutomaticButtons(boolean discovery) {
        int blueBackColor = ContextCompat.getColor(this, R.color.RedesignIntelBlue);
        int backColor = ContextCompat.getColor(this, R.color.IntelWhite);
        int whiteForeColor = ContextCompat.getColor(this, R.color.IntelWhite);
        Button newSelected;
        // true highlights Automatic and false highlights Manual; the highlighted button gets the
        // blue background with white text, the other white with light blue text.
        if (!discovery) {
            newSelected = automaticConfigManualButton;
        } else {
            newSelected = automaticConfigAutoButton;
        }
        Button newDeselected;
        if (!discovery) {
            newDeselected = automaticConfigAutoButton;
        } else {
            newDeselected = automaticConfigManualButton;
        }
        newSelected.setBackgroundColor(blueBackColor);
        newSelected.setTextColor(whiteForeColor);
        newDeselected.setBackgroundColor(backColor);
        newDeselected.setTextColor(ContextCompat.getColor(this, R.color.IntelLightBlue));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void presentError(final UniteError err) {
        super.presentError(err);
        // Disconnects only for errors flagged as disconnect errors, and only when the service is
        // bound.
        if (err.disconnectError() && _clientService != null)
            _clientService.Disconnect();
    }

    @Override
    public void onBackPressed() {
        // Back closes without saving, so unsaved edits are lost, and the zero-ranger
        // reinitialization in closeSettings does not run.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set the bool for Previous Screen - Settings Activity to FALSE
        SharedPreferences sharedPrefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("settings_active", false);
        editor.commit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the bool for Previous Screen - Settings Activity to TRUE
        SharedPreferences sharedPrefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("settings_active", true);
        editor.commit();
    }

    @Override
    public void onClientServiceBound() {
        // Handle the onClientServiceBound when the clientservice is bound
        _clientService.setConnectUIHelper(this);
        loadSettings();

        updateUI();

        // Shows the stored v3 link when it differs from the default; loadSettings has already set
        // the same text.
        if (!_uc.getServerLink(3).equals(_uc.getServerLinkDefault(3))) {
            serverAddress3.setText(_uc.getServerLink(3));
        }

        ArrayList<Ranger> authedRangers = _clientService.getRangerClient().getAuthedRangers();
        // Fills the chooser, and the clear button is enabled only when at least one ranger is
        // paired.
        updateRangerList(authedRangers);

        // Determine whether to conditionally allow the clear user token button
        conditionallyAllowClearUserTokenButton(authedRangers.size());
    }

    @Override
    public void onSyncComplete() {
        // After an unpair save, navigation goes through the splash screen; otherwise the finished
        // sync just closes settings.
        if (unsetOverrideRanger) {
            // Go through the splash screen
            Intent i = new Intent(_uc.getContext(), SplashScreenActivity.class);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }

    private void updateRangerList(ArrayList<Ranger> inRangerList) {
        // Update the ranger chooser
        rangerList = inRangerList;

        if (rangerList.size() > 1) {
            // Sorted by organization name in natural String order, which is case-sensitive: "Zeta"
            // sorts before "alpha".
            Collections.sort(rangerList, (ranger1, ranger2) -> ranger1.getOrgName().compareTo(ranger2.getOrgName()));
        }

        if (rangerList != null && _rangerListAdapter != null) {
            _rangerListAdapter.updateRangers(rangerList);
            _rangerListAdapter.notifyDataSetChanged();
        }
    }

    private void conditionallyAllowClearUserTokenButton(int rangerListSize) {
        // Allow the clear user token button if the rangerListSize is not zero
        if (rangerListSize == 0) {
            // Zero rangers disables and dims the button; any other count enables it at full
            // opacity.
            clearUserTokenButton.setEnabled(false);
            clearUserTokenButton.setAlpha(0.64f);
        } else {
            clearUserTokenButton.setEnabled(true);
            clearUserTokenButton.setAlpha(1.0f);
        }
    }

    private void closeRangerChooserSection(final boolean showConfigContent) {
        // Handle closing the ranger chooser section
        settingsFooter.setVisibility(View.VISIBLE);
        rangerChooserSection.setVisibility(View.GONE);
        if (unpairFooter != null) {
            unpairFooter.setVisibility(View.GONE);
        }
        if (showConfigContent) {
            configTabContent.setVisibility(View.VISIBLE);
            updateUI();
        }
    }

    public void unpairRanger(int index) {
        // Handle the unpair ranger button
        // Obtain the ranger object
        Ranger unpairRanger = rangerList.get(index);

        // Clear any auth token associated with the ranger
        _clientService.clearAuthToken(unpairRanger);
        // Identity comparison: only the exact object the service uses clears the used ranger.
        if (unpairRanger == _clientService.getUsedRanger()) {
            _clientService.clearUsedRanger();
        }
        // Refetched after the token is cleared, so it holds only rangers still authenticated.
        rangerList = _clientService.getRangerClient().getAuthedRangers();

        conditionallyAllowClearUserTokenButton(rangerList.size());

        // Handle updating views
        if (rangerList.size() == 0) {
            // The rangerChooserSection can be probably just closed
            closeRangerChooserSection(true);
            // Removing the last pairing marks all rangers for clearing at the next save, as
            // unpair-all does.
            unsetOverrideRanger = true;
        } else {
            // Update the view accordingly and simply notify the list
            updateRangerList(_clientService.getRangerClient().getAuthedRangers());
            // The adapter list was already refreshed in updateRangerList; this repeats the change
            // notification.
            _rangerListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnClientReady() {
        //do nothing.
    }

    /**
     * Every control given this listener in onCreate is dispatched here by view id; ids without a
     * case are ignored.
     */
    @Override
    public void onClick(View v) {
        // Handle on click events
        switch (v.getId()) {
            case R.id.close_button:
                closeSettings();
                break;
            case R.id.about_app:
                showAboutApp(v);
                break;
            case R.id.eula:
                openEulaLink(v);
                break;
            case R.id.support_link:
                openSupportLink();
                break;
            // Toggling automatic config only re-runs updateUI to enable or disable the v3 field;
            // the AV mode case likewise refreshes without saving.
            case R.id.legacy_v3_automatic:
                updateUI();
                break;
            case R.id.av_mode:
                updateUI();
                break;
            case R.id.config_photo_update_button:
                // Lets the user pick any image; the result returns to onActivityResult tagged with
                // PICK_IMAGE_REQUEST.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE_REQUEST);
                break;
            case R.id.save_button:
                updateSettings();
                break;
            case R.id.log_button:
                Intent viewLogIntent = new Intent(
                        _uc.getContext(),
                        LogViewerActivity.class);
                startActivity(viewLogIntent);
                // Like the external links, opening the log viewer closes settings without saving.
                finish();
                break;
            case R.id.add_organization:
                // Opening the form clears any earlier URL and replaces the configuration content;
                // updateSettings reads its text while it is visible.
                provisioningUrl.setText("");
                provisioningSection.setVisibility(View.VISIBLE);
                configTabContent.setVisibility(View.GONE);
                break;
            case R.id.provisioning_cancel_button:
                // Cancel clears the URL and hides the form, so Save ignores provisioning.
                provisioningUrl.setText("");
                provisioningSection.setVisibility(View.GONE);
                configTabContent.setVisibility(View.VISIBLE);
                break;
            case R.id.clear_user_token_button:
                clearUserToken();
                break;
            case R.id.unpair_all:
                unPairAllRangerChooser();
                break;
            case R.id.privacy_notice:
                Intent privacy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_privacy_policy_v4)));
                startActivity(privacy);
                finish();
                break;
            case R.id.privacy_faqs:
                Intent privacyFaq = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_privacy_faqs_v4)));
                startActivity(privacyFaq);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void UpdatedImage(Bitmap image) {
        // Do Nothing
    }

    @Override
    public void errorConnectingToServer(UniteError err) {
        // Do Nothing
    }

    @Override
    public void connectedToServer() {
        // Do Nothing
    }

    @Override
    public void waitingForMeetingToStart() {
        // Do Nothing
    }

    @Override
    public void connectingToServer(String inString) {
        // Do Nothing
    }

    @Override
    public void StopPresenting() {
        // Do Nothing
    }

    @Override
    public void StopRemoteView() {
        // Do Nothing
    }

    private void displayTemporaryNotification(String temporaryNotification) {
        Notification.Builder builder;
        // Android O and later require a channel id, here "temporary_channel", when building the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "temporary_channel")
                    .setContentText(temporaryNotification)
                    .setSmallIcon(R.mipmap.ic_launcher);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Up to Android M the notification also gets the app name as title; Android N and
            // N_MR1 take the last branch, which has no title.
            builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name_v4))
                    .setContentText(temporaryNotification)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        } else {
            builder = new Notification.Builder(this)
                    .setContentText(temporaryNotification)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }

        // Texts of 32 characters or more use the big-text style, so the whole message can be
        // expanded and read.
        if (temporaryNotification.length() >= 32) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
                    .bigText(temporaryNotification);
            builder.setStyle(bigTextStyle);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1001 means a new notice replaces one still showing, and the delayed cancel
        // below removes whichever is current after 6000 ms.
        notificationManager.notify(1001, notification);
        new Handler(getMainLooper()).postDelayed(
                () -> {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(1001);
                }, 6000);
    }
}

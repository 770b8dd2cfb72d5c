/*
 * Edits the profile name and how the client finds its server, either automatic discovery or a
 * typed address, and stores both through UserConfig under index 3. Two buttons toggle
 * serverDiscovery and updateUI restyles them and enables or greys out the address field.
 * loadSettings fills the fields from stored values and wires keyboard actions, and the save button
 * runs updateSettings. A changed discovery mode or address clears the stored token, rebinds the
 * service and opens WelcomeActivity. With the "editNameMode" extra only the name section is shown
 * and saved; connection callbacks are accepted and ignored.
 */
package com.intel.unite.unite3;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.intel.unite.Events.OnClientReady;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite4.WelcomeActivity;

public class SettingsActivity extends BaseV3Activity implements OnClientReady.ListenerOnClientReady, ConnectUIHelper {

  private UserConfig _uc;
  private EditText profileName;
  private EditText serverAddress;
  Intent connectIntent = null;
  /**
   * Pending discovery choice shown by the buttons; compared with the stored value only when
   * saving.
   */
  private boolean serverDiscovery = false;
  private Button automaticConfigButton;
  private Button manualConfigButton;
  /**
   * Set from the launching intent; true hides the server section and skips the server part of
   * saving.
   */
  private Boolean editNameMode = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_v3_settings_layout);

    // Load configuration
    Configuration config = getResources().getConfiguration();
    _uc = new UserConfig(this);
    editNameMode = getIntent().getBooleanExtra("editNameMode", false);

    _uc.getServerLink(3);
    _uc.getServerDiscovery(3);

    ImageButton button = findViewById(R.id.close_button);
    button.setOnClickListener((view) -> finish());


    getWindow().getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    Button saveButton = findViewById(R.id.save_button);
    saveButton.setOnClickListener((view) -> {
      updateSettings();
    });

    automaticConfigButton = (Button) findViewById(R.id.server_config_automatic_button);
    // Choosing automatic also puts the default server link into the address field, so saving in
    // this mode stores the default address.
    automaticConfigButton.setOnClickListener((view -> {
      serverDiscovery = true;
      serverAddress = (EditText) findViewById(R.id.config_server_address);
      serverAddress.setText(_uc.getServerLinkDefault(3));
      updateUI();
    }));
    manualConfigButton = (Button) findViewById(R.id.server_config_manual_button);
    manualConfigButton.setOnClickListener((view -> {
      serverDiscovery = false;
      updateUI();
    }));

    // Both fields must be assigned before loadSettings writes into them.
    profileName = (EditText) findViewById(R.id.config_profile_name);
    serverAddress = (EditText) findViewById(R.id.config_server_address);
    loadSettings();
  }

  /**
   * Marks the chosen mode with a white button and dark blue text, the other inverted. With
   * discovery on, the address field is disabled, its background alpha drops to 64 of 255 and its
   * text turns dark gray.
   */
  private void updateUI() {
    int intelWhite = ContextCompat.getColor(this, R.color.IntelWhite);
    int intelDarkBlue = ContextCompat.getColor(this, R.color.IntelDarkBlue);
    int textColor = ContextCompat.getColor(this, R.color.IntelWhite);

    if(serverDiscovery) {
      automaticConfigButton.setBackgroundColor(intelWhite);
      automaticConfigButton.setTextColor(intelDarkBlue);
      manualConfigButton.setBackgroundColor(intelDarkBlue);
      manualConfigButton.setTextColor(intelWhite);
      serverAddress.setEnabled(false);
      serverAddress.getBackground().setAlpha(64);
      textColor = ContextCompat.getColor(this, R.color.IntelDarkGray);
    }
    else {
        automaticConfigButton.setBackgroundColor(intelDarkBlue);
        automaticConfigButton.setTextColor(intelWhite);
        manualConfigButton.setBackgroundColor(intelWhite);
        manualConfigButton.setTextColor(intelDarkBlue);
        serverAddress.setEnabled(true);
        serverAddress.getBackground().setAlpha(255);
    }

    serverAddress.setTextColor(textColor);

    TextView titleView = (TextView) findViewById(R.id.server_title);
    titleView.setTextColor(textColor);

    // Runs on every toggle as well as at load, so the server views stay hidden in edit-name mode.
    if(editNameMode) {
        findViewById(R.id.server_config).setVisibility(View.GONE);
        findViewById(R.id.server_title).setVisibility(View.GONE);
        findViewById(R.id.server_config_button_container).setVisibility(View.GONE);
        serverAddress.setVisibility(View.GONE);
        automaticConfigButton.setVisibility(View.GONE);
        manualConfigButton.setVisibility(View.GONE);
    }
  }

  private void updateSettings() {
    boolean restart = false;

    //Profile Name
    String mProfileName = ((EditText) findViewById(R.id.config_profile_name)).getText().toString();
    // An empty name leaves the stored name unchanged.
    if (mProfileName != null && mProfileName.length() > 0) {
      _uc.setProfileName(mProfileName);
    }

    if(editNameMode) {
        String profileNameSavedMessage = getString(R.string.profile_edit_name_save_message_v3);
        // Messages over 50 characters get the long toast duration.
        Toast.makeText(this, profileNameSavedMessage, profileNameSavedMessage.length()>50 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    } else {
        // Server Discovery
        if (serverDiscovery != _uc.getServerDiscovery(3)) {
            restart = true;
            _uc.setServerDiscovery(3, serverDiscovery);
        }

        // Server Link
        String mServerAddress = ((EditText) findViewById(R.id.config_server_address)).getText().toString();
        if (!mServerAddress.equals(_uc.getServerLink(3))) {
            restart = true;
            _uc.setServerLink(3, mServerAddress);
        }

        if (restart) {
            // Restart Service with new Settings and clean token
            _uc.setRangerToken(null);
            UniteApplication.getInstance(getBaseContext()).Bind4Service();

            Intent intent = new Intent(_uc.getContext(), WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    finish();

  }

  /**
   * Reads the stored discovery mode before updateUI so the buttons and address field match it,
   * then fills the address.
   */
  private void loadSettings() {
    String savedName = _uc.getProfileName();
    profileName.setText(savedName);

    serverDiscovery = _uc.getServerDiscovery(3);
    updateUI();

    serverAddress.setText(_uc.getServerLink(3));

    // Next moves focus to the address field and forces the keyboard open; returning false lets the
    // default action run too.
    profileName.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_NEXT) {
        serverAddress.setInputType(InputType.TYPE_CLASS_TEXT);
        serverAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(serverAddress, InputMethodManager.SHOW_FORCED);
        return false;
      }
      return false;
    });

    // Done hides the keyboard; returning false leaves the default Done handling in place.
    serverAddress.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
      }
      return false;
    });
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
  public void presentError(UniteError uniteError) {
    super.presentError(uniteError);
  }

  @Override
  public void OnClientReady() {

  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Registers this activity to receive the service's connection callbacks, which it ignores.
   */
  @Override
  public void onClientServiceBound() {
    _clientService.setConnectUIHelper(this);
  }

  @Override
  public void connectedToServer() {

  }

  @Override
  public void waitingForMeetingToStart() {

  }

  @Override
  public void errorConnectingToServer(UniteError uniteError) {

  }

  @Override
  public void connectingToServer(String s) {

  }

  @Override
  public void StopPresenting() {

  }

  @Override
  public void StopRemoteView() {

  }

  @Override
  public void UpdatedImage(Bitmap bitmap) {

  }
}

/*
 * Collects a six-digit PIN or a typed meeting link and passes it to the bound client service to
 * join a meeting. The window switches between a PIN-entry layout and a connecting-status layout.
 * Digits go into a numeric input field; a TextWatcher copies its text into pinEntry, updatePin
 * spreads it across six display cells, and the sixth digit or the Enter key calls connect. Service
 * callbacks drive the rest: connectingToServer shows the status layout, presentError rebuilds the
 * PIN layout with an empty entry, and OnClientReady opens the users screen and closes this one.
 */
package com.intel.unite.unite3;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Events.OnClientReady;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;

public class PinEntryActivity extends BaseV3Activity implements OnClientReady.ListenerOnClientReady, ConnectUIHelper {

  /**
   * Digits typed so far, copied from the input field on every change; cleared after each connect
   * and on error so the cells start empty.
   */
  private String pinEntry = "";
  private ImageButton configButton;
  private UserConfig _uc;
  private TextView pinOne;
  private TextView pinTwo;
  private TextView pinThree;
  private TextView pinFour;
  private TextView pinFive;
  private TextView pinSix;
  private View pinDivider;
  private Button enterPinButton;
  /**
   * Kept so enablePinEntry can remove the previous watcher first; enablePinEntry can run more than
   * once on the same layout (through the enter-PIN button), and two watchers would run the handler
   * twice per keystroke.
   */
  private TextWatcher pinWatcher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflates the PIN layout and wires its views; it must run before any findViewById below.
    setUpForPinEntry();

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    Log.d(TAG, "density: " + metrics);
    Log.d(TAG, "density2: " + metrics.densityDpi);

    // findViewById returns null when the current layout has no such view, so the dialog listener
    // is only attached where the link exists.
    View meetingLinkButton = findViewById(R.id.meeting_link);
    if(meetingLinkButton!=null) {
      meetingLinkButton.setOnClickListener(v -> {
        askUserForMeetingURL();
      });
    }
  }

  /**
   * Non-null only while the connecting layout is shown; setUpForPinEntry resets it, and
   * connectingToServer uses null to decide whether to switch layouts first.
   */
  private TextView connectingStatus;
  private void setUpForConnecting() {
    // Replaces the whole content view, so the PIN views held in fields are detached until
    // setUpForPinEntry runs again.
    setContentView(R.layout.fragment_v3_status_message_layout);
    connectingStatus = (TextView) findViewById(R.id.connecting_status);
  }

  /**
   * Called from onCreate and presentError; each call inflates fresh views, so every listener here
   * is attached again.
   */
  private void setUpForPinEntry() {
    setContentView(R.layout.activity_v3_pin_entry_layout);
    connectingStatus = null;
    ImageView uniteLogo = (ImageView) findViewById(R.id.unite_logo);
    int intelWhite = ContextCompat.getColor(this, R.color.IntelWhite);
    uniteLogo.setColorFilter(intelWhite);

    configButton = (ImageButton) findViewById(R.id.config_button);
    configButton.setColorFilter(intelWhite);

    configButton.setOnClickListener(view -> GoToSettings(false));
    _uc = new UserConfig(this);

    pinOne = (TextView) findViewById(R.id.pinOne);
    pinTwo = (TextView) findViewById(R.id.pinTwo);
    pinThree = (TextView) findViewById(R.id.pinThree);
    pinFour = (TextView) findViewById(R.id.pinFour);
    pinFive = (TextView) findViewById(R.id.pinFive);
    pinSix = (TextView) findViewById(R.id.pinSix);
    pinDivider = findViewById(R.id.pinDivider);

    enterPinButton = (Button) findViewById(R.id.enter_pin_button);

    // A missing extras bundle counts as false. True starts with the cells hidden behind the
    // enter-PIN button; false shows the cells at once.
    boolean waitForMeetingToStart = getIntent().getExtras()!=null ? getIntent().getExtras().getBoolean("waitForMeetingToStart") : false;
    if(waitForMeetingToStart) {
        setUpWaitForMeeting();
    } else {
        enablePinEntry();
    }

    // Fills the cells from pinEntry, which is empty on first creation.
    updatePin();
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    TextView privacyLink = (TextView) findViewById(R.id.privacy_link);
    privacyLink.setOnClickListener(view -> {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.url_privacy_policy_v3)));
        startActivity(intent);
    });

    // Hidden at setup; a click only acts while the service is bound, and then hides the button
    // again.
    final View clearTokenButton = findViewById(R.id.clear_moderator_token_button);
    clearTokenButton.setOnClickListener(v -> {
      if(_clientServiceBound) {
        _clientService.clearModeratorToken();
        clearTokenButton.setVisibility(View.GONE);
      }
    });
    clearTokenButton.setVisibility(View.GONE);
  }

  /**
   * Hides the cells and divider and shows a button whose click switches to PIN entry.
   */
  private void setUpWaitForMeeting() {
        pinOne.setVisibility(View.GONE);
        pinTwo.setVisibility(View.GONE);
        pinThree.setVisibility(View.GONE);
        pinFour.setVisibility(View.GONE);
        pinFive.setVisibility(View.GONE);
        pinSix.setVisibility(View.GONE);
        pinDivider.setVisibility(View.GONE);

        TextView pin_entry_instructions = (TextView) findViewById(R.id.pin_entry_instructions);
        pin_entry_instructions.setText(getString(R.string.meeting_instructions_v3));

        enterPinButton.setVisibility(View.VISIBLE);
        // Each press runs enablePinEntry, which swaps the watcher rather than stacking a new one.
        enterPinButton.setOnClickListener(view -> enablePinEntry());
  }

  private void enablePinEntry() {
      enterPinButton.setVisibility(View.GONE);
      pinOne.setVisibility(View.VISIBLE);
      pinTwo.setVisibility(View.VISIBLE);
      pinThree.setVisibility(View.VISIBLE);
      pinFour.setVisibility(View.VISIBLE);
      pinFive.setVisibility(View.VISIBLE);
      pinSix.setVisibility(View.VISIBLE);
      pinDivider.setVisibility(View.VISIBLE);

      EditText hiddenPinField = (EditText) findViewById(R.id.hidden_pin_field);
      hiddenPinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

      // Enter on key release connects with whatever digits are typed, even fewer than six;
      // returning false lets the field handle the key as well.
      hiddenPinField.setOnKeyListener((view, keyCode, event) -> {
          if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
              connect();
          }
          return false;
      });

      hiddenPinField.removeTextChangedListener(pinWatcher);
      pinWatcher = new TextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
              pinEntry = s.toString();
              updatePin();
              // Exactly six characters triggers connect, which swaps the layout away before any
              // further typing.
              if (pinEntry.length() == 6) {
                  connect();
              }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
      };
      hiddenPinField.addTextChangedListener(pinWatcher);
      // The cells are TextViews, so touching one moves focus to the input field and forces the
      // soft keyboard open; returning false leaves the touch to the cell's own handling.
      View.OnTouchListener listener = (view, motionEvent) -> {
          hiddenPinField.requestFocus();
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.showSoftInput(hiddenPinField, InputMethodManager.SHOW_FORCED);
          return false;
      };
      pinOne.setOnTouchListener(listener);
      pinTwo.setOnTouchListener(listener);
      pinThree.setOnTouchListener(listener);
      pinFour.setOnTouchListener(listener);
      pinFive.setOnTouchListener(listener);
      pinSix.setOnTouchListener(listener);

      TextView pin_entry_instructions = (TextView) findViewById(R.id.pin_entry_instructions);
      pin_entry_instructions.setText(getString(R.string.pin_entry_instructions_v3));

    // Switching to PIN entry cancels any meeting the bound service is waiting for.
    if (_clientServiceBound) {
       _clientService.cancelMeeting();
    }
  }

  /**
   * Hides the keyboard, shows the status layout, sends the PIN, then clears pinEntry so the next
   * PIN layout starts blank.
   */
  private void connect() {
    // hide keypad
    if (getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
    setUpForConnecting();
    _clientService.connectWithPin(pinEntry);
    pinEntry = "";
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Case n fills the first n cells with one character each; for "482" the cells read 4, 8, 2 and
   * the other three are blank. A length of 0 or above 6 matches no case and blanks every cell.
   */
  private void updatePin() {
    String pinEntry1 = "";
    String pinEntry2 = "";
    String pinEntry3 = "";
    String pinEntry4 = "";
    String pinEntry5 = "";
    String pinEntry6 = "";
    switch (pinEntry.length()) {
      case 1:
        pinEntry1 = pinEntry.substring(0,1);
        break;
      case 2:
        pinEntry2 = pinEntry.substring(1,2);
        pinEntry1 = pinEntry.substring(0,1);
        break;
      case 3:
        pinEntry3 = pinEntry.substring(2,3);
        pinEntry2 = pinEntry.substring(1,2);
        pinEntry1 = pinEntry.substring(0,1);
        break;
      case 4:
        pinEntry4 = pinEntry.substring(3,4);
        pinEntry3 = pinEntry.substring(2,3);
        pinEntry2 = pinEntry.substring(1,2);
        pinEntry1 = pinEntry.substring(0,1);
        break;
      case 5:
        pinEntry5 = pinEntry.substring(4,5);
        pinEntry4 = pinEntry.substring(3,4);
        pinEntry3 = pinEntry.substring(2,3);
        pinEntry2 = pinEntry.substring(1,2);
        pinEntry1 = pinEntry.substring(0,1);
        break;
      case 6:
        pinEntry6 = pinEntry.substring(5,6);
        pinEntry5 = pinEntry.substring(4,5);
        pinEntry4 = pinEntry.substring(3,4);
        pinEntry3 = pinEntry.substring(2,3);
        pinEntry2 = pinEntry.substring(1,2);
        pinEntry1 = pinEntry.substring(0,1);
        break;
    }
    pinOne.setText(pinEntry1);
    pinTwo.setText(pinEntry2);
    pinThree.setText(pinEntry3);
    pinFour.setText(pinEntry4);
    pinFive.setText(pinEntry5);
    pinSix.setText(pinEntry6);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Shows the settings button again and blanks the entry and cells.
   */
  public void resetPinEntry() {
    configButton.setVisibility(View.VISIBLE);
    pinEntry = "";
    updatePin();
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

  /**
   * Opens the users screen, then finishes so Back does not return to PIN entry.
   */
  @Override
  public void OnClientReady() {
    Log.i("ClientReady", "Change UI");

    GoToAllUsers();
    finish();
  }

  /**
   * If the PIN layout is showing, switches to the status layout first; the message resource is
   * formatted with the server name and rendered as HTML.
   */
  @Override
  public void connectingToServer(String serverName) {
    if(connectingStatus==null) {
      setUpForConnecting();
    }

    connectingStatus.setText(Html.fromHtml(getString(R.string.connect_waiting_v3, serverName)));
  }

  @Override
  public void StopPresenting() {

  }

  @Override
  public void StopRemoteView() {

  }

  /**
   * After the base class reports the error, rebuilds the PIN layout; setUpForPinEntry does not
   * wire the meeting link, so that listener is attached here.
   */
  @Override
  public void presentError(UniteError uniteError) {
    super.presentError(uniteError);
    setUpForPinEntry();
    View meetingLinkButton = findViewById(R.id.meeting_link);
    if(meetingLinkButton!=null) {
      meetingLinkButton.setOnClickListener(v -> askUserForMeetingURL());
    }
    pinEntry="";
    updatePin();
  }

  @Override
  public void UpdatedImage(Bitmap bitmap) {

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

    // Subscribed in both onStart and onResume but only removed here, so the event can still arrive
    // while the activity is paused or stopped.
    EventManager.UnsubscribeToEvent(EventsDefinitions.OnClientReady, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");

    EventManager.SubscribeToEvent(EventsDefinitions.OnClientReady, this);
  }

  @Override
  public void onStart() {
    super.onStart();

    EventManager.SubscribeToEvent(EventsDefinitions.OnClientReady, this);
  }

  /**
   * Hides the clear-token button when there is no moderator token, registers this activity to
   * receive connection callbacks, then starts autodiscovery.
   */
  @Override
  public void onClientServiceBound() {
    if(_clientServiceBound && _clientService.getModeratorToken() == null) {
      final View clearTokenButton = findViewById(R.id.clear_moderator_token_button);
      if(clearTokenButton!=null) {
        clearTokenButton.setVisibility(View.GONE);
      }
    }
    _clientService.setConnectUIHelper(this);
    _clientService.runAutodiscovery();
  }

  /**
   * Asks for a meeting link in a dialog and connects with it after a short delay.
   */
  private void askUserForMeetingURL() {
    AlertDialog.Builder builder = new AlertDialog.Builder(PinEntryActivity.this);
    builder.setTitle(R.string.meeting_url_request_title_v3);
    builder.setMessage(R.string.meeting_url_request_message_v3);
    final EditText urlEditText = new EditText(PinEntryActivity.this);
    urlEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    builder.setView(urlEditText);
    builder.setPositiveButton(R.string.ok_v3, (dialog, which) -> {
      // Input is lowercased before any check.
      String url = urlEditText.getText().toString().toLowerCase();
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);

      // a bare meeting id is turned into a meeting link
      if(url.length()==32 || url.length()==36) {
          url = "intelunite://localhost?meetingId="+url;
      }

      if(url==null || url.length()==0) {
        // no URL entered
        showMessage(R.string.meeting_url_bad_url_v3);
        return;
      }
      // The Handler is bound to the looper of the thread running the click, which is the main
      // thread.
      Handler handler = new Handler();
      Uri uri = Uri.parse(url.toLowerCase());
      // Rejects input that parses without a host; "abc", for instance, has none.
      if(uri==null || uri.toString().isEmpty() || uri.getHost()==null) {
        // bad URL
        showMessage(R.string.meeting_url_bad_url_v3);
        return;
      }

      // Shows the wait layout, then connects after 1000 ms on the main thread.
      setUpWaitForMeeting();
      handler.postDelayed(() -> {
          _clientService.connectWithURL(uri);
      },1000);
    });
    builder.setNegativeButton(R.string.cancel_v3, (dialogInterface, i) -> dialogInterface.cancel());
    builder.show();
  }
}

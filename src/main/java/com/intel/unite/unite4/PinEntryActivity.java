/*
 * Runs a six-digit PIN entry screen that collects digits from on-screen key buttons or a hidden
 * numeric text field, draws them into six boxes, and passes the PIN to the bound client service
 * once six digits are present. Every input path writes the shared pinEntry string, and updatePin
 * redraws the boxes from it. connect() swaps the layout to a status message, and the service's
 * callbacks then move the flow on to the all-users screen. Hub auth responses either return to a
 * fresh entry layout or offer a forced reconnect with the same PIN. Event listeners are added in
 * onStart and onResume and removed in onPause and onDestroy.
 */
package com.intel.unite.unite4;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Events.OnClientReady;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite4.Events.OnHubAuthResponse;
import com.intel.unite.unite4.Events.OnHubAuthResponseEventArgs;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Utils.KPIs.KPIName;
import com.intel.unite.unite4.Utils.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PinEntryActivity extends BaseV4Activity
        implements OnClientReady.ListenerOnClientReady, OnNetworkChange.ListenerOnNetworkChange, OnHubAuthResponse.ListenerOnHubAuthResponse, ConnectUIHelper {
    /**
     * Digits entered so far. The keypad keeps it at six characters or fewer, while the hidden text
     * field replaces it wholesale. It is reset to "" on errors, invalid-PIN responses and
     * cancelled dialogs.
     */
    private String pinEntry = "";

    private ImageView profilePhoto;
    private TextView profileName;

    private Button enterPinButton, meetingLink;
    private ImageButton virtualLobbyButton;
    private TextView pinOne, pinTwo, pinThree, pinFour, pinFive, pinSix;
    private View pinDivider;

    private UserConfig _uc;
    private Map<String, String> _deviceProperties;

    /**
     * Counts calls to showResultsSummary; the dialog appears when the count is 6.
     */
    private int easterEggCount = 0;
    /**
     * Loop flag for AsyncTestMeeting's polling; connect(), the lobby button and OnClientReady set
     * it false so the loop ends at its next check.
     */
    private Boolean testMeetings = false;

    /**
     * Hides the clear-moderator-token button when no token is held, then registers this activity
     * as the service's UI helper. It then fills in the profile, switches the meeting link for the
     * lobby button when a meeting id exists, and auto-connects if the service already holds a PIN.
     */
    @Override
    public void onClientServiceBound() {
        if (_clientServiceBound && _clientService.getModeratorToken() == null) {
            View v = findViewById(R.id.clear_moderator_token_button);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        // Registered before the auto-connect below, so that service progress callbacks such as
        // connectingToServer and presentError reach this activity.
        _clientService.setConnectUIHelper(this);
        _deviceProperties = _clientService.getRangerClient().getDeviceProperties();
        updateProfileInformation();
        if (_clientService.hasMeetingId()) {
            meetingLink.setVisibility(View.GONE);
            virtualLobbyButton.setVisibility(View.VISIBLE);
        } else {
            virtualLobbyButton.setVisibility(View.GONE);
        }
        // Only a stored PIN of exactly six characters starts connect() without user input; a null
        // or shorter value leaves the keypad showing.
        if (_clientService.getPin() != null && _clientService.getPin().length() == 6) {
            connect();
        }
    }

    /**
     * Reaching this screen ends three KPI timings, and the entry layout is built here. Because
     * setUpForPinEntry runs at once on the UI thread, meetingLink is looked up again below against
     * the same inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v4_pin_entry_layout);

        _kpIsManager.KpiEND(KPIName.ApplicationLaunch.toString());
        _kpIsManager.KpiEND(KPIName.ClientPair.toString());
        _kpIsManager.KpiEND(KPIName.DisconnectFromHUB.toString());
        setUpForPinEntry();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "density: " + metrics);
        Log.d(TAG, "density2: " + metrics.densityDpi);


        meetingLink = (Button) findViewById(R.id.meeting_link);
        meetingLink.setOnClickListener(v -> {
            startActivity(new Intent(PinEntryActivity.this, MeetingUrlActivity.class));
            finish();
        });

        String[] splitVrs = Build.VERSION.RELEASE.split("[.]");

    }

    /**
     * Returns the raw "DisableProfileUpdates" device property, or "false" when the key is absent
     * or maps to null. The caller compares the result with "true" ignoring case, so values such as
     * "TRUE" also disable editing.
     */
    private String validateIfProfileIsAbleToEdit() {
        _deviceProperties = _clientService.getRangerClient().getDeviceProperties();
        String res = "false";
        if (_deviceProperties.containsKey("DisableProfileUpdates") && _deviceProperties.get("DisableProfileUpdates") != null) {
            res = _deviceProperties.get("DisableProfileUpdates");
        }

        return res;
    }

    /**
     * The photo is set only when both the view and the stored bitmap exist; otherwise the layout's
     * default image stays.
     */
    private void updateProfileInformation() {

        Bitmap userPic = _uc.getProfilePic();

        if (profilePhoto != null && userPic != null) {
            profilePhoto.setImageBitmap(userPic);
        }

        String disable = validateIfProfileIsAbleToEdit();
        // When profile updates are disabled, the device model replaces the user's name.
        if (disable.equalsIgnoreCase("true")) {
            //replace with device name
            String deviceName = Build.MODEL;

            profileName.setText(deviceName);
        } else {
            if (profileName != null && _uc.getProfileName() != null) {
                String name = _uc.getProfileName();
                // The content description keeps the full name for screen readers, even when the
                // visible text is cut short below.
                profileName.setContentDescription(getString(R.string.username_v4) + " " + name);
                String shortName = name;
                // Names over 16 characters keep their first 15 plus an ellipsis. A 20-character
                // name therefore shows as 16 characters, while a name of exactly 16 is shown
                // unchanged.
                if (name.length() > 16) {
                    shortName = name.substring(0, 15) + "\u2026";
                }
                profileName.setText(shortName);
            }
        }

    }

    /**
     * Set only by setUpForConnecting and never cleared. OnClientReady takes a non-null value as a
     * sign that a connection was started here, and connectingToServer uses it to tell whether the
     * status layout is already up.
     */
    private TextView connectingStatus;

    /**
     * Replaces the whole content view, so the PIN boxes and keys from the entry layout are no
     * longer on screen until _setUpForPinEntry inflates them again.
     */
    private void setUpForConnecting() {
        setContentView(R.layout.fragment_v4_status_message_layout);
        connectingStatus = (TextView) findViewById(R.id.connecting_status);
        findViewById(R.id.connecting_status).announceForAccessibility(getString(R.string.connecting_v4_accessibility));
    }

    /**
     * Posting through runOnUiThread lets service and event callbacks rebuild the layout from any
     * thread; on the UI thread it runs at once.
     */
    private void setUpForPinEntry() {
        runOnUiThread(this::_setUpForPinEntry);
    }

    /**
     * Inflates the entry layout fresh, so every view field, listener and the UserConfig are
     * fetched again. Old references from a previous layout must not be reused after this call.
     */
    private void _setUpForPinEntry() {
        setContentView(R.layout.activity_v4_pin_entry_layout);

        // Change Intel Unite logo to white
        // Change settings icon to white
        // Change meeting icon to white icon
        ImageView uniteLogo = ((ImageView) findViewById(R.id.unite_logo));
        int colorWhite = ContextCompat.getColor(this, R.color.IntelWhite);
        uniteLogo.setColorFilter(colorWhite);


        meetingLink = (Button) findViewById(R.id.meeting_link);
        meetingLink.setOnClickListener(v -> {
            startActivity(new Intent(PinEntryActivity.this, MeetingUrlActivity.class));
            finish();
        });


        ImageButton configurationButton = (ImageButton) findViewById(R.id.config_button);
        configurationButton.setColorFilter(colorWhite);
        configurationButton.setOnClickListener(v -> GoToSettings(false));

        virtualLobbyButton = (ImageButton) findViewById(R.id.virtual_lobby_button);
        virtualLobbyButton.setColorFilter(colorWhite);
        virtualLobbyButton.setOnClickListener(v -> {
            testMeetings = false;
            goToVirtualLobby();
        });

        profilePhoto = (ImageView) findViewById(R.id.user_profile_photo);
        profileName = (TextView) findViewById(R.id.user_profile_name);

        _uc = new UserConfig(this);
        pinOne = (TextView) findViewById(R.id.pinOne);
        pinTwo = (TextView) findViewById(R.id.pinTwo);
        pinThree = (TextView) findViewById(R.id.pinThree);
        pinFour = (TextView) findViewById(R.id.pinFour);
        pinFive = (TextView) findViewById(R.id.pinFive);
        pinSix = (TextView) findViewById(R.id.pinSix);
        pinDivider = findViewById(R.id.pinDivider);

        // enablePinEntry makes the boxes visible and wires the hidden field, then updatePin draws
        // the current pinEntry, which is usually "" after a reset.
        enablePinEntry();

        updatePin();

        Button pinOneKey = (Button) findViewById(R.id.pinOneKey);
        // Each key is looked up with a null check, so a layout without a given key simply skips
        // its listener.
        if (pinOneKey != null) {
            pinOneKey.setOnClickListener(view -> addPinNumber("1"));
        }
        Button pinTwoKey = (Button) findViewById(R.id.pinTwoKey);
        if (pinTwoKey != null) {
            pinTwoKey.setOnClickListener(view -> addPinNumber("2"));
        }
        Button pinThreeKey = (Button) findViewById(R.id.pinThreeKey);
        if (pinThreeKey != null) {
            pinThreeKey.setOnClickListener(view -> addPinNumber("3"));
        }
        Button pinFourKey = (Button) findViewById(R.id.pinFourKey);
        if (pinFourKey != null) {
            pinFourKey.setOnClickListener(view -> addPinNumber("4"));
        }
        Button pinFiveKey = (Button) findViewById(R.id.pinFiveKey);
        if (pinFiveKey != null) {
            pinFiveKey.setOnClickListener(view -> addPinNumber("5"));
        }
        Button pinSixKey = (Button) findViewById(R.id.pinSixKey);
        if (pinSixKey != null) {
            pinSixKey.setOnClickListener(view -> addPinNumber("6"));
        }
        Button pinSevenKey = (Button) findViewById(R.id.pinSevenKey);
        if (pinSevenKey != null) {
            pinSevenKey.setOnClickListener(view -> addPinNumber("7"));
        }
        Button pinEightKey = (Button) findViewById(R.id.pinEightKey);
        if (pinEightKey != null) {
            pinEightKey.setOnClickListener(view -> addPinNumber("8"));
        }
        Button pinNineKey = (Button) findViewById(R.id.pinNineKey);
        if (pinNineKey != null) {
            pinNineKey.setOnClickListener(view -> addPinNumber("9"));
        }
        // The left key removes one digit; the clear key further down empties the whole entry.
        Button pinLeftKey = (Button) findViewById(R.id.pinLeftKey);
        if (pinLeftKey != null) {
            pinLeftKey.setOnClickListener(view -> removePinNumber(false));
        }
        Button pinZeroKey = (Button) findViewById(R.id.pinZeroKey);
        if (pinZeroKey != null) {
            pinZeroKey.setOnClickListener(view -> addPinNumber("0"));
        }
        Button pinClearKey = (Button) findViewById(R.id.pinClearKey);
        if (pinClearKey != null) {
            pinClearKey.setOnClickListener(view -> removePinNumber(true));
        }

        // Immersive sticky full-screen mode hides the status and navigation bars, and they return
        // only briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Repeated here because each rebuild inflates a new lobby button, and the service may
        // already be bound when this runs.
        if (_clientServiceBound && _clientService.hasMeetingId()) {
            virtualLobbyButton.setVisibility(View.VISIBLE);
        } else {
            virtualLobbyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the KPI summary when the counter reads 6, resets it to 0, then increments. Starting
     * from 0, calls 1 to 6 bring it to 6 and call 7 shows the dialog, leaving it at 1. Calls 8 to
     * 12 bring it back to 6, so call 13 shows it again.
     */
    private void showResultsSummary(View view) {
        if (easterEggCount == 6) {
            Hashtable<String, String> summaryList = _kpIsManager.getCurrentResultsSummary();

            AlertDialog.Builder db = new AlertDialog.Builder(view.getContext());
            db.setTitle("Intel Unite");
            StringBuilder message = new StringBuilder();
            // Only the values are appended, one per line, and the keys are dropped; Hashtable
            // iteration order is not defined.
            for (Iterator<Map.Entry<String, String>> it = summaryList.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                message.append(entry.getValue() + "\n");
            }
            db.setMessage(message);
            db.show();
            easterEggCount = 0;
        }
        easterEggCount += 1;
    }

    private void addPinNumber(String number) {
        if (pinEntry.length() < 6) {
            pinEntry = pinEntry + number;
            updatePin();
        }
        // This check sits outside the length guard, so a key press while six digits are already
        // held calls connect() again.
        if (pinEntry.length() == 6) {
            connect();
        }
    }

    /**
     * With clear true the entry empties; otherwise the last digit is dropped, and an empty entry
     * is left alone.
     */
    private void removePinNumber(boolean clear) {
        if (clear) {
            pinEntry = "";
            updatePin();
        } else {
            if (pinEntry.length() > 0) {
                pinEntry = pinEntry.substring(0, pinEntry.length() - 1);
                updatePin();
            }
        }
    }

    @Override
    public void waitingForMeetingToStart() {
    }

    /**
     * Hides the six boxes and divider, shows meeting instructions, and makes the enter-PIN button
     * restore normal entry through enablePinEntry.
     */
    public void setUpWaitForMeeting() {
        pinOne.setVisibility(View.GONE);
        pinTwo.setVisibility(View.GONE);
        pinThree.setVisibility(View.GONE);
        pinFour.setVisibility(View.GONE);
        pinFive.setVisibility(View.GONE);
        pinSix.setVisibility(View.GONE);
        pinDivider.setVisibility(View.GONE);

        TextView instructions = (TextView) findViewById(R.id.pin_entry_instructions);
        instructions.setText(getString(R.string.meeting_instructions_v4));

        enterPinButton.setVisibility(View.VISIBLE);
        enterPinButton.setOnClickListener(view -> enablePinEntry());
    }


    /**
     * Shows the boxes and wires the hidden numeric password field as a second input path. Touching
     * any box focuses that field and forces the soft keyboard up.
     */
    private void enablePinEntry() {
        pinOne.setVisibility(View.VISIBLE);
        pinTwo.setVisibility(View.VISIBLE);
        pinThree.setVisibility(View.VISIBLE);
        pinFour.setVisibility(View.VISIBLE);
        pinFive.setVisibility(View.VISIBLE);
        pinSix.setVisibility(View.VISIBLE);
        pinDivider.setVisibility(View.VISIBLE);

        final EditText tf = (EditText) findViewById(R.id.hidden_pin_field);
        tf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        tf.setOnKeyListener((view, keyCode, event) -> {
            // Enter on key release connects with whatever pinEntry holds, whatever its length.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                connect();
            }
            // Returning false leaves the key event to the field's default handling.
            return false;
        });

        tf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The field's whole text replaces pinEntry. If the keypad had built "12" and the
                // empty field then receives "7", pinEntry becomes "7".
                pinEntry = editable.toString();
                updatePin();
                if (pinEntry.length() == 6) {
                    // The ConnectToHUB KPI timing starts only on this path, not when the keypad
                    // reaches six digits.
                    _kpIsManager.KpiSTART(KPIName.ConnectToHUB.toString());
                    connect();
                }
            }
        });

        View.OnTouchListener keyboardListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tf.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(tf, InputMethodManager.SHOW_FORCED);
                // Returning false lets the touched view still handle the touch itself.
                return false;
            }
        };

        pinOne.setOnTouchListener(keyboardListener);
        pinTwo.setOnTouchListener(keyboardListener);
        pinThree.setOnTouchListener(keyboardListener);
        pinFour.setOnTouchListener(keyboardListener);
        pinFive.setOnTouchListener(keyboardListener);
        pinSix.setOnTouchListener(keyboardListener);

        TextView instructions = (TextView) findViewById(R.id.pin_entry_instructions);
        instructions.setText(getString(R.string.pin_entry_instructions_v4));

    }

    /**
     * Box i shows the i-th character of pinEntry, and boxes past its length are blank. For
     * example, "4071" fills boxes with 4, 0, 7 and 1 and leaves the last two empty. A length of 0,
     * or any length over 6, falls to default and blanks all six.
     */
    private void updatePin() {
        String pin1, pin2, pin3, pin4, pin5, pin6;
        switch (pinEntry.length()) {
            case 1:
                pin1 = pinEntry.substring(0, 1);
                pin2 = "";
                pin3 = "";
                pin4 = "";
                pin5 = "";
                pin6 = "";
                break;
            case 2:
                pin1 = pinEntry.substring(0, 1);
                pin2 = pinEntry.substring(1, 2);
                pin3 = "";
                pin4 = "";
                pin5 = "";
                pin6 = "";
                break;
            case 3:
                pin1 = pinEntry.substring(0, 1);
                pin2 = pinEntry.substring(1, 2);
                pin3 = pinEntry.substring(2, 3);
                pin4 = "";
                pin5 = "";
                pin6 = "";
                break;
            case 4:
                pin1 = pinEntry.substring(0, 1);
                pin2 = pinEntry.substring(1, 2);
                pin3 = pinEntry.substring(2, 3);
                pin4 = pinEntry.substring(3, 4);
                pin5 = "";
                pin6 = "";
                break;
            case 5:
                pin1 = pinEntry.substring(0, 1);
                pin2 = pinEntry.substring(1, 2);
                pin3 = pinEntry.substring(2, 3);
                pin4 = pinEntry.substring(3, 4);
                pin5 = pinEntry.substring(4, 5);
                pin6 = "";
                break;
            case 6:
                pin1 = pinEntry.substring(0, 1);
                pin2 = pinEntry.substring(1, 2);
                pin3 = pinEntry.substring(2, 3);
                pin4 = pinEntry.substring(3, 4);
                pin5 = pinEntry.substring(4, 5);
                pin6 = pinEntry.substring(5);
                break;
            default:
                pin1 = "";
                pin2 = "";
                pin3 = "";
                pin4 = "";
                pin5 = "";
                pin6 = "";
        }
        pinOne.setText(pin1);
        pinTwo.setText(pin2);
        pinThree.setText(pin3);
        pinFour.setText(pin4);
        pinFive.setText(pin5);
        pinSix.setText(pin6);
    }

    /**
     * Hides the keyboard of the focused view, stops meeting polling, switches to the status
     * layout, then sends pinEntry to the service. pinEntry is not cleared here, so the dialogs in
     * OnHubAuthResponse can resend it.
     */
    private void connect() {
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        testMeetings = false;
        setUpForConnecting();
        _clientService.connectWithPin(pinEntry);
    }

    /**
     * Runs on the UI thread and builds the status layout if it is not already up. The text changes
     * only for a non-empty server name, and it is a fixed HTML string resource that does not
     * include that name.
     */
    @Override
    public void connectingToServer(final String serverName) {
        runOnUiThread(() -> {
            if (connectingStatus == null) {
                setUpForConnecting();
            }
            if (serverName != null && !serverName.equals("")) {
                connectingStatus.setText(Html.fromHtml(getString(R.string.connect_waiting_v4)));
            }
        });
    }

    @Override
    public void connectedToServer() {
        // Once connected, we should go to all users flow.
        GoToAllUsers();
    }

    @Override
    public void errorConnectingToServer(UniteError error) {
    }

    /**
     * After the base class presents the error, the PIN is cleared and the entry layout rebuilt, so
     * the user starts over.
     */
    @Override
    public void presentError(UniteError uniteError) {
        super.presentError(uniteError);

        // Reset the UI in case there was a change between activities.
        pinEntry = "";
        setUpForPinEntry();
    }

    /**
     * Moves on only if a connection was started from this screen or the ranger client already has
     * a servers future. It then leaves for the all-users flow and finishes this activity.
     */
    @Override
    public void OnClientReady() {
        Log.i("ClientReady", "Change UI");
        if (connectingStatus != null || _clientService.getRangerClient().getServersFuture() != null) {
            testMeetings = false;

            GoToAllUsers();

            finish();
        }
    }

    @Override
    public void onPause() {
        // Removes the listeners added in onStart and onResume, so this screen gets none of these
        // events while paused.
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnClientReady, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnHubAuthResponse, this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the same three listeners again when the activity is destroyed.
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnClientReady, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnHubAuthResponse, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Adds the three listeners again when returning from a pause, since onPause removed them.
        EventManager.SubscribeToEvent(EventsDefinitions.OnClientReady, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnHubAuthResponse, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Adds the three listeners when the screen becomes visible, before it resumes.
        EventManager.SubscribeToEvent(EventsDefinitions.OnClientReady, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnHubAuthResponse, this);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void StopPresenting() {

    }

    @Override
    public void UpdatedImage(Bitmap image) {

    }

    @Override
    public void StopRemoteView() {

    }

    /**
     * Any network change hands control to the base class's reinitializeFlow.
     */
    @Override
    public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
        Log.d(TAG, "In network change");
        reinitializeFlow();
    }


    /**
     * Switches on the response key; keys other than the three handled here are ignored. Both
     * dialogs offer two choices: the positive one hands the current pinEntry back to the service
     * and calls connectToServer(true), while the negative one clears the PIN and returns to entry.
     */
    @Override
    public void OnHubAuthResponse(final OnHubAuthResponseEventArgs cmd) {
        // The dialog builders inside the UI-thread lambdas take this activity as their context.
        final PinEntryActivity activity = this;
        switch (cmd.key) {
            case "invalidPin":
                Log.d(TAG, "Invalid pin");
                pinEntry = "";
                setUpForPinEntry();
                break;
            case "locked":
                runOnUiThread(() -> {
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.hub_unlock_title_v4));
                    alertDialog.setMessage(getString(R.string.hub_unlock_text_v4));
                    alertDialog.setPositiveButton(getString(R.string.session_locked_reset_button_v4), (dialog, which) -> {
                        Log.d(TAG, "Unlocking hub");
                        _clientService.setPin(pinEntry);
                        _clientService.connectToServer(true);
                    });
                    alertDialog.setNegativeButton(getString(R.string.session_locked_cancel_button_v4), (dialog, which) -> {
                        Log.d(TAG, "Not unlocking hub");
                        pinEntry = "";
                        setUpForPinEntry();
                        dialog.cancel();
                    });
                    alertDialog.show();
                });
                break;
            case "inMeeting":
                runOnUiThread(() -> {
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.room_in_use_title_v4));
                    alertDialog.setMessage(getString(R.string.room_in_use_text_v4));
                    alertDialog.setPositiveButton(getString(R.string.room_in_use_reset_v4), (dialog, which) -> {
                        Log.d(TAG, "Resetting hub");
                        _clientService.setPin(pinEntry);
                        _clientService.connectToServer(true);
                    });
                    alertDialog.setNegativeButton(getString(R.string.room_in_use_cancel_v4), (dialog, which) -> {
                        Log.d(TAG, "Not resetting hub");
                        pinEntry = "";
                        setUpForPinEntry();
                        dialog.cancel();
                    });
                    alertDialog.show();
                });
                break;
        }
    }

    /**
     * Sets testMeetings and polls the service every 2 seconds for a hub matching the meeting. On a
     * match it connects to that hub, finishes the activity and clears the flag to end the loop. An
     * interrupt during the sleep is logged and ends the task.
     */
    private class AsyncTestMeeting extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            testMeetings = true;
            try {
                // determine if we have found the meeting server
                while (testMeetings) {
                    Hub h = _clientService.foundMeetingRanger();
                    // testMeetings is checked again because it can be cleared on the UI thread
                    // while foundMeetingRanger runs.
                    if (h != null && testMeetings) {  // connect to the meeting
                        Log.d(TAG, "Found hub for meeting id: " + _clientService.getRangerClient().getMeetingId());
                        _clientService.connectToHub(h);
                        finish();
                        testMeetings = false;
                    }
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ie) {
                Log.e(TAG, "Exception waiting for scheduled meeting: " + ie.toString());
            }
            return null;
        }
    }

}

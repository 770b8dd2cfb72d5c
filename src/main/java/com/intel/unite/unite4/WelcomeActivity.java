/*
 * Picks the first screen once the client service is bound, then waits for client authentication
 * and moves on to the virtual lobby or PIN entry. AsyncVersionTest checks for a valid ranger on a
 * pool thread and either leaves for NoRangerFoundActivity or PrivacyPolicyActivity or calls
 * initializeScreen. initializeScreen starts authentication on its own or reveals the email form,
 * whose submit and resend listeners start it with the typed email and an optional pairing code.
 * Each path hands off to the one CheckAuthToken thread kept in _checkAuthThread, which polls every
 * two seconds and then routes or resets the form. Network-change events are subscribed in onStart
 * and onResume and dropped in onPause and onDestroy.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.R;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.Definitions.RangerPairingMode;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Utils.KPIs.KPIName;
import com.intel.unite.unite4.Utils.Log;

import java.util.Map;
import java.util.UUID;

// Shown when there is no auth token. From here, the user can enter their email, receive an email, and open the email to complete the flow.
//  After this, they'll be moved onto the Pin Entry screen or the virtual lobby.
public class WelcomeActivity extends BaseV4Activity  implements OnNetworkChange.ListenerOnNetworkChange {
    private EditText emailText;
    /**
     * The polling thread, or null when none runs; starters check for null, and the Pending and
     * Expired branches and the settings button set it back to null so a later request can start a
     * fresh poll.
     */
    private Thread _checkAuthThread = null;
    private ImageButton configButton;
    /**
     * Assigned in initializeScreen; CheckAuthToken writes the DisableProfileUpdates setting into
     * it after a successful authentication.
     */
    private UserConfig _uc;
    private boolean ranAutodiscovery;
    /**
     * Set when the settings button interrupts polling, so onResume restarts the poll once on
     * return.
     */
    private boolean restartAuthCheck = false;

    /**
     * Called once the client service is bound; checks the ranger in the background.
     */
    @Override
    public void onClientServiceBound(){
        _clientService.setHelper(app);
        // The ranger checks and the routing that follows run off the UI thread on the shared
        // thread-pool executor.
        AsyncVersionTest versionTest = new AsyncVersionTest();
        versionTest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * badRanger starts true and is cleared only when foundValidRanger returns true, so being
     * offline or having no valid ranger both lead to NoRangerFoundActivity. An exception thrown
     * after the flag is cleared is only logged and leaves the screen as it is.
     */
    private class AsyncVersionTest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            boolean badRanger = true;
            if(IsConnected()){
                try{
                    if (_clientService.getRangerClient().foundValidRanger()){
                        badRanger = false;

                        UserConfig uc = new UserConfig(getBaseContext());
                        // Server config for the used ranger is requested before its privacy mode
                        // and usage-consent flag are read below.
                        _clientService.getRangerClient().getServerConfigRetrofit(_clientService.getRangerClient().getUsedRanger());


                        if (_clientService.getUsedRanger() != null){
                            // Only PROMPT_USER mode with consent not yet asked diverts to the
                            // privacy policy; every other case, including no used ranger, goes on
                            // to initializeScreen.
                            if (_clientService.getUsedRanger().getPrivacyMode() == RangerPrivacyMode.PROMPT_USER){
                                if(_clientService.getUsedRanger().getCollectUsageAsked() == false)
                                {
                                    Intent intent = new Intent(WelcomeActivity.this, PrivacyPolicyActivity.class);
                                    WelcomeActivity.this.startActivity(intent);
                                    WelcomeActivity.this.finish();
                                }
                                else{
                                    // initializeScreen runs on this background thread; its view
                                    // changes go through runOnUiThread inside showEmailEntry.
                                    initializeScreen();
                                }
                            }
                            else{
                                initializeScreen();
                            }
                        }
                        else{
                            initializeScreen();
                        }
                    }
                }
                catch(Exception e){
                    Log.e(TAG,"Exception getting server versions: " + e.toString());

                }
            }
            if(badRanger){
                Intent intent = new Intent(WelcomeActivity.this, NoRangerFoundActivity.class);
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();

            }
            return null;
        }
    }

    /**
     * The null check keeps this method from starting a second poll while one is running.
     */
    private void beginAuthThreadCheck() {
        if (_checkAuthThread == null) {
            _checkAuthThread = new Thread(new CheckAuthToken());
            _checkAuthThread.start();
        }
    }

    /**
     * Precedence is: a one-time pairing code from the ranger client, then a stored valid token,
     * then a legacy-mode ranger that auto-generates the email, else the form. For example, a
     * ranger with no code and no stored token that auto-generates email but is not in LEGACY mode
     * gets the form.
     */
    private void initializeScreen() {
        _uc = new UserConfig(this);
        // Stays null when there is no used ranger, which then falls through to the form.
        AuthToken auth = null;

        String oneTimePairing = _clientService.getRangerClient().getOtp();
        if (oneTimePairing != null) {
            _clientService.runClientAuthentication();
            beginAuthThreadCheck();
        }else {
            Ranger mRanger = _clientService.getUsedRanger();
            if (mRanger != null){
                auth = _clientService.getValidRangerAuthentication(mRanger);
            }

            if (auth != null) {
                _clientService.setAuthenticationToken(auth);
                beginAuthThreadCheck();
            } else if(mRanger != null && mRanger.autoGeneratesEmail()&&mRanger.getPairingMode() == RangerPairingMode.LEGACY){
                // No email is passed because the ranger generates it.
                _clientService.runClientAuthentication(null);
                beginAuthThreadCheck();
            }

            else {

                showEmailEntry();
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_layout);
        Button buttonView = (Button) findViewById(R.id.submit_email_button);
        buttonView.setOnClickListener(getAuthenticationToken);
        buttonView = (Button) findViewById(R.id.resend_email_button);
        buttonView.setOnClickListener(resendButtonClick);
        findViewById(R.id.otp_toggle_button).setOnClickListener(toggleOtpField);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.welcome_layout);
        // The form stays hidden until initializeScreen or the poll decides it is needed, so the
        // silent paths never show it.
        mainLayout.setVisibility(View.GONE);


        configButton = (ImageButton) findViewById(R.id.config_button);
        // Settings button click
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interrupting makes the poll's sleep throw and run return; the field is cleared
                // here because run does not clear it on interrupt.
                if (_checkAuthThread != null)
                {
                    _checkAuthThread.interrupt();
                    _checkAuthThread = null;
                    restartAuthCheck = true;
                }

                GoToSettings(false);
            }
        });
        EditText editView = (EditText) findViewById(R.id.email_entry_box);

        editView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A valid address turns both buttons white and brings back the submit button, so
                // editing the email after sending needs a fresh submit. Invalid text only greys
                // the buttons; they stay clickable, so both click handlers check the address
                // again.
                if(validEmail(s.toString())){
                    ((Button)findViewById(R.id.submit_email_button)).setTextColor(getResources().getColor(R.color.IntelWhite,getTheme()));
                    ((Button)findViewById(R.id.resend_email_button)).setTextColor(getResources().getColor(R.color.IntelWhite,getTheme()));
                    findViewById(R.id.submit_email_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.resend_email_button).setVisibility(View.GONE);

                }

                else
                {
                    ((Button)findViewById(R.id.submit_email_button)).setTextColor(getResources().getColor(R.color.IntelGray,getTheme()));
                    ((Button)findViewById(R.id.resend_email_button)).setTextColor(getResources().getColor(R.color.IntelGray,getTheme()));
                }
            }
        });

    }
    /**
     * The KPI timer starts before the connectivity and email checks, so it also starts for
     * attempts that are rejected.
     */
    private final View.OnClickListener getAuthenticationToken = v -> {
        _kpIsManager.KpiSTART(KPIName.ClientPair.toString());
        if (IsConnected()) {

            EditText emailText = findViewById(R.id.email_entry_box);
            EditText pairText = findViewById(R.id.auto_pairing_box);

            String email = emailText.getText().toString();
            email = email.trim();
            if(!validEmail(email)){
                Toast.makeText(this,getResources().getString(R.string.invalid_email_address_v4),Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout autoPairingGroup = (LinearLayout)findViewById(R.id.otp_container);
            // The reset comes before the code is checked, so a malformed code still clears the
            // previous token although no request is sent.
            _clientService.resetAuthToken();
            // The pairing code is read only while its field is shown; hiding the field also clears
            // it.
            if(autoPairingGroup.getVisibility() == View.VISIBLE)
            {
                String otp = pairText.getText().toString();
                otp = otp.trim();
                try{
                    // Validates the one-time pairing code format
                    UUID.fromString(otp);
                    // Reached only when the code parses as a UUID; the trimmed text, not the
                    // parsed value, is sent.
                    _clientService.runClientAuthentication(email, otp);
                }
                catch(IllegalArgumentException e){
                    Toast.makeText(this,getResources().getString(R.string.invalid_one_time_pairing_v4),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else{
                _clientService.runClientAuthentication(email);
            }

            // After a request starts, submit is swapped for resend.
            showEmailButton(false);



            // A repeat click while polling sends a new request but keeps the running poll.
            if (_checkAuthThread == null)
            {
                _checkAuthThread = new Thread(new CheckAuthToken());
                _checkAuthThread.start();
            }
        }
        else{
            Toast.makeText(this,"Unable to submit, no network connection available",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Same flow as submit, but with no KPI start and no button swap, and with a confirmation toast
     * once the request is started.
     */
    private final View.OnClickListener resendButtonClick = view -> {
        if (IsConnected()) {

            EditText emailText = findViewById(R.id.email_entry_box);
            EditText pairText = findViewById(R.id.auto_pairing_box);

            String email = emailText.getText().toString();
            email = email.trim();
            if(!validEmail(email)){
                Toast.makeText(this,getResources().getString(R.string.invalid_email_address_v4),Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout autoPairingGroup = (LinearLayout)findViewById(R.id.otp_container);
            _clientService.resetAuthToken();
            if(autoPairingGroup.getVisibility() == View.VISIBLE)
            {
                String otp = pairText.getText().toString();
                otp = otp.trim();
                try{
                    // Validates the one-time pairing code format
                    UUID.fromString(otp);
                    _clientService.runClientAuthentication(email, otp);
                }
                catch(IllegalArgumentException e){
                    Toast.makeText(this,getResources().getString(R.string.invalid_one_time_pairing_v4),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else{
                _clientService.runClientAuthentication(email);
            }

            if (_checkAuthThread == null)
            {
                _checkAuthThread = new Thread(new CheckAuthToken());
                _checkAuthThread.start();
            }

            Toast.makeText(this,getResources().getString(R.string.resend_auth_email_v4),Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this,"Unable to submit, no network connection available",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Hiding the field empties it, so reopening starts with a blank code.
     */
    private View.OnClickListener toggleOtpField = view -> {
        LinearLayout autoPairingGroup = (LinearLayout)findViewById(R.id.otp_container);
        if (autoPairingGroup.getVisibility() == View.GONE){
            autoPairingGroup.setVisibility(View.VISIBLE);
        }
        else{
            ((EditText)findViewById(R.id.auto_pairing_box)).setText("");
            autoPairingGroup.setVisibility(View.GONE);
        }
    };

    /**
     * Posted to the UI thread so it can be called from AsyncVersionTest and the poll thread.
     */
    private void showEmailEntry() {
        runOnUiThread(()->{
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.welcome_layout);
            mainLayout.setVisibility(View.VISIBLE);
        });
    }
    /**
     * true shows submit and hides resend, false does the opposite; posted so any thread may call
     * it.
     */
    private void showEmailButton(final boolean submitButton) {

        runOnUiThread(()->{
            if(submitButton){
                findViewById(R.id.submit_email_button).setVisibility(View.VISIBLE);
                findViewById(R.id.resend_email_button).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.submit_email_button).setVisibility(View.GONE);
                findViewById(R.id.resend_email_button).setVisibility(View.VISIBLE);
            }
        });
    }

    private Boolean validEmail(String emailP) {
        return Patterns.EMAIL_ADDRESS.matcher(emailP).matches();
    }

    @Override
    public void onPause() {

        // Unsubscribed here and in onDestroy, mirroring the subscribes in onStart and onResume.
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onPause();

    }

    @Override
    public void onDestroy() {
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onResume();
        // The flag is consumed once, so a plain resume does not start a poll.
        if (restartAuthCheck) {
            restartAuthCheck = false;
            beginAuthThreadCheck();
        }


    }

    @Override
    public void onStart() {
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onStart();
    }


    @Override
    public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
        // Received only between subscribe and unsubscribe, so network changes while paused are not
        // handled.
        Log.d(TAG, "In network change");
        reinitializeFlow();
    }

    /**
     * Left empty so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    private class CheckAuthToken implements Runnable {

        @Override
        public void run() {
            // Poll until the authentication attempt has finished
            while ("Inactive".equals(_clientService.clientAuthenticated()) || _clientService.clientIsAuthenticating())
            {
                // The loop continues while the state is "Inactive" or authentication is in
                // progress, sleeping 2000 ms each pass. A reply after 5 s is seen on the third
                // check, at about 6 s.
                try {
                    Log.d(TAG, "Sleeping 2 seconds while waiting for auth response...");
                    Thread.sleep(2*1000);
                }
                catch (InterruptedException ie) {
                    Log.e(TAG, "Interrupt while checking for auth token");
                    return;
                }
            }

            // The state is read again after the loop; a value other than the three cases below
            // matches nothing and the thread ends with no action.
            String result = _clientService.clientAuthenticated();
            switch (result) {
                case "Active":
                    Log.i(TAG, "Got client authentication! Can continue to next screen!");
                    // The used ranger's token fetches device properties; DisableProfileUpdates is
                    // stored as given, or "false" when the key is absent.
                    String token = _clientService.getUsedRanger().getAuthtoken();
                    _clientService.getRangerClient().getDevicePropertiesFromServer(token);
                    Map<String, String> devProps = _clientService.getRangerClient().getDeviceProperties();
                    if (devProps.containsKey("DisableProfileUpdates"))
                    {
                        _uc.setDisableProfileUpdate(devProps.get("DisableProfileUpdates"));
                    }
                    else
                    {
                        _uc.setDisableProfileUpdate("false");
                    }

                    // With a meetingId in the URL data, the hub hosting it is connected first; a
                    // null hub is skipped.
                    if(_clientService.getUrlData() != null)
                    {
                        if (_clientService.getUrlData().get("meetingId") != null)
                        {
                            // Launched with a meeting id: connect to the hub hosting it
                            Hub hub = _clientService.foundMeetingRanger();
                            if (hub != null)
                            {
                                Log.d(TAG, "Found hub for meeting id: " + _clientService.getUrlData().get("meetingId"));
                                _clientService.connectWithHub(hub);
                            }
                        }
                    }

                    // hasMeetingId alone chooses the lobby over PIN entry.
                    if(_clientService.hasMeetingId()) {
                        goToVirtualLobby();
                    } else {
                        goToPinEntry();
                    }

                    break;

                // Clearing the field lets the next submit start a new poll. The toast shows the
                // invalid-code text only when the previous error is exactly "Invalid OTP", with
                // null treated as empty, and the form is revealed if a silent path had kept it
                // hidden.
                case "Pending":
                    Log.e(TAG, "Unable to find server");
                    _checkAuthThread = null;
                    runOnUiThread(() -> {
                        showEmailButton(true);
                        String error = _clientService.getRangerClient().getPreviousError();
                        error = error == null ? "" : error;
                        String otherMessage = "Invalid OTP".equals(error) ?
                                getResources().getString(R.string.invalid_one_time_pairing_v4) :
                                getResources().getString(R.string.unable_contact_ranger_v4);
                        Toast.makeText(WelcomeActivity.this, otherMessage, Toast.LENGTH_SHORT).show();

                        if(findViewById(R.id.welcome_layout).getVisibility() == View.GONE){
                            showEmailEntry();
                        }
                    });
                    break;

                // An expired token is cleared and the form is shown with the submit button, so the
                // user can request a new email.
                case "Expired":
                    Log.e(TAG, "Expired auth token");
                    _checkAuthThread = null;
                    runOnUiThread(() -> {
                        showEmailButton(true);
                        Toast.makeText(WelcomeActivity.this, "Auth token has expired", Toast.LENGTH_SHORT).show();
                    });
                    // showEmailButton posts its own work to the UI thread, so this call is valid
                    // from the poll thread.
                    showEmailButton(true);
                    _clientService.setAuthenticationToken(null);
                    runOnUiThread(() -> {
                        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.welcome_layout);
                        mainLayout.setVisibility(View.VISIBLE);
                    });

                    break;

            }

        }


    }

}

/*
 * Entry screen that can run Google sign-in once, saves the resulting profile, then decides which
 * screen comes next based on the rangers the client service can reach. onCreate builds a sign-in
 * client only if sign-in was never offered. onClientServiceBound then either launches sign-in or
 * goes straight to startRangersTest. The sign-in result is handled on a background thread, which
 * scales the photo, derives initials, passes them to the client service and then starts the ranger
 * test whether or not sign-in succeeded. AsyncRangersTest chooses the privacy, welcome, PIN entry,
 * chooser or no-ranger screen, starts it and finishes this activity.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.GoogleSignInLoader;
import com.intel.unite.R;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SplashScreenActivity extends BaseV4Activity implements OnNetworkChange.ListenerOnNetworkChange {
    /**
     * Request code used to recognise the sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 1;
    private GoogleSignInClient googleSignInClient;
    private UserConfig _uc;

    private AsyncTask test = null;

    @Override
    public void onClientServiceBound()
    {
        _clientService.setHelper(app);
        // AsyncTask.execute runs the runnable on AsyncTask's serial background executor, so this
        // decision is made off the UI thread.
        AsyncTask.execute(() -> {
            // googleSignInClient is null once sign-in has been offered before, so the prompt
            // appears at most once while the stored flag stays set.
            if (googleSignInClient != null && canAccessGoogle()) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
                // Setting the flag means the next onCreate skips building the sign-in client.
                _uc.setGoogleSignInAsked(true);
            } else {
                startRangersTest();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _uc = new UserConfig(this);

        setContentView(R.layout.activity_v4_splash_screen);
        if(!_uc.getGoogleSignInAsked()) {
            googleSignInClient = GoogleSignInLoader.getClient(this);
        }
    }

    @Override
    public void onResume() {
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
        super.onPause();
    }

    @Override
    public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
        Log.d(TAG, "In network change");
        reinitializeFlow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code skip sign-in handling and go directly to the ranger
        // test.
        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else
        {
            startRangersTest();
        }
    }

    /**
     * Handles the result of the Sign In attempt. If success, loads the resulting additional
     * information into user configurations. If attempt fails, log the failure.
     *
     * @param completedTask The Task returned from the call to GoogleSignIn.getSignedInAccountFromIntent()
     */
    private void handleSignInResult(final Task<GoogleSignInAccount> completedTask)
    {
        AsyncTask.execute(() -> {
            try
            {
                // getResult throws ApiException when sign-in failed; the catch below logs the
                // status code and the ranger test still runs.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);

                //Photo scaling and compression
                Bitmap userImage = null;
                if(account.getPhotoUrl() != null)
                {
                    userImage = _clientService.getBitmapFromUri(account.getPhotoUrl());
                    int userImageWidth = userImage.getWidth();
                    int userImageHeight = userImage.getHeight();

                    if (validInteger(userImageWidth, userImageHeight))
                    {
                        float maxSize = (float)512;
                        // The ratio fits the image inside a 512x512 box while keeping its shape:
                        // 1024x768 gives min(0.5, 0.667) = 0.5, so 512x384, and a 256x256 photo
                        // gives ratio 2, so it is scaled up to 512x512.
                        float ratio = Math.min(maxSize / userImageWidth, maxSize / userImageHeight);
                        int newWidth = Math.round(ratio * userImageWidth);
                        int newHeight = Math.round(ratio * userImageHeight);
                        // Passing false turns off bilinear filtering for the resize.
                        userImage = Bitmap.createScaledBitmap(userImage, newWidth, newHeight, false);

                        //Compress photo to JPEG
                        float jpgQuality = (float)85;
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The JPEG quality is 85 on Bitmap.compress's 0 to 100 scale.
                        userImage.compress(Bitmap.CompressFormat.JPEG, (int)jpgQuality, outputStream);
                        outputStream.close();

                        // The stored profile picture is the scaled bitmap; it is saved only when
                        // the size check passed.
                        _uc.setProfilePic(userImage);
                    }
                }
                else
                {
                    Log.d(TAG, "Not loading account image");
                }

                String userShortName = account.getDisplayName();
                String userInitials = null; //The first letter of each word of the user's name

                //Generate userInitials
                if(userShortName != null)
                {
                    StringBuilder initials = new StringBuilder();
                    // Splitting on single spaces gives empty pieces where spaces repeat, so "Ada
                    // Lovelace" yields "Ada", "", "Lovelace"; the empty piece is skipped and the
                    // initials come out as "AL".
                    ArrayList<String> userWords = new ArrayList<String>(Arrays.asList(userShortName.split(" ")));
                    for(String word : userWords)
                    {
                        if (word.isEmpty()) {
                            continue;
                        }
                        String initial = word.substring(0,1);
                        initials.append(initial);
                    }
                    userInitials = initials.toString();
                }

                // The initials are null when the account has no display name, and the image is
                // null when there is no photo URL.
                _clientService.setProfileInformation(account.getDisplayName(), userInitials, userImage);
            }
            catch (ApiException e)
            {
                // The ApiException status code indicates the detailed failure reason.
                Log.e(TAG, "Google signin failed: " + e.getStatusCode());
            } catch (IOException e) {
                Log.e(TAG, "Compressing error: " + e);
            }

            // This runs after success and after either caught failure, so the app always moves
            // past the splash screen.
            startRangersTest();
        });
    }

    /**
     * Rejects a width and height pair only when their int sum wraps around: two positives summing
     * negative, for example two Integer.MAX_VALUE values giving -2, or two negatives summing
     * positive; zero or mixed signs pass.
     */
    private boolean validInteger(int userImageWidth, int userImageHeight)
    {
        if ((userImageWidth < 0) && (userImageHeight < 0) && ((userImageWidth + userImageHeight) > 0))
        {
            Log.i(TAG, "Integer Underflow");
            return false;
        }
        if ((userImageWidth > 0) && (userImageHeight > 0) && ((userImageWidth + userImageHeight) < 0))
        {
            Log.i(TAG, "Integer Overflow");
            return false;
        }
        return true;
    }

    private void startRangersTest() {
        AsyncRangersTest test = new AsyncRangersTest();
        // THREAD_POOL_EXECUTOR lets the test run in parallel rather than queueing behind tasks on
        // AsyncTask's serial executor.
        test.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AsyncRangersTest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            Intent nextIntent = null;
            RangerV4Client rangerClient =_clientService.getRangerClient();
            Ranger currentRanger = rangerClient != null ? rangerClient.getUsedRanger() : null;
            // The test goes on only with a ranger client and either network connectivity or a
            // previously used ranger; otherwise nextIntent stays null and the no-ranger screen
            // opens.
            if (rangerClient != null && (IsConnected() || currentRanger!=null) ) {
                   //If there's a used ranger, refresh its configuration and continue with it
                    if( currentRanger!=null ) {
                        // The privacy screen is shown only when the ranger's mode is PROMPT_USER
                        // and usage collection has not yet been asked; every other case goes
                        // straight to the welcome screen.
                        rangerClient.getServerConfigRetrofit(currentRanger); //Updates privacy and collect usage
                        //If privacy policy not set, go to Privacy Preferences
                        if( currentRanger.getPrivacyMode()== RangerPrivacyMode.PROMPT_USER &&
                            !currentRanger.getCollectUsageAsked() ) {
                            nextIntent = new Intent(SplashScreenActivity.this, PrivacyPolicyActivity.class);
                        } else { //Privacy already settled
                            nextIntent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                        }
                    } else {//If no used ranger, go scan for others
                        try {
                            Log.d(TAG, "Testing network for ranger connection");
                            // Blocks for up to 10 seconds on the server lookup; its result is not
                            // read, and a timeout cancels the future.
                            rangerClient.getServersFuture().get(10, TimeUnit.SECONDS);
                        } catch (NullPointerException | InterruptedException | ExecutionException e) {
                            Log.e(TAG, "Exception getting server versions: " + e.toString());
                        } catch (TimeoutException e) {
                            _clientService.getRangerClient().getServersFuture().cancel(true);
                        }
                        int counter = 0;
                        // Then polls every 100 ms, at most 30 times (about 3 seconds), while the
                        // client is still adding rangers; an interrupted sleep does not advance
                        // the counter.
                        while (rangerClient.isAddingRangers() && counter < 30) {
                            try {
                                Thread.sleep(100);
                                counter++;
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Interrupted while waiting for ranger lock");
                            }
                        }

                        ArrayList<Ranger> rangerList = rangerClient.getRangers();
                        if (rangerList == null) {
                            Log.d(TAG, "Found ranger is null...");

                        } else {
                            // With no rangers, PIN entry is chosen only when a version-3 ranger is
                            // present; otherwise nextIntent stays null and the no-ranger screen
                            // opens.
                            if ( rangerList.size() == 0) {
                                //Not paired or connection issue
                                if (rangerClient.getRangerV3() != null) {
                                    //Not paired user
                                    nextIntent = new Intent(SplashScreenActivity.this, PinEntryActivity.class);
                                }
                            } else {
                                if ( rangerList.size() == 1) {
                                    // A single ranger is selected automatically, so the chooser is
                                    // shown only when there are two or more.
                                    rangerClient.useRanger(rangerClient.getRangers().get(0));
                                    nextIntent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                                } else {
                                    //more than one ranger
                                    nextIntent = new Intent(SplashScreenActivity.this, RangerChooserActivity.class);
                                }
                            }
                        }
                    }
            }
            // Any path that chose nothing, including a null ranger list, falls back to the
            // no-ranger screen.
            if( nextIntent == null ) {
                nextIntent = new Intent(SplashScreenActivity.this, NoRangerFoundActivity.class);
            }
            startActivity(nextIntent);
            finish();
            return null;
        }
    }
}

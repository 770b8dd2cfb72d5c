/*
 * Base for the version 4 screens: it binds ClientV4Service, hands the bound service to a subclass
 * through onClientServiceBound, and turns UniteError reports into a toast in the foreground or a
 * system notification in the background. Binding sets _clientService and _clientServiceBound, and
 * the service actions here check that flag before calling through. It also provides navigation to
 * the pin entry, lobby, splash, settings and session screens, a session close that disconnects and
 * restarts the flow, a connectivity probe, and a Ctrl+S shortcut to settings.
 */
package com.intel.unite.unite4;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.widget.Toast;

import com.intel.unite.BaseActivity;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.Libs.Utils.LongerToast;
import com.intel.unite.R;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Utils.Log;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseV4Activity extends BaseActivity {
    /**
     * Null until the first connection; onServiceDisconnected leaves it set, so code should test
     * _clientServiceBound rather than this reference.
     */
    public ClientV4Service _clientService;
    /**
     * One fixed id means each new error notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 2345;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only for the in-process LocalBinder that ClientV4Service returns for
            // this bind.
            ClientV4Service.LocalBinder binder = (ClientV4Service.LocalBinder) service;
            _clientService = binder.getService();
            _clientServiceBound = true;
            // A failing subclass hook is logged with its stack trace so that the error helper and
            // the URI handling below still run.
            try {
                onClientServiceBound();
            } catch (Exception e) {
                Log.e(TAG, "Client service bound exception: " + e.toString());
                StackTraceElement[] trace = e.getStackTrace();
                for (StackTraceElement el : trace) {
                    Log.e(TAG, el.toString());
                }
            }
            _clientService.setErrorHelper(BaseV4Activity.this, BaseV4Activity.this);

            // Data from the launching intent, such as a deep link, is parsed and handed to the
            // service on each connection.
            Uri data = getIntent().getData();
            if (data != null) {
                Log.d(TAG, "parsing resumed uri data");
                ArrayMap resumeData = parseUriData(data);
                _clientService.updateUrlData(resumeData);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Client Service Disconnected");
            _clientServiceBound = false;
            // The service reference is kept here only to detach this activity as error helper.
            _clientService.setErrorHelper(null, BaseV4Activity.this);
        }
    };

    @Override
    protected ServiceConnection getServiceConnection() {
        return mConnection;
    }

    @Override
    protected void bindClientService() {
        // Skips a second bind while already bound; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!_clientServiceBound) {
            bindService(new Intent(this, ClientV4Service.class),
                    getServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }


    public ClientV4Service getClientService() {
        return _clientService;
    }

    public void GoToSettings(boolean showSettings) {
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra("editNameMode", showSettings);
        startActivity(i);
    }

    private void handlePresentError() {
        Log.e(TAG, "In handle present Error");
    }

    @Override
    public void presentError(final UniteError error) {
        // While the app is in the background and no retry is pending, the error is re-posted to
        // the main thread after 2000 ms and dropped for now; the re-posted call finds the flag set
        // and goes on, even if the app is still in the background.
        if (AppWentToBg & !hasDelayedPresentError) {
            hasDelayedPresentError = true;
            Runnable delayedPresentErrorRunable = () -> {
                presentError(error);
            };
            Handler errorHandler = new Handler(getMainLooper());
            errorHandler.postDelayed(delayedPresentErrorRunable, 2 * 1000);
            return;
        }
        Log.e(TAG, "presentError: " + error.toString());
        String errorMessage = error.getErrorMessage();
        // The raw message serves as the key for a localized string and is kept when the lookup
        // gives null or empty; a null message becomes empty, which later suppresses the toast.
        if (errorMessage != null) {
            String localized = lookupString(errorMessage);
            errorMessage = (localized != null && localized.length() > 0 ? localized : errorMessage);
        } else {
            errorMessage = "";
        }
        switch (error.getErrorCode()) {
            case UniteError.UE_SERVER_NOT_RESPONDING:
            case UniteError.UE_INCORRECT_PIN:
            case UniteError.UE_DROPPED_USER:
            case UniteError.UE_DROPPED_MEETING:
            case UniteError.UE_RESET_HUB:
            case UniteError.UE_DROP:
            case UniteError.UE_DISCONNECTED:
            case UniteError.UE_PIN_LOOKUP_ERROR:
                // For these disconnect-type codes, the error is kept in lastDisconnectError when
                // the app is in the background and unbound; otherwise handlePresentError only
                // logs.
                if (AppWentToBg && !_clientServiceBound) {
                    lastDisconnectError = error;
                    Log.e(TAG, "AppWentToBg is true for some reason");
                } else {
                    handlePresentError();
                }
                break;
            default:
                break;
        }

        // When in the background and unbound, posts a notification whose tap opens LaunchActivity,
        // even with empty text; otherwise shows a toast only for a non-empty message.
        if ((AppWentToBg & !_clientServiceBound) ){
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, LaunchActivity.class), 0);
            Notification notification;
            // From API 26 a notification needs a channel id, here "default".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, "default")
                        .setContentTitle(this.getString(R.string.app_name_v4))
                        .setContentText(errorMessage)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setContentTitle(this.getString(R.string.app_name_v4))
                        .setContentText(errorMessage)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .build();
            }
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFICATION_ID, notification);

        } else if (!"".equals(errorMessage)) {
            sendToast(errorMessage);
        }
        // Clearing the flag lets the next background error be deferred again.
        hasDelayedPresentError = false;
    }

    @Override
    public void sendToast(final String toast) {
        runOnUiThread(()-> {
                // Toasts must be shown on the UI thread; a message of 51 or more characters goes
                // to LongerToast with LENGTH_LONG, anything shorter to a short Toast.
                if(toast.length() > 50)
                {
                    LongerToast.makeText(this, toast, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getBaseContext(), toast, Toast.LENGTH_SHORT).show();
                }
        });
    }

    void goToPinEntry() {
        Intent intent = new Intent(this, PinEntryActivity.class);
        startActivity(intent);
        finish();
    }

    void goToVirtualLobby() {
        Intent intent = new Intent(this, VirtualLobbyActivity.class);
        startActivity(intent);
        finish();
    }

    void reinitializeFlow() {
        // Initiate the flow by first going to the "initializing page"

        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void promoteUserToRole(UUID userID, ModerationRole roleID) {
        // Acts only while bound, as dropUser does; otherwise it just logs, so a request made
        // before binding is lost.
        if (_clientServiceBound) {
            Log.d(TAG, "Attempting to promote");
            _clientService.promoteUserToRole(userID, roleID);
        } else {
            Log.d(TAG, "Unable to promote " + userID + " to " + roleID);
        }
    }

    public void dropUser(UUID userID) {
        if (_clientServiceBound) {
            Log.d(TAG, "Attempting to drop user");
            _clientService.DropUser(userID);
        } else {
            Log.d(TAG, "Unable to drop user " + userID);
        }
    }

    public void closeSession() {
        closeSession(true);
    }

    public void closeSession(boolean forget) {
        // Returns silently unless the service is bound and has a hub state with a current user.
        if (!_clientServiceBound || _clientService.getHubState() == null || _clientService.getHubState().getCurrentUser() == null) {
            return;
        }

        // The background log is sent before Disconnect, and the meeting id is erased only when
        // forget is true; closeSession() passes true.
        _clientService.sendBackgroundLog();
        _clientService.getHubState().clearUsers();
        _clientService.Disconnect();

        if (forget) {
            _clientService.eraseMeetingId();
        }

        reinitializeFlow();
    }

    void GoToAllUsers() {
        try {
            Intent i = new Intent(this, ActiveSessionActivity.class);
            // The "allUsers" extra is sent as false.
            i.putExtra("allUsers", false);
            startActivity(i);
            finish();
        } catch (Exception e) {
            Log.i("Starting", e.toString());
        }
    }

    boolean IsConnected() {
        ConnectivityManager con = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo netInfo = con.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    boolean canAccessGoogle() {
        if (!IsConnected()) {
            return false;
        }

        URL url;
        HttpsURLConnection urlc = null;
        try {
            // Internet access is judged by a 204 reply with an empty body; the 1500 ms limit
            // covers only connecting.
            url = new URL("https://clients3.google.com/generate_204");
            urlc = (HttpsURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();

            // Any other status or a non-empty body falls through to the false at the end.
            if (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0) {
                Log.d("Network Checker", "Successfully connected to internet");
                return true;
            }
        } catch (IOException e) {
            Log.e("Network Checker", "Error checking internet connection: " + e +
                    ". The local network is functional, but Google is not responding.");
            return false;
        } finally {
            // Runs on every return path, so the connection is always closed.
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        return false;
    }

    private boolean isSettingsRunning() {
        // Mode 0 is MODE_PRIVATE, and settings_active defaults to false when it was never written.
        SharedPreferences currentPreferences = getSharedPreferences("SETTINGS", 0);
        return currentPreferences.getBoolean("settings_active", false);
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_S:
                // Ctrl+S opens settings unless they are flagged as running, in edit-name mode only
                // when the service has a hub state; the key is consumed either way.
                if (e.isCtrlPressed() && !isSettingsRunning()) {
                    GoToSettings(_clientService != null && _clientService.getHubState() != null);

                }
                break;
            default:
                return super.onKeyUp(keycode, e);
        }

        return true;
    }
}

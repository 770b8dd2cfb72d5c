/*
 * Base for the app's activities. It passes link data from the launching intent to the shared
 * application object and tracks whether the app is in the background, using static flags that
 * every activity instance shares. It shows errors as a toast, or as a system notification when the
 * app is backgrounded and no client service is bound. onStop marks the app backgrounded only if no
 * window held focus, and onStart clears that mark and rebinds. Subclasses supply the service
 * connection and the binding step.
 */
package com.intel.unite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.intel.unite.Libs.ErrorHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.Libs.Utils.LongerToast;
import com.intel.unite.unite4.LaunchActivity;
import com.intel.unite.unite4.Utils.KPIs.KPIsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseActivity extends FragmentActivity implements ErrorHelper {
    /**
     * Read by presentError and onDestroy; onDestroy unbinds through getServiceConnection only
     * while this is true, then clears it.
     */
    public boolean _clientServiceBound = false;
    /**
     * Static, so one activity's lifecycle changes what every other instance sees.
     */
    protected static boolean AppWentToBg = false;
    private static boolean WindowFocused = false;
    /**
     * Set by onBackPressed so the focus loss right after a back press is not taken as leaving the
     * app.
     */
    private static boolean BackPressed = false;
    public static boolean MenuOpened = false;
    protected static String TAG;
    /**
     * A fixed id, so each new background error notification replaces the previous one rather than
     * adding another.
     */
    private final static int NOTIFICATION_ID = 2345;

    public KPIsManager _kpIsManager = new KPIsManager();
    protected UniteApplication app;
    /**
     * Limits presentError to one delayed retry; cleared at the end of each presentation.
     */
    protected boolean hasDelayedPresentError = false;
    /**
     * Kept for replayError when a disconnect-type error arrives while backgrounded and unbound.
     */
    protected UniteError lastDisconnectError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Link data from the intent's URI is parsed and stored on the shared application object
        // before the superclass onCreate runs.
        app = UniteApplication.getInstance(getApplicationContext());
        Uri data = getIntent().getData();
        if (data != null) {
            ArrayMap<String, String> urlData = parseUriData(data);
            app.setUrlData(urlData);
        }
        super.onCreate(savedInstanceState);
        // TAG is static, so it holds the name of the activity created most recently, and every
        // instance logs under that name.
        TAG = this.getLocalClassName();
        bindClientService();
    }

    @Override
    public void presentError(final UniteError error) {
        // While backgrounded, the first call posts itself to run again after 2000 ms on the main
        // looper and returns. The retry sees the flag set and falls through, so an error is
        // delayed at most once.
        if (AppWentToBg & !hasDelayedPresentError) {
            hasDelayedPresentError = true;
            Runnable errorRunnable = () -> presentError(error);
            Handler delErrorHandler = new Handler(this.getMainLooper());
            delErrorHandler.postDelayed(errorRunnable, 2000);
            return;// Retry once after a short delay before presenting the error
        }
        Log.e(TAG, "presentError" + error.toString());
        // Incorrect PIN gets a fixed text. Otherwise the error message is tried as a string
        // resource name and shown as-is if none resolves or the resource is empty. With no
        // message, the generic unknown-error text stays.
        String msg = this.getString(R.string.unknown_error_v3);
        if( UniteError.UE_INCORRECT_PIN == error.getErrorCode() ) {
            msg = this.getString(R.string.lookupin_pin_incorrect_v4);
        } else {
            String errorMessage = error.getErrorMessage();
            if (errorMessage != null) {
               msg = lookupString(errorMessage);
               if( null== msg || msg.length() <= 0) {
                 msg = errorMessage;
               }
            }
        }

        int errorCode = error.getErrorCode();

        // Disconnect-type errors seen while backgrounded and unbound are stored for replayError;
        // the notification below is still shown.
        if( (errorCode == UniteError.UE_SERVER_NOT_RESPONDING || errorCode == UniteError.UE_DROPPED_USER || errorCode == UniteError.UE_DROPPED_MEETING ||  errorCode == UniteError.UE_RESET_HUB ||
           errorCode == UniteError.UE_DROP ||  errorCode == UniteError.UE_DISCONNECTED) && AppWentToBg
          && !_clientServiceBound) {
          lastDisconnectError = error;
          Log.e(TAG, "AppWentToBg is true for some reason");
        }

        if (AppWentToBg & !_clientServiceBound) {
            // Tapping the notification opens LaunchActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, LaunchActivity.class), 0);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name_v4))
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(contentIntent);
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            int duration;
            // Same 50-character threshold as showMessage: a 60-character message gets LENGTH_LONG.
            if (msg.length() <= 50) {
                duration = Toast.LENGTH_SHORT;
            } else {
                duration = Toast.LENGTH_LONG;
            }
            LongerToast.makeText(this, msg, duration).show();
        }

        // Reset so a later error can be delayed again.
        hasDelayedPresentError = false;
    }

    protected void replayError(){
      // Presents and then clears the stored error, so each stored error is replayed at most once.
      if(null!=lastDisconnectError){
        presentError(lastDisconnectError);
        lastDisconnectError = null;
      }
    }

    protected String lookupString(String key) {
        String thePackageName = this.getPackageName();
        // getIdentifier returns 0 when no string resource has this name, and the method then
        // returns null.
        int resource = getResources().getIdentifier(key, "string", thePackageName);
        if (resource > 0) {
            return this.getString(resource);
        } else {
            return null;
        }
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
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop debug");
        // Runs after super.onStop; it marks the app backgrounded only when no window had focus.
        applicationDidEnterBackground();
    }

    public void activityResumed() {
        // Resets the shared flags to foreground and focused.
        AppWentToBg = false;
        WindowFocused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_clientServiceBound) {
            unbindService(getServiceConnection());
            _clientServiceBound = false;
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart AppWentToBg " + AppWentToBg);
        // Clears the background flag and rebinds through the subclass before super.onStart.
        applicationWillEnterForeground();
        super.onStart();
    }

    private void applicationWillEnterForeground() {
        if (AppWentToBg) {
            AppWentToBg = false;
        }
        bindClientService();
    }

    private void applicationDidEnterBackground() {
        if (!WindowFocused) {
            AppWentToBg = true;
        }
    }

    @Override
    public void onBackPressed() {
        BackPressed = true;
        Log.d(TAG, "onBackPressed " + BackPressed + this.getLocalClassName());
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        WindowFocused = hasFocus;
        // After a back press, the next focus loss is recorded as still focused. An onStop that
        // follows therefore does not mark the app backgrounded.
        if (BackPressed && !hasFocus) {
            BackPressed = false;
            WindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button acts as back; true is returned for every item, so no item reaches the
        // superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /* Show a toast message */
    protected void showMessage(int resID) {
        showMessage(this.getString(resID));
    }

    /* Show a toast message, long if the text exceeds 50 characters */
    protected void showMessage(String message) {
        int duration;
        if (message.length() <= 50) {
            duration = Toast.LENGTH_SHORT;
        } else {
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    protected ArrayMap<String, String> parseUriData(Uri data) {
        List<String> splitPath = data.getPathSegments();
        Map<String, String> queryParams = new HashMap<>();
        Set<String> keyset = data.getQueryParameterNames();
        for (String key : keyset) {
            queryParams.put(key.toLowerCase(), data.getQueryParameter(key));
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("scheme", data.getScheme());
        // A URI with no path segments yields only the scheme.
        if (splitPath.size() == 0) {
            return params;
        }

        String authType = splitPath.get(0);
        switch (authType.toLowerCase()) {
            case "connect":
                if (queryParams.get("meetingid") != null) {
                    params.put("meetingId", queryParams.get("meetingid"));
                }
                if (queryParams.get("pin") != null) {
                    params.put("pin", queryParams.get("pin"));
                }
                if (queryParams.get("orgid") != null) {
                    params.put("orgId", queryParams.get("orgid"));
                }
                break;
            case "register":
                // Register needs both serverurl and orgid; orgName is stored even when absent, as
                // a null value.
                if (queryParams.get("serverurl") != null && queryParams.get("orgid")  != null ) {
                    params.put("action", "register");
                    params.put("url", queryParams.get("serverurl"));
                    params.put("orgId", queryParams.get("orgid"));
                    params.put("orgName", queryParams.get("orgname"));
                }
                break;
            case "pair":
                if (queryParams.get("otp") != null) {
                    params.put("action", "pair");
                    params.put("otp", queryParams.get("otp"));
                    if (queryParams.get("email") != null) {
                        params.put("email", queryParams.get("email"));
                    }
                    if (queryParams.get("machinename") != null) {
                        params.put("machineName", queryParams.get("machinename"));
                    }
                    // Server details are copied only when all three are present; orgId alone is
                    // copied just below whenever given.
                    if (queryParams.get("serverurl") != null 
                     && queryParams.get("orgid") != null 
                     && queryParams.get("orgname") != null ) {
                        params.put("url", queryParams.get("serverurl"));
                        params.put("orgId", queryParams.get("orgid"));
                        params.put("orgName", queryParams.get("orgname"));
                    }
                    if (queryParams.get("orgid") != null) {
                        params.put("orgId", queryParams.get("orgid"));
                    }
                }
                break;
            case "disconnect":
                params.put("disconnect", "yes");
                break;
            case "setmoderationtoken":
                if (queryParams.get("token") != null) {
                    params.put("moderatorToken", queryParams.get("token"));
                    // orgId is stored even when absent, giving a null value.
                    params.put("orgId", queryParams.get("orgid"));
                }
                break;
        }

        return params;
    }

    protected abstract void onClientServiceBound();

    protected abstract ServiceConnection getServiceConnection();

    protected abstract void bindClientService();
}

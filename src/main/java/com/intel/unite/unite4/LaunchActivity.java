/*
 * Entry screen of the app: it checks the launch intent, logs deep-link parameters, creates
 * notification channels, and waits for the client service to bind before choosing where to go.
 * Once bound, a launch from the menu may start local annotation and then finishes. A session with
 * a client UUID jumps to the users screen. Any other launch polls the service's ranger client on a
 * background thread, then opens the splash screen and finishes. Disconnect errors also disconnect
 * the service.
 */
package com.intel.unite.unite4;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.intel.unite.Libs.AppMonitorService;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite4.Utils.KPIs.KPIName;
import com.intel.unite.unite4.Utils.Log;

import java.util.List;

public class LaunchActivity extends BaseV4Activity implements ConnectUIHelper {
    private static final String TAG = "LaunchActivity";

    /**
     * Set from the LaunchFromMenu extra in onCreate and read once the service binds.
     */
    private boolean shouldFinishEarly = false;

    /**
     * The action is kept for onClientServiceBound, which starts local annotation only for the
     * LOCAL_ANNOTATION action.
     */
    private String action = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _kpIsManager.KpiSTART(KPIName.ApplicationLaunch.toString());

        Bundle bundle = getIntent().getExtras();

        if(bundle != null){
            // Reading the extras unpacks the bundle, so a malformed extra throws here; a
            // versionOnly value other than "4" finishes the activity, while "4" or no value lets
            // the launch go on.
            try {
                if (!bundle.containsKey(null) && bundle.getString("versionOnly") != null &&
                        !bundle.getString("versionOnly").equals("4")){
                    this.finish();
                    return;
                }
            }
            catch (Exception e){
                Log.e(TAG, "Custom serializable attack detected; - " + e.getMessage());
                // On such a failure onCreate stops before the layout is set, and the activity is
                // not finished.
                return;
            }
        }


        action = this.getIntent().getAction();

        setContentView(R.layout.activity_launch_layout);

        Window win = getWindow();
        View decorView = win.getDecorView();

        // Hides the status and navigation bars; a swipe shows them briefly before they hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Intent intent = getIntent();
        if (intent != null) {
            boolean launchFromMenu = intent.getBooleanExtra("LaunchFromMenu", false);

            if (launchFromMenu) {
                shouldFinishEarly = true;
            }

            if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {

                Uri data = intent.getData();

                // Sanitized to prevent log injection
                Log.i(TAG, "URI: " + sanitizeString(data.toString()));

                // Only host localhost is inspected: meetingId is checked first, then a pin of
                // exactly six characters, then a last path segment of disconnect. Each branch only
                // logs, so pin=12345 logs nothing.
                if ("localhost".equalsIgnoreCase(data.getHost())) {
                    String meetingID = data.getQueryParameter("meetingId");
                    String pin = data.getQueryParameter("pin");
                    List<String> pathParameters = data.getPathSegments();
                    // A URI with no path segments gives an empty last segment rather than an
                    // exception.
                    String lastPath = !pathParameters.isEmpty() ? pathParameters.get(pathParameters.size() - 1) : "";

                    if (meetingID != null && meetingID.length() > 0) {
                        //Deep link join with meeting ID
                        Log.d(TAG, "MeetingId: " + sanitizeString(meetingID));
                    } else if (pin != null && pin.length() == 6) {
                        //Deep link for join with pin
                        Log.d(TAG, "Pin: " + sanitizeString(pin));

                    } else if (lastPath.length() > 0 && lastPath.equalsIgnoreCase("disconnect")) {
                        Log.i(TAG, "Disconnect - disconnected!");
                    }
                }
            }
        }

        //Create notification channels for Android 8.0 and up.
        try {
            // Channels exist only from API 26; the ongoing channel gets minimal importance and the
            // temporary one high importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mainChannel = new NotificationChannel(
                    "ongoing_channel",
                    "Main",
                    NotificationManager.IMPORTANCE_MIN);
                mainChannel.setDescription(this.getString(R.string.app_name_v4));

                NotificationManager mainNotificationManager = this.getSystemService(NotificationManager.class);
                mainNotificationManager.createNotificationChannel(mainChannel);

                NotificationChannel temporaryChannel = new NotificationChannel(
                    "temporary_channel",
                    "Temporary",
                    NotificationManager.IMPORTANCE_HIGH);

                mainNotificationManager.createNotificationChannel(temporaryChannel);
            }
        } catch ( Exception e) {
            Log.e(TAG, "Exception creating notification channel: " + e);
        }
    }

    @Override
    public void presentError(UniteError error) {
        super.presentError(error);
        // Runs after the base class has shown or deferred the error.
        if (error.disconnectError() && (_clientService != null)) {
            _clientService.Disconnect();
        }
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
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onClientServiceBound() {
        _clientService.setHelper(app);

        // Marks the service as not shutting down before any flow below uses it.
        _clientService.setShuttingDown(false);

        if (shouldFinishEarly) {

            if (action != null && action.equals("com.intel.unite.intent.action.LOCAL_ANNOTATION")) {
                _clientService.startLocalAnnotation();
            }

            finish();
        } else {
            // If AppMonitorService has not started, it is started and the service is disconnected
            // before the normal flow; if it has started and a client UUID exists, the user goes
            // straight to the users screen and the version task is skipped.
            if (!AppMonitorService.didServiceStart()) {
                startService(new Intent(getBaseContext(), AppMonitorService.class));
                _clientService.Disconnect();
            } else if (_clientService.currentClientUUID() != null) {
                GoToAllUsers();
                return;
            }

            _clientService.setConnectUIHelper(this);
            //We may need to wait for a few moments for the ranger client
            Log.d(TAG, "Starting async get version...");
            AsyncGetVersion discovery = new AsyncGetVersion();
            // The thread pool executor runs the task at once instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            discovery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private static String sanitizeString(String msg)
    {
        // Replaces newline, carriage return and tab with underscores so that a logged value stays
        // on one line.
        return msg.replace('\n', '_').replace('\r', '_').replace('\t', '_');
    }

    private class AsyncGetVersion extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                int setup_count = 0;
                // Polls at most five times, 500 ms apart, so the wait for a ranger lasts about 2.5
                // seconds at most.
                while (setup_count < 5 && (_clientService.getRangerClient() == null || _clientService.getRangerClient().getUsedRanger() == null)) {
                    setup_count++;
                    try {
                        Thread.sleep(500);
                    } catch(Exception e)
                    {
                        Log.d(TAG, "in sleep exception");
                    }
                }
                if (_clientService.getRangerClient() == null || _clientService.getRangerClient().getUsedRanger() == null)
                {
                    Log.e(TAG, "Ranger did not get started...moving on to splash screen.");
                }

                // The splash screen opens, with or without a ranger; this activity finishes.
                Intent splashscreenIntent = new Intent(LaunchActivity.this, SplashScreenActivity.class);
                startActivity(splashscreenIntent);

                LaunchActivity.this.finish();
            } catch (Exception e) {
                Log.e(TAG, "Activity failed to launch");
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, only to log.
            Log.i("Discovery","Complete");
        }
    }


    // Required by the ConnectUIHelper interface
    @Override
    public void connectedToServer() {

    }
    /**
     * These ConnectUIHelper callbacks do nothing here, so connection events routed to this
     * activity through setConnectUIHelper have no visible effect.
     */
    @Override
    public void connectingToServer(String hub) {

    }
    @Override
    public void errorConnectingToServer(UniteError error) {

    }
    @Override
    public void UpdatedImage(Bitmap image) {

    }
    @Override
    public void StopRemoteView() {
    }
    @Override
    public void waitingForMeetingToStart() {
    }
    @Override
    public void StopPresenting() {
    }
}

/*
 * Repeatedly checks the network for a valid ranger server and opens the splash screen as soon as
 * one is found. Once the client service is bound, a main-thread handler posts a short-delay task
 * that runs a discovery check on the thread pool. A failed check posts the next round after six
 * seconds. The stopped and foundRangers flags gate each round: onStop clears pending posts, and
 * onStart restarts the cycle if the service is bound. Network-change events are subscribed and
 * unsubscribed across the lifecycle but only logged.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Utils.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NoRangerFoundActivity extends BaseV4Activity implements OnNetworkChange.ListenerOnNetworkChange
{
    private static final String TAG = "NoRangerFoundActivity";

    //Delay time variables
    private static int delayMilli = 100;
    /**
     * Pause between rounds after an unsuccessful check: 6000 ms. With the 100 ms first delay and
     * up to 10 s spent waiting on the server future, one round can take about 16.1 s.
     */
    private static int reoccurTime = 1000 * 6;

    /**
     * Static, so checks from every instance of this activity are serialised and overlapping tasks
     * never wait on the server future at the same time.
     */
    private static final Object discoveryLock = new Object();

    private UserConfig _uc;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because doInBackground writes it on a worker thread while scheduleAutoDiscovery
     * reads it on the main thread.
     */
    private volatile boolean foundRangers = false;
    /**
     * Set in onStop and cleared in onStart. While it is true, scheduleAutoDiscovery posts nothing,
     * which ends the retry chain.
     */
    private boolean stopped = false;

    private ImageButton configButton;

    public NoRangerFoundActivity(){
    }

    @Override
    public void onClientServiceBound() {
        Log.d(TAG, "Starting the no ranger found activity");
        // The first discovery round starts only here or in onStart after binding, because
        // scheduleAutoDiscovery calls into the client service.
        _clientService.setHelper(app);

        final int imageColor = ContextCompat.getColor(this, R.color.IntelWhite);
        configButton = findViewById(R.id.config_button);
        configButton.setColorFilter(imageColor);

        configButton.setOnClickListener(view -> GoToSettings(false));

        scheduleAutoDiscovery();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_v4_no_ranger_found);
        _uc = new UserConfig(this);
        foundRangers = false;

        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
    }

    @Override
    public void onStart() {
        EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);

        super.onStart();
        stopped = false;
        // Stopping cleared any pending round, so returning to the foreground restarts the cycle.
        // Before binding, onClientServiceBound starts it instead.
        if (_clientService != null) scheduleAutoDiscovery();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;

        if (timerHandler != null)
        {
            // Drops both a pending check and a pending retry, so no round begins while the
            // activity is stopped.
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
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
    }

    @Override
    public void OnNetworkChange(final OnNetworkChangeEventArgs cmd)
    {
        Log.d(TAG, "In network change");
    }

    private class AsyncVersionTest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // When IsConnected is false the check is skipped and foundRangers keeps its value, so
            // the retry below is still posted.
            if (IsConnected()) {
                Log.d(TAG, "Testing network for ranger connection");
                synchronized (discoveryLock) {
                    try {
                        // Blocks this worker for at most 10 seconds while waiting for server
                        // discovery. The returned value is not used; only foundValidRanger is
                        // consulted afterwards.
                        _clientService.getRangerClient().getServersFuture().get(10, TimeUnit.SECONDS);

                        if (_clientService.getRangerClient().foundValidRanger()) {
                            foundRangers = true;
                            Log.d(TAG, "server found");
                            
                            Intent intent = new Intent(_uc.getContext(), SplashScreenActivity.class);
                            startActivity(intent);

                            finish();
                        } else {
                            foundRangers = false;
                            Log.d(TAG, "no server found");
                        }
                    }
                    catch (TimeoutException tex)
                    {
                        // On timeout the pending discovery is cancelled and the round counts as
                        // unsuccessful, which leads to the retry below.
                        _clientService.getRangerClient().getServersFuture().cancel(true);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception getting server versions: "+e.toString());
                    }
                }
            }

            // The retry is posted from this worker thread to the main-thread handler.
            // scheduleAutoDiscovery therefore runs on the main thread and checks stopped again
            // before queuing the next round.
            if (!foundRangers) {
                // Retry the discovery after reoccurTime milliseconds
                timerHandler.postDelayed(NoRangerFoundActivity.this::scheduleAutoDiscovery, reoccurTime);
            }

            return null;
        }
    }

    private void scheduleAutoDiscovery() {
        if (!foundRangers && !stopped)
        {
            // Resets the ranger client's version checker before each round, then removes pending
            // posts so only one round is queued at a time.
            _clientService.getRangerClient().resetServerVersionChecker();

            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.postDelayed(checkAutodiscovery, delayMilli);
        }
    }

    /**
     * Runs on the main thread through the handler and starts the check on AsyncTask's thread pool
     * rather than the default serial executor.
     */
    private final Runnable checkAutodiscovery = () -> {
        AsyncVersionTest tmp  = new AsyncVersionTest();
        tmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    };


}

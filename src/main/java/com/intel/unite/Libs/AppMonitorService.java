/*
 * Background service that marks itself as started and, when the app's task is removed, disconnects
 * the shared application instance and stops itself. didServiceStart reads a static flag that
 * onStartCommand sets and onTaskRemoved clears.
 */
package com.intel.unite.Libs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.intel.unite.UniteApplication;

public class AppMonitorService extends Service {
    private static final String TAG = "AppMonitorService";

    private static boolean _didStart = false;

    public static boolean didServiceStart() {
        return _didStart;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service Started");
        _didStart = true;
        // The system does not restart the service after killing it, and the static flag resets
        // with the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "END");
        UniteApplication.getInstance(getBaseContext()).disconnect();
        stopSelf();
        _didStart = false;
    }
}

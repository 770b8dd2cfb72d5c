/*
 * Runs a sticky foreground service that keeps the floating share icon on screen and connects it to
 * ClientV3Service. onStartCommand asks to bind the client service and creates a SharingHeadLayer
 * at once, possibly with no service yet. When the binding connects, the layer is destroyed and
 * rebuilt with the service so that taps can reach screen capture. onDestroy removes the layer,
 * unbinds and leaves the foreground state.
 */
package com.intel.unite.unite3.Libs.ScreenSharingHead;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.intel.unite.R;
import com.intel.unite.unite3.LaunchActivity;
import com.intel.unite.unite3.Libs.ClientV3Service;

public class SharingHeadService extends Service {
    private static final String TAG = "SharingHeadService";
    private static final int FOREGROUND_ID = 999;

    private SharingHeadLayer mHeadLayer;
    private ClientV3Service _clientService;
    /**
     * True as soon as bindService accepts the request, before onServiceConnected runs, so a later
     * start command does not bind again. onDestroy reads it to decide whether to unbind.
     */
    private boolean _clientServiceBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to LocalBinder works only when the client service is bound in the same
            // process.
            ClientV3Service.LocalBinder binder = (ClientV3Service.LocalBinder) service;
            _clientService = binder.getService();
            _clientServiceBound = true;
            // The layer was made before the binding completed; it is made again with the service
            destroyHeadLayer();
            initHeadLayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnection leaves _clientService and the current layer as they are.
            Log.d(TAG, "Client Service Disconnected");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logServiceStarted();

        if (!_clientServiceBound){
            Intent ClientServiceIntent = new Intent(this, ClientV3Service.class);
            // BIND_AUTO_CREATE creates ClientV3Service if it is not running. A false result leaves
            // the flag false, so the next start command tries again.
            _clientServiceBound = bindService(ClientServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        initHeadLayer();
        // The notification keeps the service in the foreground, and tapping it opens
        // LaunchActivity.
        startForeground(FOREGROUND_ID, createNotification(createPendingIntent()));
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means other components cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy(){
        destroyHeadLayer();
        if (_clientServiceBound){
            unbindService(mConnection);
            _clientServiceBound = false;
        }
        stopForeground(true);
        logServiceEnded();
    }

    private void initHeadLayer(){
        try {
            // Building the layer adds the overlay window, which can throw. If it does, the failure
            // is logged and mHeadLayer keeps its previous value.
            mHeadLayer = new SharingHeadLayer(this, _clientService);
        } catch (Exception ex) {
            Log.i("sharingheadlayer:", ex.toString());
        }
    }

    private void destroyHeadLayer(){
        if (mHeadLayer != null){
            mHeadLayer.destroy();
            mHeadLayer = null;
        }
    }

    private PendingIntent createPendingIntent(){
        return PendingIntent.getActivity(this, 0,
                new Intent(this,  LaunchActivity.class), 0);
    }

    private Notification createNotification(PendingIntent pendingIntent){
        return new Notification.Builder(this)
                .setContentTitle("Head service")
                .setContentText("Tap to configure.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void logServiceStarted(){
        Toast.makeText(this, "Service started", Toast.LENGTH_SHORT).show();
    }

    private void logServiceEnded(){
        Toast.makeText(this, "Service ended", Toast.LENGTH_SHORT).show();
    }

}

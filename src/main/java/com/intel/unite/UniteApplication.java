/*
 * A single process-wide instance binds to a client service: version 4 at construction, or version
 * 3 through Bind3Service. When a binding connects, it registers itself as the service's helper,
 * starts the launch activity through the service, and then calls Disconnect on it. Each Bind
 * method unbinds the other connection before binding its own, and disconnect uses the recorded
 * version to choose which connection to unbind. It also holds the link data that activities parse
 * from their launch URI.
 */
package com.intel.unite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import com.intel.unite.Libs.ClientServiceHelper;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.unite3.Libs.ClientV3Service;
import com.intel.unite.unite4.Libs.ClientV4Service;

public class UniteApplication implements ClientServiceHelper {
    /**
     * Created lazily by the first getInstance; later calls ignore their context argument.
     */
    private static UniteApplication _instance = null;
    private final Context _context;
    private ClientV4Service _clientService;
    private boolean _clientServiceBound;
    private static final String TAG = "UniteApplication";
    /**
     * Null until a connection succeeds, then 4 or 3 according to the connection that connected
     * last.
     */
    private Integer _boundVersion;
    private ClientV3Service _clientService3;
    private ArrayMap<String, String> urlData;

    private UniteApplication(Context context) {
        _context = context;
        Intent intent = new Intent(context, ClientV4Service.class);
        // Binding starts in the constructor, so the first getInstance call begins the version 4
        // connect flow.
        _context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static UniteApplication getInstance(Context context) {
        if (_instance == null) {
            _instance = new UniteApplication(context);
        }
        return _instance;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ClientV4Service.LocalBinder localBinder = (ClientV4Service.LocalBinder) binder;
            _clientService = localBinder.getService();
            _clientServiceBound = true;
            // Order matters: the helper is set and the launch activity started before Disconnect
            // is called on the service.
            RouteApp();
            _clientService.Disconnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            _clientServiceBound = false;
        }
    };

    /**
     * Builds a new UserConfig on every call.
     */
    public UserConfig getUserConfig() {
        return new UserConfig(_context);
    }

    public void setUrlData(ArrayMap<String, String> urlData) {
        this.urlData = urlData;
    }


    /**
     * Set this as the service helper and run the launch activity
     */
    private void RouteApp() {
        Log.d(TAG, "onServiceConnected set helper to this, which initialized a new ranger service");

        // Exceptions from setHelper or runLaunchActivity are only logged, so onServiceConnected
        // still goes on to Disconnect.
        try {
            _boundVersion = 4;
            Log.d(TAG, "Setting database");
            _clientService.setHelper(this);
            _clientService.runLaunchActivity();
        } catch (Exception ex) {
            Log.e(TAG, "Service connection error");
            Log.e(TAG, ex.toString());
        }
    }

    public void Bind4Service() {
        Log.d(TAG, "Binding version 4 service");
        _context.unbindService(m3Connection);
        _context.bindService(new Intent(_context, ClientV4Service.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void Bind3Service() {
        _context.unbindService(mConnection);
        _context.bindService(new Intent(_context, ClientV3Service.class), m3Connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnect the client services
     */
    public void disconnect() {
        // Acts only while a connection is bound. It marks the version 4 service as shutting down,
        // disconnects it, and unbinds the connection matching _boundVersion, then disconnects the
        // version 3 service if one was obtained. Any exception is logged and swallowed.
        if (_clientServiceBound) {
            _clientService.setShuttingDown(true);
            try {
                if (_clientService != null) {
                    _clientService.Disconnect();
                    _context.unbindService(Integer.valueOf(3).equals(_boundVersion) ? m3Connection : mConnection);
                }
                if (_clientService3 != null) {
                    _clientService3.Disconnect();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error stopping client services: " + ex.toString());
            }
        }
    }

    /**
     * Mirrors mConnection for the version 3 service, recording version 3 and calling the service's
     * own helper, launch and Disconnect steps in the same order.
     */
    private final ServiceConnection m3Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ClientV3Service.LocalBinder localBinder = (ClientV3Service.LocalBinder) binder;
            _clientService3 = localBinder.getService();
            _boundVersion = 3;
            _clientServiceBound = true;
            _clientService3.setHelper(UniteApplication.this);
            _clientService3.runLaunchActivity();
            _clientService3.Disconnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            _clientServiceBound = false;
        }
    };
}

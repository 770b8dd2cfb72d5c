/*
 * Holds one TLS socket session with a hub as an Android started and bound service. It first works
 * out where to connect, from start extras, a deep-link URI, or a PIN or meeting lookup through
 * `_rangerClient`. It then opens the socket, authenticates and loops reading framed commands on a
 * worker thread. Each frame updates state that activities read through `LocalBinder`:
 * `authResponse`, `serverConfig`, `connectedUsers` and `currentUserDetails`. Outgoing commands
 * (moderation requests, viewer start/stop, screen frames, NOP keepalives and echoes) all write to
 * the shared output stream, and the public senders move themselves off the main thread first. A
 * join runs in this order: auth request, auth response, config request, then config response,
 * which starts the foreground notification and keepalives. UI callbacks go through helper
 * interfaces and are mostly posted to the main looper.
 */
package com.intel.unite.unite3.Libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.ClientServiceHelper;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.Definitions.AuthTokenType;
import com.intel.unite.Libs.ErrorHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.Libs.Utils.CryptoHelper;
import com.intel.unite.Libs.Utils.SSLConnection;
import com.intel.unite.R;
import com.intel.unite.unite3.ActiveSessionActivity;
import com.intel.unite.unite3.BaseV3Activity;
import com.intel.unite.unite3.EnterpriseServer.RangerClient;
import com.intel.unite.unite3.Events.OnConfigReceivedEventArgs;
import com.intel.unite.unite3.Events.OnConnectedUserEventArgs;
import com.intel.unite.unite3.LaunchActivity;
import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Definitions.KeyValuePair;
import com.intel.unite.unite3.Libs.Definitions.LockMeetingsDefinitions;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.Definitions.RangerSuccessMessageResponse;
import com.intel.unite.unite3.Libs.Definitions.ViewerRequestType;
import com.intel.unite.unite3.Libs.Protocol.CFCAuthRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCAuthResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCConfigRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCConnectedUsers;
import com.intel.unite.unite3.Libs.Protocol.CFCDisconnect;
import com.intel.unite.unite3.Libs.Protocol.CFCDisconnectUserRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCDropMessage;
import com.intel.unite.unite3.Libs.Protocol.CFCEchoIndexCommand;
import com.intel.unite.unite3.Libs.Protocol.CFCLockStatusChange;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteMeToModeratorRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteMeToModeratorResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteUserToRoleRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteUserToRoleResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCRXConfiguration;
import com.intel.unite.unite3.Libs.Protocol.CFCReconnectRequest;
import com.intel.unite.unite3.Libs.Protocol.CFCSetUserAnnotations;
import com.intel.unite.unite3.Libs.Protocol.CFCViewerRequestImage;
import com.intel.unite.unite3.Libs.Protocol.CFCViewerRequestImageResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCViewerRequestStop;
import com.intel.unite.unite3.Libs.Protocol.CFCViewerStart;
import com.intel.unite.unite3.Libs.Protocol.CFCViewerStop;
import com.intel.unite.unite3.Libs.Protocol.Role;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;
import com.intel.unite.unite3.Libs.Screen.DeltaBlock;
import com.intel.unite.unite3.Libs.ScreenCapture.ScreenCapture;
import com.intel.unite.unite3.Libs.Utils.Network;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommandSender;
import com.intel.unite.unite3.commands.CFCCommands;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ClientV3Service extends Service {

    static final private String TAG = "ClientV3Service";
    /**
     * Fixed id used by both startForeground paths (runLaunchActivity and the config response), so
     * repeated calls update one ongoing notification rather than adding another.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1324;
    /**
     * Returned from every onBind; activities call getService on it to reach this instance directly
     * in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private boolean bound;
    /**
     * Session flag: the receive loops in ConnectEx and ReconnectEx run while it is true,
     * DelayedNOP reposts only while it is true, and isConnected reports it. It is set before the
     * socket opens and cleared by Disconnect, by drop or reset commands and by a null input
     * stream.
     */
    private boolean mRun = false;
    /**
     * Streams of the current hub socket, set by openHubSession and used by every sender and by the
     * receive loop; output stays null until a session opens, which Disconnect checks before
     * writing.
     */
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * Connection inputs filled by readIntent, connectWithURL, connectWithPin or the lookup tasks
     * and consumed by AsyncConnect; ConnectEx blanks _pin and _meetingId once it has copied them
     * into the auth request.
     */
    private String _pin;
    private String _meetingId;
    private List<KeyValuePair> _connectParams;
    private OnMessageReceived mMessageListener = null;
    /**
     * Latest user list from CFC_CONNECTED_USERS; it is replaced only when a new list differs by
     * equals, which also decides whether role checks and events run.
     */
    public CFCConnectedUsers connectedUsers = new CFCConnectedUsers();
    public CFCRXConfiguration serverConfig = new CFCRXConfiguration();
    /**
     * Hub answer to the auth request, giving this client's uniqueId and ModeratedMode. Disconnect
     * sets it to null, so readers such as getModeratedMode and currentClientUUID check for null.
     */
    private CFCAuthResponse authResponse = new CFCAuthResponse();
    private final CFCCommandSender sender = new CFCCommandSender();
    /**
     * uniqueId string of the user whose screen is being viewed; compared case-insensitively in
     * CFC_VIEWER_REQUEST_STOP and reset to null there and in Disconnect.
     */
    public String currentViewing = null;
    /**
     * Derived in ConnectEx from the PIN and the certificate hash; the request sends an empty token
     * instead for meeting-ID-only joins.
     */
    private String AuthToken = "";
    /**
     * This client's entry from the latest connected-users list, matched by authResponse.uniqueId;
     * its Role drives getFeatures, currentlyAModerator and canRequestModeration.
     */
    private UserDetails currentUserDetails;
    /**
     * ExclusiveMask and _monitormask are copied into each CFCViewerStart; ShareScreen sets
     * ExclusiveMask back to 0 after starting a share at new dimensions.
     */
    public byte ExclusiveMask = 0;
    public byte _monitormask;
    private RangerClient _rangerClient;
    /**
     * Set true after a ViewerStart frame is written and false after ViewerStop.
     */
    public boolean _isSharing = false;
    public boolean shouldReconnect = false;
    Boolean meetingJoinMode = false;
    /**
     * Stops meeting lookups: connectWithMeetingId skips them and AsyncLookupMeeting returns early
     * while it is true. cancelMeeting and ConnectEx set it; Disconnect clears it so a later
     * meeting join can poll again.
     */
    private Boolean userRequestMeetingCancel = false;


    /**
     * Milliseconds between sending a marked echo in getConnectionHealth and receiving it back;
     * e.g. sent with Index 1000 and received at 1080 gives 80.
     */
    private long echoTimeDifference;


    public void cancelMeeting() {
        // Setting the flag ends the polling AsyncLookupMeeting chain at its next step; clearing
        // _meetingId makes hasMeetingId return false.
        userRequestMeetingCancel = true;
        _meetingId = null;
    }

    public long getEchoTimeDifference() {
        return echoTimeDifference;
    }

    public static interface OnMessageReceived {
        public void messageReceived(byte[] message);
    }

    /**
     * Last shared frame size as "width,height"; null makes the next ShareScreen send a fresh
     * ViewerStart. ViewerStop and Disconnect clear it.
     */
    private String lastScreenDimension = null;

    private Date activeSessionLastStopped = null;

    public void activeSessionStopped() {
        activeSessionLastStopped = new Date();
    }

    public ModeratedMode getModeratedMode() {
        // Falls back to Unmanaged before authentication and after Disconnect, when authResponse is
        // null.
        if (authResponse == null || authResponse.ModeratedMode == null)
            return ModeratedMode.Unmanaged;
        Log.d(TAG, "ModeratedMode: " + authResponse.ModeratedMode);
        return authResponse.ModeratedMode;
    }

    public boolean canRequestModeration() {
        ModeratedMode moderatedMode = getModeratedMode();
        // In Strict mode anyone not already a moderator may ask (a token is then needed, see
        // promoteMeToModerator). Otherwise only a Selfpromoted hub allows it, and only while the
        // current role grants no features. E.g. Selfpromoted with an empty feature set gives true;
        // Unmanaged always gives false.
        if (moderatedMode == ModeratedMode.Strict) {
            return !(currentUserDetails.Role != null && currentUserDetails.Role.Name.equalsIgnoreCase("moderator"));

        } else {
            Log.d(TAG, "canRequestModeration - featureSize" + getFeatures().size());
            return getFeatures().size() == 0 && moderatedMode == ModeratedMode.Selfpromoted;

        }

    }

    /**
     * Picks a toast for a role change of this client. With no previous details, the new role alone
     * decides. Otherwise a toast is chosen only when the new role is Moderator, Presenter or
     * Viewer and the old role differed or was null. Names compare case-insensitively, and any
     * other name gives no toast.
     */
    private void checkForPromotion(UserDetails oldDetails, UserDetails newDetails) {
        int alertId = 0;
        if (oldDetails != null) {
            Role oldRole = oldDetails.Role;
            Role newRole = newDetails.Role;
            if (oldRole == null || newRole == null) {
                if (oldRole == null && newRole != null) {
                    if (newRole.Name.equalsIgnoreCase("Moderator")) {
                        alertId = R.string.new_moderator_alert_v3;
                    } else if (newRole.Name.equalsIgnoreCase("Presenter")) {
                        alertId = R.string.new_presenter_alert_v3;
                    } else if (newRole.Name.equalsIgnoreCase("Viewer")) {
                        alertId = R.string.new_viewer_alert_v3;
                    }
                }
            } else {
                if (!oldRole.Name.equalsIgnoreCase("Moderator") && newRole.Name.equalsIgnoreCase("Moderator")) {
                    alertId = R.string.new_moderator_alert_v3;
                } else if (!oldRole.Name.equalsIgnoreCase("Presenter") && newRole.Name.equalsIgnoreCase("Presenter")) {
                    alertId = R.string.new_presenter_alert_v3;
                } else if (!oldRole.Name.equalsIgnoreCase("Viewer") && newRole.Name.equalsIgnoreCase("Viewer")) {
                    alertId = R.string.new_viewer_alert_v3;
                }
            }
        } else {
            Role newRole = newDetails.Role;
            if (newRole == null) {
                alertId = 0;
            } else if (newRole.Name.equalsIgnoreCase("Moderator")) {
                alertId = R.string.new_moderator_alert_v3;
            } else if (newRole.Name.equalsIgnoreCase("Presenter")) {
                alertId = R.string.new_presenter_alert_v3;
            } else if (newRole.Name.equalsIgnoreCase("Viewer")) {
                alertId = R.string.new_viewer_alert_v3;
            }
        }
        // The toast is posted to the main looper two seconds later and reads _lastRoleStringId
        // when it runs, so if a second change lands within that delay, both toasts show the newer
        // text. Texts over 50 characters use the long duration.
        if (alertId > 0) {
            _lastRoleStringId = alertId;
            final Runnable runnable = () -> {
                String text = getString(_lastRoleStringId);
                Toast.makeText(getApplicationContext(), text, text.length() > 50 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();

            };

            new Handler(getMainLooper()).postDelayed(runnable, 2000);
        }
    }

    public Set<Features> getFeatures() {
        // Returns a fresh empty set when there are no details, role or features yet, so callers
        // can call size() without a null check; otherwise it returns the role's own set.
        Set<Features> emptySet = new HashSet<>();
        if (currentUserDetails == null || currentUserDetails.Role == null || currentUserDetails.Role.Features == null)
            return emptySet;
        return currentUserDetails.Role.Features;
    }

    public boolean currentlyAModerator() {
        // Case-insensitive match on the role name; false while no details or role are known.
        return currentUserDetails != null && currentUserDetails.Role != null && currentUserDetails.Role.Name.equalsIgnoreCase("moderator");
    }

    /**
     * Sent once the auth response shows the hub unlocked; the hub's CFC_CONFIG_RESPONSE then
     * starts the foreground notification and keepalives.
     */
    private void RequestConfig() {
        CFCConfigRequest configRequest = new CFCConfigRequest();
        sender.SendCommand(output, configRequest.ToData(), CFCCommands.CFC_CONFIG_REQUEST);
    }

    public void runLaunchActivity() {
        Log.e("ClientV3Service", "Launching version 3 activity");
        try {

            // Only promotes the service to the foreground; any failure is logged and swallowed.
            startForeground();
        } catch (Exception ex) {
            Log.e("ClientV3Service", "Launching V3 activity error: " + ex);
        }
    }

    private ClientServiceHelper _helper;

    public void setHelper(ClientServiceHelper helper) {
        // Needed before any lookup or URL connect: the lookup client is built from the helper's
        // user config, and ConnectEx reads the profile name from it.
        // SSLConnection.allowAnyHostName is also called on every set.
        _helper = helper;
        _rangerClient = new RangerClient(_helper.getUserConfig());
        SSLConnection.allowAnyHostName();
    }

    public void runAutodiscovery() {
        // Runs only when a helper is set and its user config returns true from
        // getServerDiscovery(3); the discovery itself runs off the main thread in AsyncDiscover.
        if (_helper != null && _helper.getUserConfig().getServerDiscovery(3)) {
            Log.d(TAG, "Autodiscovery starting ...");
            new AsyncDiscover().execute();
        }
    }

    /**
     * _connectUIHelper receives connection progress and viewer events, _moderationUIHelper
     * receives moderation replies, and _errorHelper receives user-visible errors; each may be null
     * and is mostly checked before use.
     */
    private ConnectUIHelper _connectUIHelper;
    private ModerationUIHelper _moderationUIHelper;
    private ErrorHelper _errorHelper;

    public void setConnectUIHelper(ConnectUIHelper helper) {
        _connectUIHelper = helper;
    }

    public void setModerationUIHelper(ModerationUIHelper helper) {
        _moderationUIHelper = helper;
    }

    public void setErrorHelper(ErrorHelper errorHelper, ErrorHelper caller) {
        // A null errorHelper asks to unregister and takes effect only when caller is the current
        // helper, so an activity leaving after another has registered does not clear the newer
        // one.
        if (errorHelper == null) {
            if (_errorHelper == caller)
                _errorHelper = null;
        } else {
            _errorHelper = errorHelper;
        }
    }

    private void readIntent(Intent intent) {

        // Reads the start extras; a connection starts only when a non-empty "params" list came
        // with them, otherwise pin and meetingId just wait for a later connect call.
        _pin = intent.getStringExtra("pin");
        _meetingId = intent.getStringExtra("meetingId");
        _connectParams = intent.getParcelableArrayListExtra("params");
        Log.i("info", "pin set:" + (_pin != null));
        Log.i("info", "meetingId:" + _meetingId);
        Log.i("info", "params:" + _connectParams);
        if (_connectParams != null && _connectParams.size() != 0) {
            new AsyncConnect().execute();
        }
    }

    private void startForeground() {
        // Builds the ongoing notification and promotes the service under ONGOING_NOTIFICATION_ID.
        Notification notification = genOngoingNotificationBuilder().build();
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    public void connectWithURL(Uri url) {
        // A localhost URI carries an action for this client: a meetingId wins, then a
        // six-character pin, then a last path segment of "disconnect". E.g. a localhost path
        // ending in /disconnect with no query ends the session, while a five-character pin alone
        // does nothing.
        if ("localhost".equalsIgnoreCase(url.getHost())) {
            String meetingId = url.getQueryParameter("meetingId");
            String PIN = url.getQueryParameter("pin");
            String action = "";
            List<String> segments = url.getPathSegments();
            if (segments.size() > 0)
                action = segments.get(segments.size() - 1);
            if (meetingId != null && meetingId.length() > 0) {
                connectWithMeetingId(meetingId);
            } else if (PIN != null && PIN.length() == 6) {
                connectWithPin(PIN);
            } else if (action.length() > 0 && action.equalsIgnoreCase("disconnect")) {
                Disconnect();
                Log.i(TAG, "getUrlV3 - disconnected!");
            }
        } else {
            // Any other host names the hub itself: its host, port and hubcert query become the
            // IPADDRESS, SERVICEPORT and CERTIFICATEHASH entries ConnectEx reads. Uri.getPort
            // gives -1 when the URI has no port.
            String host = url.getHost();
            int port = url.getPort();
            String hubCert = url.getQueryParameter("hubcert");
            String pin = url.getQueryParameter("pin");
            // The literal text "null" counts as no PIN.
            if (pin != null && pin.equals("null")) {
                pin = null;
            }
            List<KeyValuePair> ConnectParams = new ArrayList<>();
            ConnectParams.add(new KeyValuePair("IPADDRESS", host, false));
            ConnectParams.add(new KeyValuePair("SERVICEPORT", "" + port, false));
            ConnectParams.add(new KeyValuePair("CERTIFICATEHASH", hubCert, false));

            _pin = pin;
            String meetingId = url.getQueryParameter("meetingId");
            if (meetingId != null && meetingId.length() > 0) {
                ConnectParams.add(new KeyValuePair("MEETINGID", meetingId, false));
                _meetingId = meetingId;
            }
            // A rangerUrl query is passed to _rangerClient.setOverrideUrl before any lookup below.
            String rangerOverrideUrl = url.getQueryParameter("rangerUrl");
            if (rangerOverrideUrl != null) {
                _rangerClient.setOverrideUrl(rangerOverrideUrl);
            }
            _connectParams = ConnectParams;
            // A meeting ID without a PIN looks the hub up by meeting first; otherwise the
            // parameters built above go straight to AsyncConnect.
            if (_meetingId != null && _pin == null) {
                connectWithMeetingId(_meetingId);
            } else {
                connectToServer(host);
            }
        }
    }


    private void connectToServer(String ipAddress) {
        // ipAddress only feeds the UI message; the host actually dialled comes from
        // _connectParams.
        _connectUIHelper.connectingToServer(ipAddress);
        // Queued behind any Disconnect asked for before, which would otherwise end this connection.
        AsyncTask.execute(() -> new AsyncConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private void connectWithMeetingId(final String meetingId) {
        _meetingId = meetingId;
        _connectUIHelper.waitingForMeetingToStart();
        // The lookup starts only when the lookup client exists and no cancel is pending;
        // AsyncLookupMeeting then polls until the meeting is found or cancelled.
        if (_rangerClient != null && !userRequestMeetingCancel)
            new AsyncLookupMeeting().execute();
    }


    public void connectWithPin(String pin) {
        _pin = pin;
        // The PIN lookup runs on the thread pool, so it does not wait behind tasks on AsyncTask's
        // serial executor.
        new AsyncLookupPin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isConnected() {
        // Reports the session flag, which is set as soon as a connect attempt begins, before the
        // hub has answered.
        return mRun;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Ends any live session before the service goes; stopForeground(true) also removes the
        // notification.
        if (mRun)
            Disconnect();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Also ends the session when the user removes the app's task from the recents list.
        Log.d(TAG, "onTaskRemoved");
        if (mRun)
            Disconnect();
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        readIntent(intent);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // a dropped session is not restarted from an old intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return mBinder;
    }

    private void ReconnectEx(String reconnectId) {
        // Rebuilds the hub address from _connectParams, so the parameters of an earlier connection
        // must still be set.
        List<String> HostAddr = new ArrayList<>();
        int Port = -1;
        for (int i = 0; i < _connectParams.size(); i++) {
            if (_connectParams.get(i).Key.toUpperCase().equals("SERVICEPORT")) {
                Port = Integer.parseInt(_connectParams.get(i).Value);
            }

            if (_connectParams.get(i).Key.toUpperCase().equals("IPADDRESS")) {
                HostAddr.add(_connectParams.get(i).Value);
            }
        }

        CFCReconnectRequest reconnectRequest = new CFCReconnectRequest();
        reconnectRequest.username = _helper.getUserConfig().getProfileName();
        reconnectRequest.hostname = "localhost";
        // UUID.fromString throws IllegalArgumentException on a malformed ID before any socket is
        // opened, and that exception leaves this method.
        reconnectRequest.ReconnectId = UUID.fromString(reconnectId);
        reconnectRequest.Version = "3.0.27.26";

        // Set before the socket opens so the loop below runs.
        mRun = true;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // The trust manager's checks only log, so the handshake rejects no certificate chain
            // itself; openHubSession then checks the host name against the session.
            TrustManager[] trust = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            Log.e("X509", "checkClientTrusted " + s);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            Log.e("X509", "checkServerTrusted " + s);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sc.init(null, trust, new SecureRandom());

            SocketFactory ssf = sc.getSocketFactory();

            String host = HostAddr.toString().replaceAll("[^\\d.]", "");
            SSLSocket soc = (SSLSocket) ssf.createSocket(host, Port);

            openHubSession(soc, host, reconnectRequest.ToData());

            // Unlike ConnectEx, a reconnect tells the UI it is connected as soon as the request is
            // sent, without waiting for a reply.
            connectedToServer();
            // Blocks here for the whole session; each receive handles one framed command, and the
            // loop ends when something clears mRun.
            while (mRun) {
                receive(input);
            }

            try {
                // The stream fields are dropped first so senders see null output, then both
                // directions are shut down before close.
                output = null;
                input = null;
                soc.shutdownInput();
                soc.shutdownOutput();
                soc.close();
                Log.i("Disconnected", "Closed socket");
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }


        } catch (Exception e) {
            Log.i(TAG, "ConnectEx Outer Error 2" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Gate between AsyncConnect runs: cleared when one starts ConnectEx and set again in its
     * onPostExecute, so a new connect spins until the previous session has fully ended.
     */
    private boolean readyToConnect = true;

    // Sends a NOP every 10 seconds while connected.
    private void startScheduledNOP() {
        // The keepalive clock starts now, so the first check ten seconds later does not fail for
        // want of an earlier NOP. The runnable is posted on the main looper, and sendNOP moves its
        // own write to a worker thread.
        lastNopReceived = new Date();
        Handler handler = new Handler(Looper.getMainLooper());
        DelayedNOP delayedNOP = new DelayedNOP(handler, output);
        handler.postDelayed(delayedNOP, DelayedNOP.delay);
    }

    /**
     * Self-rescheduling keepalive: each run sends one NOP and reposts itself after delay
     * milliseconds, and the chain stops at the first run that finds mRun false.
     */
    private class DelayedNOP implements Runnable {
        private final Handler h;
        private OutputStream os;

        /**
         * Period in milliseconds; sendNOP also allows at most this long since the last NOP
         * received.
         */
        static final int delay = 10000;

        DelayedNOP(Handler h, OutputStream os) {
            this.h = h;
            this.os = os;
        }


        @Override
        public void run() {
            if (mRun) {
                sendNOP();
                h.postDelayed(this, delay);
            }
        }
    }

    /**
     * Plain TCP probe with a 10-second connect timeout; try-with-resources closes the socket at
     * once, so only reachability is learned. Any IOException, including the timeout, returns
     * false.
     */
    private boolean testIP(String host, int port) {
        boolean isReachable = false;
        try {
            Log.d(TAG, "Testing Host: " + host);
            int timeout = 10000;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeout);
            }
            isReachable = true;
            Log.d(TAG, "isReachable: " + isReachable);
        } catch (IOException e) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
        }
        return isReachable;
    }

    /**
     * Command id of the previous frame, used by receive to spot consecutive zero-id frames.
     */
    private int _lastCommandId = 0;
    /**
     * Length of the current run of zero-id frames; receive disconnects once it passes 1000.
     */
    private int _nopCommandCount = 0;
    /**
     * Alert string chosen last by checkForPromotion, read by the delayed toast when it runs.
     */
    private int _lastRoleStringId = 0;

    private void ConnectEx(String PIN, String meetingId, List<KeyValuePair> PingArgs) {
        // Blocks meeting-lookup polling for the rest of this session; Disconnect clears the flag
        // again.
        userRequestMeetingCancel = true;
        List<String> HostAddr = new ArrayList<>();
        int Port = -1;
        // Scans the parameters by upper-cased key. SERVICEPORT gives the port (the last entry
        // wins), CERTIFICATEHASH together with the PIN gives the auth token, and each IPADDRESS
        // adds a candidate host. Without a SERVICEPORT the port stays -1.
        for (int i = 0; i < PingArgs.size(); i++) {
            if (PingArgs.get(i).Key.toUpperCase().equals("SERVICEPORT")) {
                Port = Integer.parseInt(PingArgs.get(i).Value);
            }

            if (PingArgs.get(i).Key.toUpperCase().equals("CERTIFICATEHASH")) {
                Log.i(TAG, PingArgs.get(i).Value);

                // A missing PIN becomes an empty string so CreateAuthToken always gets a string.
                if (PIN == null) {
                    PIN = "";
                }
                AuthToken = CryptoHelper.CreateAuthToken(PIN, PingArgs.get(i).Value);
                System.out.println("Crypto: auth token created");
            }

            if (PingArgs.get(i).Key.toUpperCase().equals("IPADDRESS")) {
                HostAddr.add(PingArgs.get(i).Value);
            }
        }
        CFCAuthRequest auth = new CFCAuthRequest();
        auth.username = _helper.getUserConfig().getProfileName();
        // An empty byte array, so no avatar data is sent.
        auth.AvatarBytes = new ByteArrayOutputStream().toByteArray();
        auth.hostname = "localhost";
        auth.AuthToken = AuthToken;
        auth.AuthTokenType = AuthTokenType.Pin;
        auth.Version = "3.0.27.26";
        // Token type: no meeting ID gives Pin; a meeting ID with a PIN gives PinAndMeetingID; a
        // meeting ID with an empty or missing PIN gives MeetingID with an empty token.
        if (meetingId != null && !meetingId.equalsIgnoreCase("")) {
            Log.i("MeetingID", meetingId);
            auth.AuthTokenType = AuthTokenType.PinAndMeetingID;
            if (PIN == null || PIN.equalsIgnoreCase("")) {
                auth.AuthTokenType = AuthTokenType.MeetingID;
                auth.AuthToken = "";
                Log.i("Just Meeting ID", meetingId);
            }
            Log.i("MeetingIDPre", meetingId);
            // UUID.fromString throws on a malformed ID; that happens outside the try below, so the
            // exception leaves ConnectEx.
            auth.MeetingId = UUID.fromString(meetingId);
            Log.i("MeetingIDPost", auth.MeetingId.toString());
        }

        mRun = true;
        // Clears the stored inputs so a later connect does not reuse this PIN or meeting ID.
        _pin = "";
        _meetingId = "";

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trust = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            Log.e("X509", "checkClientTrusted " + s);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            Log.e("X509", "checkServerTrusted " + s);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sc.init(null, trust, new SecureRandom());

            SocketFactory ssf = sc.getSocketFactory();

            String host = null;

            // Tries each candidate up to three times in order; e.g. two addresses give six probes
            // at indexes 0,1,0,1,0,1. A reachable host adds 3×size to i, ending the loop with host
            // on that address; if none answers, host is the last one probed. With no addresses the
            // loop is skipped and host stays null.
            int maxTries = HostAddr.size() * 3;
            for (int i = 0; i < maxTries; i++) {
                int index = i % HostAddr.size();
                host = HostAddr.get(index).replaceAll("[^\\d.]", "");
                Log.d(TAG, "Testing host: " + host);
                if (testIP(host, Port)) {
                    i += HostAddr.size() * 3;
                    Log.d(TAG, "Host Found: " + host);
                }
            }

            // The TLS socket is opened to the probed host; openHubSession then checks its name and
            // sends the auth request.
            SSLSocket soc = (SSLSocket) ssf.createSocket(host, Port);
            openHubSession(soc, host, auth.ToData());

            // Blocks for the whole session, handling one framed command per receive call until
            // mRun is cleared.
            while (mRun) {
                receive(input);
            }

            try {
                soc.close();
                Log.i("Disconnected", "Closed socket");
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }

        } catch (Exception e) {
            // Any failure while opening or during the session ends here and is shown to the user
            // as the server not responding.
            Log.i(TAG, "ConnectEx Outer Error 4" + e.toString());
            showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.server_disconnected_v3)));
        }
        // Reached after every session, whether it ended normally or failed, so the ongoing
        // notification is removed.
        stopForeground(true);
    }

    /**
     * Checks the hub socket's host, opens its streams and sends the auth or reconnect request. On
     * any failure the socket is closed and the exception passed on.
     */
    private void openHubSession(SSLSocket soc, String host, byte[] request) throws Exception {
        // getSession runs the TLS handshake if it has not run yet; the default verifier then
        // matches host against that session's peer certificate, and a mismatch is raised as an
        // exception.
        try {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            boolean verify = hv.verify(host, soc.getSession());
            Log.e(TAG, "Verify: " + verify);
            if (!verify) {
                throw new Exception("Host " + host + " was not verified");
            }
            // Both streams go into the service fields, which every sender and the receive loop use
            // from here on.
            output = soc.getOutputStream();
            input = soc.getInputStream();

            // Reconnect requests are sent under the same CFC_AUTH_REQUEST command id as first-time
            // auth.
            sender.SendCommand(output, request, CFCCommands.CFC_AUTH_REQUEST);
        } catch (Exception e) {
            soc.close();
            throw e;
        }
    }

    public void Disconnect() {
        Disconnect(false);
    }

    private void Disconnect(boolean quitSession) {
        // Socket writes are not allowed on the main thread, so a main-thread call re-enters the
        // no-argument Disconnect on a worker thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(this::Disconnect);
            return;
        }
        // A running presentation capture is stopped first.
        if (_screenCapture != null && _screenCapture.isPresenting()) {
            _screenCapture.StopCapturing();
        }
        CFCDisconnect disconnect = new CFCDisconnect();
        // Sending needs an open stream; a write failure usually means the hub already closed the
        // socket, and the local reset below runs either way.
        if (output != null) {
            try {
                sender.SendCommand(output, disconnect.ToData(), CFCCommands.DISCONNECT);
            } catch (Exception ex) {
                Log.d(TAG, "Disconnect failed, which means the socket probably already got closed -- no problem...");
            }
            Log.i(TAG, "Disconnect called");
        } else {
            Log.i(TAG, "Not calling disconnect -- output is missing");
        }
        // Resets session state. The cancel flag is cleared so meeting lookups may run again, and
        // user and auth data are dropped. mRun=false ends the receive loop after its current read,
        // and a null lastScreenDimension makes the next share send a fresh ViewerStart.
        userRequestMeetingCancel = false;
        currentViewing = null;
        currentUserDetails = null;
        authResponse = null;
        mRun = false;
        lastScreenDimension = null;
        if (output == null && _errorHelper instanceof BaseV3Activity) {
            Runnable killConnectActivity = () -> {
                ((ActiveSessionActivity) _errorHelper).closeSession();
            };
        }
    }

    /**
     * Callbacks for moderation flows. The two response methods are posted to the main looper by
     * receive. requestTokenResponse runs in AsyncRequestToken.onPostExecute, and askUserForEmail
     * is posted when Strict mode needs a token and none is saved.
     */
    public interface ModerationUIHelper {
        public void requestTokenResponse(boolean is_success, String message);

        public void promoteMeResponse(CFCPromoteMeToModeratorResponse response);

        void promoteUserResponse(CFCPromoteUserToRoleResponse response);

        void askUserForEmail();

        void askUserForToken();
    }

    public void getConnectionHealth() {
        // Measures round-trip time: the echo carries the send time in milliseconds and a fixed
        // IndexSource. receive recognises the returned echo by that same UUID and stores now minus
        // Index in echoTimeDifference.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(this::getConnectionHealth);
            return;
        }
        CFCEchoIndexCommand echoIndexCommand = new CFCEchoIndexCommand();
        echoIndexCommand.IndexSource =  UUID.fromString("1759E797-B547-464E-A5F3-3C3DD00D7AAA");
        echoIndexCommand.Index = (new Date()).getTime();
        echoIndexCommand.isEcho = false;
        sender.SendCommand(output, echoIndexCommand.ToData(), CFCCommands.CFC_ECHO_INDEX);
    }

    private Date lastNopReceived = null;

    private void sendNOP() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(this::sendNOP);
            return;
        }
        // Checks the keepalive window first. E.g. a last NOP received at 0 ms and this check at 10
        // 500 ms gives 10 500 > 10 000, so the session is dropped instead of sending. Math.abs
        // also trips on a clock set back by more than ten seconds.
        long diff = (new Date()).getTime() - lastNopReceived.getTime();
        if (Math.abs(diff) > 10000) {
            disconnectDueToServerIssue();
            return;
        }
        Log.d(TAG, "Send NOP");
        CFCCommand nop = new CFCCommand();
        try {

            // UnhandledSendCommand passes the IOException up, so a failed write drops the session
            // here.
            sender.UnhandledSendCommand(output, nop.Data, CFCCommands.NOP);
        } catch (IOException e) {
            Log.e(TAG, "IOSendEx server disconnected");
            disconnectDueToServerIssue();
            Log.e(TAG, "IOSendEx disconnecting service...");
        }
    }

    /**
     * Clears mRun first; then Disconnect sends the goodbye if it can and resets state, and the
     * user is shown the connection error.
     */
    private void disconnectDueToServerIssue() {
        mRun = false;
        Disconnect();
        showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.server_connection_error_v3)));
    }

    public void requestToken(String email) {
        new AsyncRequestToken().execute(email);
    }

    public void promoteMeToModerator()
    {
        Log.d(TAG, "PromoteMeToMod");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(this::promoteMeToModerator);
            return;
        }

        Log.d(TAG, "PromoteMeToModAsync");

        // In Strict mode the request must carry the saved token; without one, the user is asked
        // for an email on the main thread and nothing is sent yet.
        CFCPromoteMeToModeratorRequest promote = new CFCPromoteMeToModeratorRequest();
        if (getModeratedMode() == ModeratedMode.Strict) {
            Log.d(TAG, "Need token");
            if (getModeratorToken() == null) {
                Runnable askForToken = () -> {

                    _moderationUIHelper.askUserForEmail();
                };
                new Handler(getMainLooper()).post(askForToken);
                return;
            } else {
                promote.Token = getModeratorToken();
            }
        }
        Log.d(TAG, "PromoteMe request");
        sender.SendCommand(output, promote.ToData(), CFCCommands.CFC_PROMOTE_ME_TO_MODERATOR_REQUEST);

    }

    public boolean setModeratorToken(String token) {
        UserConfig userConfig = new UserConfig(this);
        if (token == null) {
            userConfig.setModerationToken(null);
            return true;
        }
        if (token.length() != 36 && token.length() != 32) {
            // try to parse it out of a URL
            String[] parts = token.toLowerCase().split("token=");
            if (parts.length > 1) {
                String potentialToken = parts[1];
                token = potentialToken;
            } else {
                token = null;
            }
        }
        if (token != null) {
            userConfig.setModerationToken(CryptoHelper.encryptString(this, token));
            return true;
        }
        return false;
    }

    public String getModeratorToken() {
        UserConfig userConfig = new UserConfig(this);
        // Returns the decrypted stored token, or null when none is saved; promoteMeToModerator and
        // each config response check it.
        String result = userConfig.getModerationToken();
        if (result == null)
            return null;
        return CryptoHelper.decryptString(this, result);

    }

    public void clearModeratorToken() {
        setModeratorToken(null);
    }

    public void parseMeetingId(String token) {
        // Same rule as setModeratorToken, but with "meetingid=", and the result goes to _meetingId
        // unencrypted; other text without that key leaves _meetingId unchanged.
        if (token.length() != 36 && token.length() != 32) {
            // try to parse it out of a URL
            String[] parts = token.toLowerCase().split("meetingid=");
            if (parts.length > 1) {
                String potentialToken = parts[1];
                _meetingId = potentialToken;
            }
        } else {
            _meetingId = token;
        }
    }

    public boolean hasMeetingId() {
        return _meetingId != null;
    }

    public void promoteUserToRole(UUID targetUserId, int targetRoleId) {
        // Moves off the main thread for the socket write, then sends the target user's UUID and
        // numeric role id; the hub answers with CFC_PROMOTE_USER_TO_ROLE_RESPONSE.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //network operation
            AsyncTask.execute(() -> promoteUserToRole(targetUserId, targetRoleId));
            return;
        }
        CFCPromoteUserToRoleRequest promote = new CFCPromoteUserToRoleRequest();
        promote.TargetUserId = targetUserId;
        promote.TargetRoleId = targetRoleId;
        sender.SendCommand(output, promote.ToData(), CFCCommands.CFC_PROMOTE_USER_TO_ROLE_REQUEST);
    }

    public String getHubName() {
        // serverConfig is replaced on each config response; before any arrives it holds a
        // default-constructed configuration.
        if (serverConfig != null)
            return serverConfig.RoomName;
        else
            return "Unknown";
    }

    public int getHubDisplayCount() {
        if (serverConfig != null)
            return serverConfig.DisplayCount;
        else
            return 0;
    }

    public String currentClientUUID() {
        // This client's id as assigned by the hub, or null before authentication and after
        // Disconnect.
        if (authResponse == null || authResponse.uniqueId == null)
            return null;
        return authResponse.uniqueId.toString();
    }

    private void connectingToServer() {
        // UI updates are posted to the main looper because this and connectedToServer are called
        // from lookup and socket threads.
        if (_connectUIHelper != null) {
            final Runnable updateUI = () -> {
                _connectUIHelper.connectingToServer(_helper.getUserConfig().getServerLink(3));
            };
            new Handler(getMainLooper()).post(updateUI);
        }
    }

    private void connectedToServer() {
        if (_connectUIHelper != null) {
            final Runnable updateUI = () -> {
                _connectUIHelper.connectedToServer();
            };
            new Handler(getMainLooper()).post(updateUI);
        }
    }

    private void showError(final UniteError error) {
        // _errorHelper is checked again inside the runnable because an activity may unregister
        // between the post and the run.
        if (_errorHelper != null) {
            Runnable updateUI;
            updateUI = () -> {
                if (_errorHelper != null) _errorHelper.presentError(error);
            };
            new Handler(getMainLooper()).post(updateUI);
        }
    }

    private void send(OutputStream os, byte[] byteData) {
        try {
            // Writes an already framed buffer; failures are only logged.
            os.write(byteData);
            os.flush();
        } catch (Exception ex) {
            Log.e("Error", ex.getMessage());
        }
    }

    /**
     * Reads and handles exactly one frame: an 8-byte header whose bytes 0–3 hold the command id
     * and bytes 4–7 the body length, both decoded with BitConverter.ToInt32, followed by that many
     * body bytes. A null stream ends the session loop.
     */
    private void receive(InputStream stream) {
        if (stream == null) {
            mRun = false;
            return;
        }
        try {
            byte[] headerBuffer = new byte[8];
            int headerLength = Math.max(0, Math.min(headerBuffer.length, Integer.MAX_VALUE));
            int headerRead = 0;
            // read may return fewer bytes than asked, so it loops until all 8 header bytes arrive;
            // clearing mRun also ends the wait between reads.
            while (headerRead < headerLength && mRun && headerRead > -1) {
                headerRead += stream.read(headerBuffer, headerRead, headerBuffer.length - headerRead);
            }
            int cmdId = BitConverter.ToInt32(headerBuffer, 0);
            int datalength = BitConverter.ToInt32(headerBuffer, 4);
            // Tracks a run of zero-id frames: a zero after a zero adds one, any non-zero id resets
            // the count, and the first zero after a non-zero starts again at 1. More than 1000 in
            // a row forces a disconnect below.
            if (_lastCommandId == 0 && cmdId == 0) {
                System.out.println("\tNopCount: " + _nopCommandCount);
            } else
                _nopCommandCount = 0;
            _lastCommandId = cmdId;
            if (cmdId > 0) {
                System.out.println("CommandId: " + cmdId);
                System.out.println("DataLength: " + datalength);
            } else {
                ++_nopCommandCount;
            }

            byte[] buffer = null;
            try {
                buffer = new byte[datalength];
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                Log.d(TAG, headerBuffer.length + ", " + datalength);
            }
            int bodyLength = Math.max(0, Math.min(buffer.length, Integer.MAX_VALUE));
            int bodyRead = 0;
            // The body is read the same way until datalength bytes are in buffer; e.g. a header
            // with length 120 reads exactly 120 bytes, leaving the stream at the next header.
            while (bodyRead < bodyLength) {
                bodyRead += stream.read(buffer, bodyRead, datalength - bodyRead);
            }
            String cmdData = "";

            CFCCommands _command = CFCCommands.fromValue(cmdId);
            // A NOP from the hub refreshes lastNopReceived, which sendNOP compares against its
            // ten-second window.
            if (_command != CFCCommands.NOP) {
                System.out.println("_Command: " + _command);
            } else {
                Log.d(TAG, "Received NOP");
                lastNopReceived = new Date();
            }
            if (_nopCommandCount > 1000) {
                Log.d(TAG, "Nop Count too high");
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.server_connection_error_v3)));
            }

            // Only known, non-zero ids are dispatched. Most bodies are decoded as text and parsed
            // by each command's ToCommand, while echo and image responses parse the raw bytes.
            if (_command != null && cmdId > 0) {
                switch (_command) {
                    case CFC_ECHO_INDEX: {

                        CFCEchoIndexCommand command = new CFCEchoIndexCommand();
                        command = CFCEchoIndexCommand.ToCommand(buffer);
                        // Only echoes carrying the IndexSource set in getConnectionHealth update
                        // the round-trip time; other echoes are just logged.
                        if(command.IndexSource.toString().equalsIgnoreCase("1759E797-B547-464E-A5F3-3C3DD00D7AAA")) {
                            echoTimeDifference = (new Date()).getTime() - command.Index;
                            Log.d(TAG, "echo: timestamp" + command.Index + " diff: " + echoTimeDifference);
                        }
                        Log.d(TAG, "echo");
                        break;
                    }
                    case CFC_RESET_HUB: {
                        // A hub reset ends the loop without sending a disconnect.
                        mRun = false;
                        showError(new UniteError(UniteError.UE_RESET_HUB, getString(R.string.hub_reset_message_v3)));
                        break;
                    }
                    case CFC_PROMOTE_ME_TO_MODERATOR_RESPONSE: {
                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_PROMOTE_ME_RESPONSE :: " + cmdData);
                        CFCPromoteMeToModeratorResponse promote = new CFCPromoteMeToModeratorResponse();
                        promote = promote.ToCommand(cmdData);
                        if (_moderationUIHelper != null) {
                            CFCPromoteMeToModeratorResponse finalPromote = promote;
                            final Runnable runUI = () -> {
                                _moderationUIHelper.promoteMeResponse(finalPromote);
                            };
                            new Handler(getMainLooper()).post(runUI);
                        }
                        break;
                    }
                    case CFC_PROMOTE_USER_TO_ROLE_RESPONSE: {
                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_PROMOTE_USER :: " + cmdData);
                        CFCPromoteUserToRoleResponse promote = new CFCPromoteUserToRoleResponse();
                        promote = promote.ToCommand(cmdData);
                        if (_moderationUIHelper != null) {
                            CFCPromoteUserToRoleResponse finalPromote = promote;
                            final Runnable runUI = () -> {
                                _moderationUIHelper.promoteUserResponse(finalPromote);
                            };
                            new Handler(getMainLooper()).post(runUI);
                        }
                        break;
                    }
                    case CFC_AUTH_RESPONSE: {
                        cmdData = new String(buffer);
                        authResponse = new CFCAuthResponse();
                        authResponse = authResponse.ToCommand(cmdData);
                        Log.i("AuthResponse", authResponse.toString());
                        // First reply after the auth request: a locked hub is left at once,
                        // otherwise the config request continues the join.
                        if (authResponse.HubLockStatus == LockMeetingsDefinitions.HubLockStatus.Locked) {
                            Disconnect();
                            Log.i("LockStatus", "Locked");
                            showError(new UniteError(UniteError.UE_LOCKED_MEETING, getString(R.string.pin_entry_locked_meeting_v3)));
                        } else {
                            RequestConfig();
                        }
                        break;
                    }
                    case CFC_REQUEST_DROP_MEETING: {
                        // Drop commands clear mRun so the session loop ends after this frame, then
                        // report why.
                        mRun = false;
                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_REQUEST_DROP_MEETING:: " + cmdData);
                        showError(new UniteError(UniteError.UE_DROPPED_MEETING, getString(R.string.meeting_dropped_v3)));
                        break;
                    }
                    case CFC_VIEWER_REQUEST_STOP: {

                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_VIEWER_REQUEST_STOP :: " + cmdData);
                        CFCViewerRequestStop stop = new CFCViewerRequestStop();
                        stop = stop.ToCommand(cmdData);
                        byte stopMask = stop.StopMask;
                        // A mask of 255 (all bits) stops presenting everywhere. Any other mask
                        // acts only on users whose MonitorMask equals it exactly: if that user is
                        // the one being viewed, the remote view stops; if it is this client, its
                        // presentation stops.
                        if ((stopMask & 0xFF) == 255) {
                            // must disconnect from all screens
                            if (_connectUIHelper != null)
                                _connectUIHelper.StopPresenting();
                        } else {
                            for (UserDetails details : connectedUsers.Users) {
                                // connected as a viewer -- must disconnect from that screen
                                if (details.MonitorMask == stopMask && details.uniqueId.toString().equalsIgnoreCase(currentViewing)) {
                                    if (_connectUIHelper != null)
                                        _connectUIHelper.StopRemoteView();
                                    currentViewing = null;
                                } else if (details.MonitorMask == stopMask && details.uniqueId.toString().equalsIgnoreCase(currentClientUUID())) {
                                    // connected to server as presenting -- must stop presenting.
                                    final Runnable runnable = () -> {
                                        _connectUIHelper.StopPresenting();
                                    };
                                    new Handler(getMainLooper()).post(runnable);
                                }
                            }
                        }


                        break;
                    }
                    case CFC_DROP_MESSAGE: {
                        mRun = false;
                        CFCDropMessage drop = new CFCDropMessage();
                        cmdData = new String(buffer);
                        drop = drop.ToCommand(cmdData);
                        String errorText = "Dropped";
                        // Maps DroppedBy to user text; any other reason shows "Dropped".
                        switch (drop.DroppedBy) {
                            case HubInLockedMeeting:
                                errorText = "Access to this session is not currently available.";
                                break;
                            case FailHubReset:
                                errorText = "Unable to reset the session.";
                                break;
                            case FailAddMeeting:
                                errorText = "Unable to start a new session.  A room may have already been added.";
                                break;
                            default:
                                break;
                        }
                        showError(new UniteError(UniteError.UE_DROP, errorText));
                        break;
                    }
                    case CFC_REQUEST_DROP_USER: {
                        mRun = false;
                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_REQUEST_DROP_USER:: " + cmdData);
                        showError(new UniteError(UniteError.UE_DROPPED_USER, getString(R.string.dropped_by_user_message_v3)));
                        // When the error helper is the active session screen, it is also closed,
                        // on the main thread.
                        if (_errorHelper instanceof ActiveSessionActivity) {
                            Runnable runnable = () -> {
                                ((ActiveSessionActivity) _errorHelper).closeSession();
                            };
                            new Handler(getMainLooper()).post(runnable);
                        }
                        break;
                    }
                    case CFC_CONFIG_RESPONSE: {
                        cmdData = new String(buffer);
                        serverConfig = new CFCRXConfiguration();
                        serverConfig = serverConfig.ToCommand(cmdData);
                        // The config reply completes the join. With Strict moderation and a saved
                        // token, promotion is requested at once; then the service goes foreground,
                        // keepalives start and listeners are told the config arrived.
                        if (authResponse.ModeratedMode == ModeratedMode.Strict && getModeratorToken() != null) {
                            promoteMeToModerator();
                        }
                        startForeground();
                        startScheduledNOP();
                        EventManager.FireEvent(EventsDefinitions.OnConfigReceivedV3, new OnConfigReceivedEventArgs());


                        break;
                    }
                    case CFC_CONNECTED_USERS: {
                        cmdData = new String(buffer);
                        Log.d(TAG, "CFC_CONNECTED_USERS :: " + cmdData);
                        CFCConnectedUsers users = new CFCConnectedUsers();
                        users = users.ToCommand(cmdData);
                        // Identical lists are ignored. A changed list updates currentUserDetails
                        // from the entry whose uniqueId matches this client, after
                        // checkForPromotion compares it with the previous details.
                        if (!users.equals(connectedUsers)) {
                            connectedUsers = users;
                            for (UserDetails details : connectedUsers.Users) {
                                if (details.uniqueId.toString().equalsIgnoreCase(authResponse.uniqueId.toString())) {
                                    checkForPromotion(currentUserDetails, details);
                                    currentUserDetails = details;
                                }
                            }
                            // OnClientReady fires only while the UI helper is not the active
                            // session screen; OnConnectedUserV3 fires on every changed list.
                            if (!(_connectUIHelper instanceof ActiveSessionActivity)) {
                                EventManager.FireEvent(EventsDefinitions.OnClientReady, null);
                            }
                            EventManager.FireEvent(EventsDefinitions.OnConnectedUserV3, new OnConnectedUserEventArgs(connectedUsers.Users));
                        }
                        break;
                    }
                    case CFC_VIEWER_REQUEST_IMAGE_RESPONSE: {
                        CFCViewerRequestImageResponse response = CFCViewerRequestImageResponse.ToCommand(buffer);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.outWidth = response.Width;
                        options.outHeight = response.Height;
                        options.inDither = true;

                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        // Decodes the image bytes into a bitmap and hands it to the UI helper;
                        // data that does not decode gives null and is skipped.
                        Bitmap bmp = BitmapFactory.decodeByteArray(response.ImgData, 0, response.ImgData.length);
                        if (bmp != null && _connectUIHelper != null)
                            _connectUIHelper.UpdatedImage(bmp);
                        break;
                    }
                    case CFC_LOCK_STATUS:

                        CFCLockStatusChange command = new CFCLockStatusChange();
                        command = command.ToCommand(new String(buffer));
                        // The alert text follows the new status: Unlocked gives the unlocked text,
                        // and any other status gives the locked one.
                        int alertTextId = R.string.session_locked_alert_v3;
                        if (command.LockStatus == LockMeetingsDefinitions.HubLockStatus.Unlocked) {
                            alertTextId = R.string.session_unlocked_alert_v3;
                        }
                        showError(new UniteError(UniteError.UE_LOCK_STATUS_CHANGE, getString(alertTextId)));
                        Log.i("LockStatus", getString(alertTextId));
                        break;
                    default:
                        break;
                }
                System.out.println("Instruction received");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String errorMessage = ex.getMessage();
            // Socket errors are sorted by message text: "connection reset" gives the connection
            // error, while "connection timed out" and "i/o error during system call" give the
            // timeout text. Each of these disconnects; other exceptions are only logged, and the
            // loop calls receive again while mRun is set.
            if(errorMessage.toLowerCase().contains("connection reset")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.server_connection_error_v3)));
            } else if(errorMessage.toLowerCase().contains("connection timed out")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v3)));
            } else if(errorMessage.toLowerCase().contains("i/o error during system call")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v3)));
            } else if(errorMessage.toLowerCase().contains("connection reset")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v3)));
            }
            Log.i(TAG, "receive error: " + ex.getMessage());
        }
    }

    /**
     * Fetches a profile for this device's FQDN from the lookup client on a worker thread;
     * onPostExecute only logs.
     */
    private class AsyncGetProfile extends AsyncTask<Void, Void, List<KeyValuePair>> {
        @Override
        protected List<KeyValuePair> doInBackground(Void... unused) {
            Log.i("Initializing", "AsyncGetProfile");
            List<KeyValuePair> result = _rangerClient.getProfile(Network.GetLocalhostFqdn());
            return result;
        }

        @Override
        protected void onPostExecute(List<KeyValuePair> result) {
            Log.i("Finishing", "AsyncGetProfile");
        }

    }

    public void DropUser(String uuid) {
        // Dropping this client's own id disconnects locally and reports it through _errorHelper
        // directly; any other id goes to the hub as a drop request on the thread pool.
        if (authResponse != null && authResponse.uniqueId != null && uuid.equalsIgnoreCase(authResponse.uniqueId.toString())) {
            Log.d(TAG, "User requests disconnect");
            Disconnect();
            _errorHelper.presentError(new UniteError(UniteError.UE_DISCONNECTED, getString(R.string.disconnected_from_session_v3)));
        } else {
            new AsyncDropUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uuid);
        }
    }

    private class AsyncDropUser extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... uuid) {
            CFCDisconnectUserRequest disconnect = new CFCDisconnectUserRequest();
            // createProperUUID turns the given string into the UUID sent, and the encoded payload
            // is logged as hex.
            disconnect.TargetUserId = CFCCommand.createProperUUID(uuid[0]);
            byte[] data = disconnect.ToData();
            Log.d(TAG, "AsyncDropUser :: " + CFCCommand.byteArrayToHexString(data));
            sender.SendCommand(output, data, CFCCommands.CFC_REQUEST_DROP_USER);
            return null;
        }

        protected void onPostExecute() {
            Log.d(TAG, "DropUserFinished");
        }
    }

    private class AsyncDiscover extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... unused) {
            // Runs server discovery on a worker thread.
            _rangerClient.discoverServer();
            return null;
        }

        protected void onPostExecute() {
            Log.i("Discovery", "Complete");
        }
    }

    public ScreenCapture _screenCapture;

    /**
     * Sends one presentation frame, JPEG-encoded at quality 100. Whenever its size differs from
     * the last frame (e.g. "1280,720" becoming "720,1280"), a new ViewerStart and the annotation
     * setting go first. The frame then goes as a single full-size DeltaBlock; errors are printed
     * and the frame dropped.
     */
    public void ShareScreen(Bitmap btp) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            btp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] jpegBytes = stream.toByteArray();
            String screenDimens = btp.getWidth() + "," + btp.getHeight();
            if (!screenDimens.equalsIgnoreCase(lastScreenDimension)) {
                lastScreenDimension = screenDimens;
                Log.d(TAG, "screenDimens " + lastScreenDimension);
                StartShareScreen(btp);
                // After this reset, later ViewerStart messages send 0 unless ExclusiveMask is set
                // again.
                ExclusiveMask = 0;
            }


            ViewerData(jpegBytes, btp.getWidth(), btp.getHeight());
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    private void StartShareScreen(Bitmap btp) {
        ViewerStart(btp.getWidth(), btp.getHeight());
        SetUserAnnotations();
    }

    public void initScreenCapture(BaseV3Activity _activity) {
        // One ScreenCapture per service: a later call only points the existing one at the new
        // activity.
        if (_screenCapture != null) {
            // only set once
            Log.d(TAG, "Screen Capture Already Started");
            _screenCapture.setActivity(_activity);
        } else {
            _screenCapture = new ScreenCapture(_activity);
            _screenCapture.InitScreenCapture();
        }
    }


    public void ViewerStart(int _width, int _height) {
        // Frames the message by hand rather than through sender: 4 bytes of command id, 4 bytes of
        // payload length, then the payload. E.g. a 50-byte payload becomes a 58-byte buffer with
        // 50 encoded at offset 4.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //network operation
            AsyncTask.execute(() -> ViewerStart(_width, _height));
            return;
        }
        CFCViewerStart start = new CFCViewerStart();
        // The aspect ratio is always sent as SixteenByNine; width and height come from the frame.
        start.CurrentAspectRatio = "SixteenByNine";
        start.MonitorBitmask = this._monitormask;
        start.Width = _width;
        start.Height = _height;
        start.ExclusiveMask = this.ExclusiveMask;

        Log.d(TAG, "About to share using mask: " + _monitormask);
        // Debug logging only: prints the mask shifted left 0 to 7 times.
        byte dupMask = _monitormask;
        for (int i = 0; i < 8; i++) {
            Log.d(TAG, "ByteTest: " + dupMask);
            dupMask = (byte) (dupMask << 1);
        }

        try {
            byte[] rawData = start.ToData();
            byte[] sendData = new byte[rawData.length + 8];
            //Copy instruction
            System.arraycopy(BitConverter.GetBytes(CFCCommands.CFC_VIEWER_START.getValue()), 0, sendData, 0, 4);
            //Copy Size
            System.arraycopy(BitConverter.GetBytes(rawData.length), 0, sendData, 4, 4);
            //Copy command bytes
            System.arraycopy(rawData, 0, sendData, 8, rawData.length);
            Log.d(TAG, "rawViewerRequestData: " + new String(rawData));
            send(output, sendData);
            _isSharing = true;
        } catch (Exception ex) {
            Log.i("ViewerRequest Error: ", ex.toString());
        }
    }

    public void ViewerStop() {
        // Clearing the size makes the next ShareScreen start a fresh share with ViewerStart; the
        // stop frame uses the same 8-byte header layout as ViewerStart.
        lastScreenDimension = null;
        CFCViewerStop stop = new CFCViewerStop();
        try {
            byte[] rawData = stop.ToData();
            byte[] sendData = new byte[rawData.length + 8];
            //Copy instruction
            System.arraycopy(BitConverter.GetBytes(CFCCommands.CFC_VIEWER_STOP.getValue()), 0, sendData, 0, 4);
            //Copy Size
            System.arraycopy(BitConverter.GetBytes(rawData.length), 0, sendData, 4, 4);
            //Copy command bytes
            System.arraycopy(rawData, 0, sendData, 8, rawData.length);

            send(output, sendData);
            _isSharing = false;
        } catch (Exception ex) {
            Log.i("ViewerRequest Error: ", ex.toString());
        }

    }

    public void ViewerRequest(String UserId) {
        // Asks for a full image of the given user's screen; UserId must parse as a UUID, and the
        // reply arrives as CFC_VIEWER_REQUEST_IMAGE_RESPONSE.
        CFCViewerRequestImage requestImage = new CFCViewerRequestImage(UUID.fromString(UserId), ViewerRequestType.FullImage);
        sender.SendCommand(output, requestImage.ToData(), CFCCommands.CFC_VIEWER_REQUEST_IMAGE);

    }

    private void SetUserAnnotations() {
        CFCSetUserAnnotations setUserAnnot = new CFCSetUserAnnotations();
        // Sent with every new share, always with annotations disabled.
        setUserAnnot.Enabled = false;
        sender.SendCommand(output, setUserAnnot.ToData(), CFCCommands.CFC_USER_SET_ANNOTATION);
    }

    private void ViewerData(byte[] jpegBytes, int width, int height) {
        // The whole frame goes as one block whose rect spans 0,0 to width,height.
        DeltaBlock block = new DeltaBlock();
        block.Data = jpegBytes;
        block.rect = new Rect(0, 0, width, height);
        sender.SendCommand(output, block.ToCFCFormat(), CFCCommands.CFC_VIEWER_DATA);
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte: byte 0xA7 gives v = 167, 167>>>4 = 10 → 'A' and 167&0x0F
     * = 7 → '7', so "A7". The & 0xFF makes negative bytes such as -1 come out as "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public class LocalBinder extends Binder {
        /**
         * Lets same-process clients reach this service instance and call its methods directly.
         */
        public ClientV3Service getService() {
            return ClientV3Service.this;
        }
    }

    private class AsyncRequestToken extends AsyncTask<String, Void, RangerSuccessMessageResponse> {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected RangerSuccessMessageResponse doInBackground(String... email) {
            // Runs on a worker thread; the response reaches the moderation UI in onPostExecute on
            // the main thread.
            return _rangerClient.RequestModeratorToken(email[0]);
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(RangerSuccessMessageResponse response) {
            // Passes on the success flag and message only when a moderation UI is registered.
            if (_moderationUIHelper != null)
                _moderationUIHelper.requestTokenResponse(response.Success, response.Message);
        }
    }


    private class AsyncLookupPin extends AsyncTask<Void, Void, ArrayList<KeyValuePair>> {
        @Override
        protected ArrayList<KeyValuePair> doInBackground(Void... unused) {
            Log.i("Initializing", "AsyncLookupPin");
            // Posts the connecting message, then asks the lookup client for the hub parameters of
            // _pin.
            connectingToServer();
            ArrayList<KeyValuePair> result = _rangerClient.LookupPin(_pin);
            return result;
        }

        @Override
        protected void onPostExecute(final ArrayList<KeyValuePair> PingArgs) {
            Log.i("Finishing", "AsyncLookupPin");
            // An empty result means the PIN is wrong. A first entry keyed ERROR holds a string
            // resource id, which is shown as the error. Otherwise the result becomes the connect
            // parameters, and the ClientHostName value, if any, is only the name shown while
            // connecting.
            if (PingArgs.size() > 0) {
                if (PingArgs.get(0).Key.toUpperCase().equals("ERROR")) {
                    Log.d(TAG, "PingArgs: " + PingArgs);
                    int errorMessageId = Integer.parseInt(PingArgs.get(0).Value);
                    showError(new UniteError(UniteError.UE_UNKNOWN_ERROR,
                            getApplicationContext().getString(errorMessageId)));
                } else {
                    _connectParams = PingArgs;
                    String serverName = "PinServer";
                    for (KeyValuePair pair : PingArgs) {
                        if (pair.Key.equalsIgnoreCase("ClientHostName")) {
                            serverName = pair.Value;
                        }
                    }
                    ClientV3Service.this.connectToServer(serverName);
                }
            } else {
                showError(new UniteError(UniteError.UE_INCORRECT_PIN));
            }
        }

    }

    private class AsyncLookupMeeting extends
            AsyncTask<Void, Void, ArrayList<KeyValuePair>> {
        protected ArrayList<KeyValuePair> doInBackground(Void... unused) {
            Log.i("ClientV3Service", "Initializing AsyncLookupMeeting");

            // A cancelled lookup returns an empty list without contacting the server;
            // onPostExecute checks the flag again and stops, so that empty list does not restart
            // polling.
            if(userRequestMeetingCancel) {
                Log.i("ClientV3Service", "Canceling - AsyncLookupMeeting");
                return new ArrayList<KeyValuePair>();
            }
            ArrayList<KeyValuePair> result = _rangerClient
                    .getMeetingInfo(_meetingId);
            return result;
        }

        protected void onPostExecute(ArrayList<KeyValuePair> PingArgs) {
            Log.i("ClientV3Service", "Finishing -AsyncLookupMeeting");
            if(userRequestMeetingCancel) {
                Log.i("ClientV3Service", "Canceling - AsyncLookupMeeting");
                return;
            }
            // An empty result means the meeting is not found yet, so another lookup starts,
            // repeating until a result or a cancel arrives. An ERROR entry here holds message text
            // shown directly, unlike the PIN lookup's resource id.
            if (PingArgs.size() > 0) {
                if (PingArgs.get(0).Key.toUpperCase().equals("ERROR")) {
                    showError(new UniteError(UniteError.UE_MEETING_LOOKUP_ERROR,
                            PingArgs.get(0).Value));
                } else {
                    Log.i("ClientV3Service", "Args - "+PingArgs.toString());
                    _connectParams = PingArgs;

                    String serverName = "MeetingServer";
                    for (KeyValuePair pair : PingArgs) {
                        if (pair.Key.equalsIgnoreCase("ClientHostName")) {
                            serverName = pair.Value;
                        }
                    }

                    ClientV3Service.this.connectToServer(serverName);
                }
            } else {
                Log.d(TAG, "restarting meeting lookup");
                new AsyncLookupMeeting().execute();
            }
        }

    }

    private class AsyncConnect extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... unused) {
            int retry = 0;
            Log.i("ClientV3Service", "Initializing - AsyncConnect");
            // Spins without sleeping until the previous connect's onPostExecute sets
            // readyToConnect, logging once every 1024 passes.
            while (!readyToConnect) {
                if(retry % 1024 == 0) {
                    Log.d(TAG, "Waiting to be ready ...");
                }
                retry++;
            }
            readyToConnect = false;
            // ConnectEx returns only when the session ends, so this task lasts for the whole
            // session.
            ConnectEx(_pin, _meetingId, _connectParams);
            return 1;
        }

        protected void onPostExecute(Integer result) {
            Log.i("Finishing", "AsyncConnect");
            // Runs on the main thread after the session has ended, opening the gate for the next
            // AsyncConnect.
            readyToConnect = true;
        }
    }


    private Notification.Builder genOngoingNotificationBuilder() {
        // Tapping the notification opens LaunchActivity with LaunchFromMenu set.
        Intent launchIntent = new Intent(ClientV3Service.this, LaunchActivity.class);
        launchIntent.putExtra("LaunchFromMenu", true);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        Notification.Builder builder;
        // From Android O a channel id is required, here "ongoing_channel"; older versions use
        // minimum priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "ongoing_channel");
        } else {
            builder = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_MIN);
        }
        // Marked ongoing, so the user cannot swipe it away, and alert-once, so re-posting under
        // the same id does not alert again.
        builder.setContentTitle("Intel Unite Running")
                .setContentText("Tap to open")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(launchPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        return builder;
    }
}

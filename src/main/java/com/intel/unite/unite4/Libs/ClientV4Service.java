/*
 * Runs one client connection to a version 4 hub as a bound Android service, from PIN or hub lookup
 * through a TLS socket to a blocking receive loop that turns framed commands into hub state, UI
 * calls and events. Screens bind through LocalBinder, and setHelper must run first, since it
 * builds the Room database, the ranger client and the telemetry logger that most other methods
 * read. A connect goes connectWithPin or connectWithHub, then connectToHub, connectToServer,
 * AsyncConnect and ConnectEx, whose loop lasts until Disconnect clears mRun and closes the socket.
 * The hub state and the screen capture are shared by the receive thread, background tasks and the
 * main thread; the capture is guarded by _screenCaptureMutex, and outgoing commands go through one
 * queued sender drained by one task at a time. Screen sharing sends the changed tiles of each
 * captured frame, or uses WebRTC offers and answers, and a one-second heartbeat grades the link
 * and disconnects after 60 unanswered beats.
 */
package com.intel.unite.unite4.Libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.room.Room;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.ClientServiceHelper;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.Libs.ErrorHelper;
import com.intel.unite.Libs.RangerSyncListener;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.Libs.Utils.CryptoHelper;
import com.intel.unite.Libs.Utils.SSLConnection;
import com.intel.unite.R;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommandSender;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Commands.CommandPriority;
import com.intel.unite.unite4.Commands.RemoteViewCommands;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Events.OnConfigResponseEventArgs;
import com.intel.unite.unite4.Events.OnConnectedUserEventArgs;
import com.intel.unite.unite4.Events.OnConnectionChangeEventArgs;
import com.intel.unite.unite4.Events.OnConnectionStatusChangeEventArgs;
import com.intel.unite.unite4.Events.OnDesktopFrameRequestEventArgs;
import com.intel.unite.unite4.Events.OnDesktopFrameResponseEventArgs;
import com.intel.unite.unite4.Events.OnHubAuthResponseEventArgs;
import com.intel.unite.unite4.Events.OnLockStatusChangeEventArgs;
import com.intel.unite.unite4.Events.OnModuleConfigurationByModuleIDResponseArgs;
import com.intel.unite.unite4.Events.OnModuleMessageReceivedEventArgs;
import com.intel.unite.unite4.Events.OnModulesReceivedEventArgs;
import com.intel.unite.unite4.Events.OnModulesUnloadArgs;
import com.intel.unite.unite4.Events.OnPresentationChangeEventArgs;
import com.intel.unite.unite4.Events.OnReinitializeAppArgs;
import com.intel.unite.unite4.Events.OnStartDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Events.OnStopDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Events.OnTakeoverTokenResponseEventArgs;
import com.intel.unite.unite4.LaunchActivity;
import com.intel.unite.unite4.Libs.Definitions.Codec;
import com.intel.unite.unite4.Libs.Definitions.ConnectionStatus;
import com.intel.unite.unite4.Libs.Definitions.DropUserRequestReason;
import com.intel.unite.unite4.Libs.Definitions.FrameType;
import com.intel.unite.unite4.Libs.Definitions.LockStatus;
import com.intel.unite.unite4.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.ModuleTypes;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.StartDesktopSharingResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.StopDesktopSharingResponseStatus;
import com.intel.unite.unite4.Libs.MessageParsing.MessageReceiver;
import com.intel.unite.unite4.Libs.MessageParsing.ParsedMessageData;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Libs.Models.HubModule;
import com.intel.unite.unite4.Libs.Models.HubPresentation;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Libs.Models.ScreenSharingAnnotation;
import com.intel.unite.unite4.Libs.Models.ScreenSharingState;
import com.intel.unite.unite4.Libs.Models.SourceIdSingleton;
import com.intel.unite.unite4.Libs.Models.Tile;
import com.intel.unite.unite4.Libs.Protocol.CFCAuthRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCAuthResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCConfigRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCConfigResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCDesktopFrameRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCDesktopFrameResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCDropUserRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCDropUserResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCLockRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCLockResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCLockStatusResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCModuleConfigurationByModuleIDRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCModuleConfigurationByModuleIDResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCModuleConfigurationRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCModuleConfigurationResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCModuleStatusChanged;
import com.intel.unite.unite4.Libs.Protocol.CFCNOP;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteMeToModeratorRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteMeToModeratorResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteUserToRoleRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteUserToRoleResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCSessionContextRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCSessionContextResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCStartDesktopSharingRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCStartDesktopSharingResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCStopDesktopSharingRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCStopDesktopSharingResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCTakeoverTokenRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCTakeoverTokenResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCUnlockRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCUnlockResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCUserAdded;
import com.intel.unite.unite4.Libs.Protocol.CFCUserInfoChangeRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCUserInfoChanged;
import com.intel.unite.unite4.Libs.Protocol.CFCUserRemoved;
import com.intel.unite.unite4.Libs.Protocol.CFCUserSetupRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCUserSetupResponse;
import com.intel.unite.unite4.Libs.Protocol.ChecksumMessage;
import com.intel.unite.unite4.Libs.Protocol.KeepAliveEchoRequest;
import com.intel.unite.unite4.Libs.Protocol.KeepAliveEchoResponse;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewGetAllPresentationsRequest;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewGetAllPresentationsResponse;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewGetFrameRequest;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewGetFrameResponse;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewPresentationStarted;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewPresentationStopped;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewPresentationUpdated;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewSendAnnotation;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingCapabilitiesRequest;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingCapabilitiesResponse;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingNewAnnotationStroke;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingResolutionChangeNotification;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingRftDataBlockRequest;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingRftDataBlockResponse;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingSdpAnswer;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingSdpOffer;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingStartRequest;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingStartResponse;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingStopRequest;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingTakeOverNotification;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingTakeoverRequest;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbRanger;
import com.intel.unite.unite4.Libs.ScreenCapture.ScreenCapture;
import com.intel.unite.unite4.MultipleHubsFoundActivity;
import com.intel.unite.unite4.PinEntryActivity;
import com.intel.unite.unite4.SplashScreenActivity;
import com.intel.unite.unite4.UntrustedRangerActivity;
import com.intel.unite.unite4.Utils.EnterpriseTrustException;
import com.intel.unite.unite4.Utils.Log;
import com.intel.unite.unite4.Utils.NetworkChangeReceiver;
import com.intel.unite.unite4.WelcomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientV4Service extends Service
{
    static final String TAG = "ClientServiceV4";

    /**
     * Notification id shared by the foreground notification, both local annotation button variants
     * and the cancel in Disconnect, so each of them replaces or removes the same entry.
     */
    private final static int ONGOING_NOTIFICATION_ID = 1324;

    /**
     * Handed out by onBind; clients cast it to LocalBinder to reach this instance directly, so
     * public methods run on the caller's thread unless they move themselves off it.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Room database built once in setHelper; AsyncUpdateUserRangerSettings waits for it to appear,
     * and many ranger lookups read it without a null check, so setHelper must run before them.
     */
    private AppDatabase db;

    /**
     * Result of CryptoHelper.CreateAuthToken over the PIN and the hub's certificate hash, set in
     * ConnectEx only when a PIN is given and kept across connections.
     */
    private String certificateHash = null;

    /**
     * Queue for outgoing commands; AsyncSendCommand adds to it and drains it on a background task,
     * and the config response hands it the hub state so the hub's maximum message size reaches it.
     */
    private final CFCCommandSender sender = new CFCCommandSender();

    private ClientServiceHelper _helper;
    private ErrorHelper _errorHelper;
    /**
     * Cleared by resetServerVersion together with the ranger client's version checker.
     */
    private FutureTask<Boolean> _serverVersionFuture;
    /**
     * Hub description as key/value pairs from Hub.toArrayMap; AsyncConnect rebuilds the Hub from
     * it, and an "ERROR" key makes AsyncConnect show a PIN lookup error before it tries to connect
     * anyway.
     */
    private ArrayMap<String, String> _connectParams;

    /**
     * Created once by setHelper, so null until then; Disconnect sets it back to null only when the
     * service is shutting down.
     */
    private RangerV4Client _rangerClient = null;

    private TelemetryLogger telemetryLogger = null;

    /**
     * Ranger authorization token; its token string goes into the user setup request once the hub
     * accepts us, so the accepting branch of the auth response needs it non-null.
     */
    private AuthToken _authToken = null;

    // state for the current connection
    private ConnectUIHelper _connectUIHelper = null;
    /**
     * Per-connection model created in ConnectEx once a socket opens and set to null by Disconnect;
     * the receive thread, background tasks and screens all read it, so code that can run after a
     * disconnect checks it for null first.
     */
    private HubState hubState;
    private HubPresentation currentViewing = null;  //  presentation we're currently viewing

    public ClientV4Service ()
    {
        // The logger needs the database and ranger client, so it is created in setHelper instead
        // of here.
        telemetryLogger = null;
    }

    /**
     * Set through setShuttingDown; while true, Disconnect also drops the ranger client and stops
     * the service.
     */
    private boolean shuttingDown = false;

    private boolean bound;

    /**
     * Tears down the current connection and can run from any thread and more than once: it removes
     * the ongoing notification, stops and releases the screen capture, asks an active session
     * screen to close, clears the per-connection state (PIN, hub state, viewed presentation,
     * heartbeat), and stops the receive loop by clearing mRun and closing the socket. ConnectEx
     * calls it after its loop and on errors, so the same teardown follows every connection end.
     */
    public void Disconnect () {

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(ONGOING_NOTIFICATION_ID);

        // The capture is released under the same lock the message parsers take, so a message
        // handled on the receive thread can't use a capture being torn down here; StopCapturing
        // and CleanupSession run only while presenting, forceStop runs whenever a capture exists.
        synchronized (_screenCaptureMutex) {
            if (_screenCapture != null) {
                if (_screenCapture.isPresenting()) {
                    _screenCapture.StopCapturing();
                    _screenCapture.CleanupSession();
                }
                _screenCapture.forceStop();
                _screenCapture = null;
            }
        }

        // The session screen must be closed on the main thread; the helper is checked again inside
        // the posted task because it can be replaced or cleared before the task runs.
        if (_connectUIHelper != null && _connectUIHelper instanceof ActiveSessionActivity) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (_connectUIHelper != null && _connectUIHelper instanceof ActiveSessionActivity) {
                    ((ActiveSessionActivity) _connectUIHelper).closeSession();
                }
            });
        }

        if (_rangerClient != null) {
            _rangerClient.resetVersion();
        }

        // Resetting secondCall lets the next AsyncConnect reach ConnectEx; while it stays true
        // every further connect attempt only logs that it was called twice.
        secondCall = false;
        _pin = null;
        currentViewing = null;
        hubState = null;
        lastScreenDimension = null;
        // Clearing mRun ends the while loop in ConnectEx once the current read returns, and
        // clearing runHeartbeat keeps SendDelayedHeartbeatRequests from scheduling another beat.
        mRun = false;
        runHeartbeat = false;
        final SSLSocket closing = hubSocket; // closed off the main thread; ends the receive loop's read
        if (closing != null) AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> { try { closing.close(); } catch (IOException ignored) { } });
        // Only after setShuttingDown(true): the ranger client is dropped, so a later setHelper
        // builds a new one, and the service stops itself.
        if (shuttingDown) {
            _rangerClient = null;
            stopService();
        }
    }

    /**
     * Either the connect screen or the active session screen; several paths cast it to
     * ActiveSessionActivity or BaseV4Activity, so the object passed here decides which UI
     * callbacks work.
     */
    public void setConnectUIHelper (ConnectUIHelper connectUIHelper) {

        this._connectUIHelper = connectUIHelper;
    }

    public AppDatabase getDb() {
        return db;
    }

    private void setDb(AppDatabase inDatabase) {
        db = inDatabase;
    }

    /**
     * Starts LaunchActivity marked as launched from the menu; NEW_TASK is required because a
     * service has no task of its own, and a receiver for connectivity changes is registered before
     * the start.
     */
    public void runLaunchActivity()
    {
        // Kick off the launcher activity
        Intent launchActivity = new Intent(this, LaunchActivity.class);
        launchActivity.putExtra("LaunchFromMenu",  true);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);

        this.startActivity(launchActivity);
    }

    /**
     * Shows the hub picker when a PIN lookup returned more than one hub; NEW_TASK is needed to
     * start an activity from the service.
     */
    private void runMultipleHubActivity()
    {
        Log.d("ClientServiceV4", "Running multiple hub activity");

        Intent multipleHubActivity = new Intent(getBaseContext(), MultipleHubsFoundActivity.class);
        multipleHubActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.startActivity(multipleHubActivity);
    }

    // builds hubs from the cached pin data of the ranger client
    public ArrayList<Hub> getPinnedHubs () {
        // One Hub per cached map, so an empty cache gives an empty list; the ranger client must
        // already exist, which means setHelper has run.
        ArrayList<ArrayMap<String,String>> pins = _rangerClient.GetCachedPinData();
        ArrayList<Hub> hubs = new ArrayList<Hub>();

        for (ArrayMap<String,String> pin : pins) {
            hubs.add(new Hub(pin));
        }

        return hubs;
    }

    /**
     * Unlike asyncSyncRanger, this writes the ranger to the database before the task adds it to
     * the ranger client and makes it the used one.
     */
    private void asyncSaveAndSyncRanger(Ranger inRanger, RangerSyncListener listener) {
        AsyncUpdateUserRangerSettings asuurs = new AsyncUpdateUserRangerSettings(inRanger, listener);
        asuurs.saveFirst();
        asuurs.execute();
    }

    /**
     * Adds the ranger and makes it the used one on a background task, then calls the listener,
     * without saving it first.
     */
    public void asyncSyncRanger(Ranger inRanger, RangerSyncListener listener) {

        (new AsyncUpdateUserRangerSettings(inRanger, listener)).execute();
    }

    /**
     * Used by updateUrlData: with goToSplash true the splash screen opens after the ranger is
     * selected, so the app starts over with the new ranger.
     */
    private void asyncSyncRanger(Ranger inRanger, boolean goToSplash) {

        (new AsyncUpdateUserRangerSettings(inRanger, goToSplash)).execute();
    }

    /**
     * Background task that waits for the database, optionally saves the ranger, adds it to the
     * ranger client and selects it without the second flag set, then calls the listener or opens
     * the splash screen. The two constructors pick between a listener and the splash flag, so one
     * instance does only one of the two.
     */
    private class AsyncUpdateUserRangerSettings extends AsyncTask<Void, Void, Void> {

        final Ranger inRanger;
        RangerSyncListener listener;
        boolean goToSplash = false;
        boolean willSaveFirst = false;

        AsyncUpdateUserRangerSettings(Ranger inRanger, RangerSyncListener listener) {

            this.inRanger = inRanger;
            this.listener = listener;
        }

        AsyncUpdateUserRangerSettings(Ranger inRanger, boolean goToSplash) {

            this.inRanger = inRanger;
            this.goToSplash = goToSplash;
        }

        void saveFirst() { willSaveFirst = true; }

        @Override
        protected Void doInBackground(Void... voids) {
            // Waits at most 5 x 500 ms = 2.5 s for setHelper to build the database; an interrupted
            // sleep doesn't count toward the five tries.
            int triesWaiting = 0;
            while (db == null && triesWaiting < 5) {
                try {
                    Thread.sleep(500);
                    triesWaiting += 1;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted when trying to update ranger settings");
                }
            }

            // Still no database after the wait: the task ends without calling the listener or
            // opening the splash screen.
            if (db == null) {
                return null;
            }

            if (inRanger != null) {

                // saveFirst() sets the flag; the write happens before addRanger and useRanger take
                // the ranger in.
                if (willSaveFirst) getRangerClient().saveRanger(inRanger);

                getRangerClient().addRanger(inRanger);
                getRangerClient().useRanger(inRanger, false);
            }
            if (listener != null) {
                listener.onSyncComplete();
            }
            // Started from the background thread with NEW_TASK, using the user config's context to
            // build the intent.
            if (goToSplash) {
                Intent intent = new Intent(_helper.getUserConfig().getContext(), SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return null;
        }
    }

    /**
     * Opens the screen shown when a ranger call throws EnterpriseTrustException, as a new task
     * because it starts from the service.
     */
    private void goToUntrustedRanger(EnterpriseTrustException exception) {

        UserConfig config = _helper.getUserConfig();

        Intent intent = new Intent(config.getContext(), UntrustedRangerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /*
     * Handle the binding to the service
     * @param intent The intent associated with the binding
     * @return A binder that can host the service instance
     */
    @Override
    public IBinder onBind(Intent intent) {

        // Marks the service bound and returns the same binder on every bind.
        bound = true;
        return mBinder;
    }

    /**
     * In-process binder: callers get the service object itself and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {

        public ClientV4Service getService()
        {
            // Return this instance of LocalService so clients can call public methods
            return ClientV4Service.this;
        }
    }

    /**
     * Last parameter map passed from a link; connectToHub forwards each of its keys as a query
     * parameter when handing a version 3 hub to the older client.
     */
    private ArrayMap<String, String> passedUrlData = null;

    /**
     * Applies parameters from an opened link; null input is ignored. A "disconnect" key ends a
     * live connection and stops here. Otherwise "url" (forced to https) replaces the ranger list
     * with one built from url, orgId and orgName, then "pin", "meetingId", "moderatorToken" and
     * "token", "machineName", and "email" with "otp" are applied in that order.
     */
    public void updateUrlData(ArrayMap<String, String> urlData ) {

        if (urlData == null)
            return;
        passedUrlData = urlData;

        // disconnect params, no other params should be appended to this url
        if (urlData.get("disconnect") != null) {
            // Without a live connection the disconnect key falls through and the remaining keys
            // are still processed.
            if (getHubState() != null) {
                Disconnect();
                return;
            }
        }
        String orgId = null;
        if (urlData.get("url") != null) {
            Ranger currentUsedRanger = null;
            if (_rangerClient != null) {
                currentUsedRanger = _rangerClient.getUsedRanger();
            }
            //forcing https
            String newUrl = urlData.get("url").replace("http://", "https://");
            urlData.put("url", newUrl);
            Ranger urlPassedRanger = new Ranger(urlData.get("url"), urlData.get("orgId"), 4);
            urlPassedRanger.setOrgName(urlData.get("orgName"));

            getRangerClient().clearRangers();

            //same ranger: update it with newest setting, but don't take us anywhere.
            if (currentUsedRanger == null || !currentUsedRanger.getOrgId().equals(urlData.get("orgId")) ||
                    !(currentUsedRanger.getUrl().equals(urlData.get("url")) ||
                            currentUsedRanger.getUrl().equals(urlData.get("url") + "/"))) {
                this.asyncSyncRanger(urlPassedRanger, true);
            } else {
                this.asyncSyncRanger(urlPassedRanger, false);
            }
        } else if (urlData.get("orgId") != null) {
            // An orgId is only kept here when no url was given; it is read again only by the
            // meetingId step below.
            orgId = urlData.get("orgId");
        }
        if (urlData.get("pin") != null) {
            // Stored directly, without setPin's six-character check.
            _pin = urlData.get("pin");
        }

        //set meetingId, if given
        if (urlData.get("meetingId") != null) {
            // Stored in the ranger client, where ConnectEx puts it into the auth request and
            // connectToHub forwards it to a version 3 hub.
            getRangerClient().setMeetingId(urlData.get("meetingId"));
            // Only when the link named an org without a url and a database and used ranger already
            // exist: the stored settings for that org are reloaded, keeping the meeting id just
            // set when the session screen is closed.
            if (orgId != null && db != null && getUsedRanger() != null) {
                AsyncLoadPreviouslyKnownRangerSettings alprks = new AsyncLoadPreviouslyKnownRangerSettings(orgId);
                alprks.SetWipeMeetingId(false);
                alprks.execute();
            }
        }

        // Both keys store the token on the ranger for the link's org; when both are present,
        // "token" is applied last and wins.
        if (urlData.get("moderatorToken") != null) {
            setModeratorToken(urlData.get("moderatorToken"), urlData.get("orgId"));
        }
        if (urlData.get("token") != null) {
            setModeratorToken(urlData.get("token"), urlData.get("orgId"));
        }
        //set email, otp and machinename if using otp provisioning
        String email = null;
        if (urlData.containsKey("email")) {
            email = urlData.get("email");
        }
        if (urlData.containsKey("machineName")) {
            _helper.getUserConfig().setMachineName(urlData.get("machineName"));
        }
        String otp = null; //urlparam is string, as we derive UUID
        if (urlData.containsKey("otp")) {
            otp = urlData.get("otp");
        }
        // OTP provisioning needs both values: an email plus an otp that parses as a UUID stores
        // the email and otp and opens the welcome screen; every other combination, including an
        // email alone (UUID.fromString(null) throws and is caught), shows the incorrect-OTP toast.
        if (otp != null || email != null) {
            UUID otpId = null;
            try {
                otpId = UUID.fromString(otp);
            } catch (Exception e) {
                Log.d("ClientServiceV4", "Error parsing url OTP");
            }
            if (otpId != null && email != null) {
                _helper.getUserConfig().setEmailAddress(email);
                _rangerClient.setOtp(otpId);
                Intent welcomeActivity = new Intent(_helper.getUserConfig().getContext(), WelcomeActivity.class);
                welcomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(welcomeActivity);
            } else {
                _errorHelper.sendToast(getString(R.string.incorrect_otp_url_v4));
            }
        }
    }

    public ArrayMap<String, String> getUrlData() { return passedUrlData; }

    /**
     * Clears the meeting id in the ranger client and in the stored link data so a later connect
     * doesn't reuse it; called when the hub denies access.
     */
    public void eraseMeetingId() {
        _rangerClient.setMeetingId(null);
        if (passedUrlData != null) {
            passedUrlData.remove("meetingId");
        }
    }

    /**
     * Must run before the service is used. It stores the helper and, only while no ranger client
     * exists, opens the Room database "unite_db" with the migration chain from version 2 to 10,
     * points the log at it, creates the ranger client and telemetry logger, and adds the default
     * version 3 ranger. Later calls only replace the helper.
     */
    public void setHelper (ClientServiceHelper helper) {
        Log.d(TAG, "setHelper runs here");

        _helper = helper;

        if (_rangerClient == null) {

            if (getDb() == null) {
                AppDatabase inDb = Room.databaseBuilder(_helper.getUserConfig().getContext(),
                        AppDatabase.class, "unite_db")
                        .addMigrations(AppDatabase.MIGRATION_2_3)
                        .addMigrations(AppDatabase.MIGRATION_3_4)
                        .addMigrations(AppDatabase.MIGRATION_4_5)
                        .addMigrations(AppDatabase.MIGRATION_5_6)
                        .addMigrations(AppDatabase.MIGRATION_6_7)
                        .addMigrations(AppDatabase.MIGRATION_7_8)
                        .addMigrations(AppDatabase.MIGRATION_8_9)
                        .addMigrations(AppDatabase.MIGRATION_9_10)
                        .build();

                setDb(inDb);

                Log.setDb(inDb);
            }

            db.setUserConfig(_helper.getUserConfig());

            _rangerClient = new RangerV4Client(_helper.getUserConfig(), getDb(), true);
            telemetryLogger = new TelemetryLogger(getDb(), _rangerClient, _authToken);
            _rangerClient.addDefaultVersion3Ranger();

        }
        SSLConnection.allowAnyHostName();
    }

    /**
     * Passing null clears the helper only when origin is the one currently set, so a screen
     * removing its own helper doesn't remove one that another screen installed after it.
     */
    public void setErrorHelper(ErrorHelper errorHelper, ErrorHelper origin) {

        if (errorHelper == null) {
            if (_errorHelper == origin) {
                _errorHelper = null;
            }
            return;
        }
        _errorHelper = errorHelper;
    }

    /**
     * Set while this client asks to lock or unlock; the lock status handler then shows a toast
     * instead of a notification and clears it again.
     */
    boolean isLocking = false;

    public void setIsLocking(boolean newLockStatus) {
        isLocking = newLockStatus;
    }

    /**
     * Drops the token held by the service and by the used ranger, then saves and syncs that ranger
     * in the background; a used ranger must exist.
     */
    public void resetAuthToken() {

        //cleanup
        setAuthenticationToken(null);
        Ranger toBeReset = getUsedRanger();
        toBeReset.setAuthToken(null);
        asyncSaveAndSyncRanger(toBeReset, null);
    }

    /**
     * Makes the ranger client check the server version again and forgets the pending check.
     */
    public void resetServerVersion () {
        _rangerClient.resetServerVersionChecker();
        _serverVersionFuture = null;
    }

    /**
     * True from runClientAuthentication until AsyncGetAuthToken has reused or requested a token;
     * clientIsAuthenticating reports it.
     */
    private boolean pendingAuthentication = false;

    /**
     * Requests a token for the configured email with the OTP set from a link; the OTP must already
     * be set, since toString is called on it directly.
     */
    public void runClientAuthentication () {

        if (_helper != null) {
            Log.d(TAG, "getting auth token");
            pendingAuthentication = true;
            (new AsyncGetAuthToken(_helper.getUserConfig().getEmailAddress(), _rangerClient.getOtp().toString())).execute();
        } else {
            Log.d(TAG, "helper is null, not running");
        }
    }

    /**
     * Requests a token for the given email without an auto-pair id.
     */
    public void runClientAuthentication (String emailAddress) {

        if (_helper != null) {
            Log.d(TAG, "getting auth token");
            pendingAuthentication = true;
            (new AsyncGetAuthToken(emailAddress)).execute();
        } else {
            Log.d(TAG, "helper is null, not running");
        }
    }
    /**
     * Requests a token for the email together with an auto-pair id, which AsyncGetAuthToken passes
     * on to the ranger.
     */
    public void runClientAuthentication (String emailAddress, String autoPairId) {

        if (_helper != null) {
            Log.d(TAG, "getting auth token");
            pendingAuthentication = true;
            (new AsyncGetAuthToken(emailAddress, autoPairId)).execute();
        } else {
            Log.d(TAG, "helper is null, not running");
        }
    }

    /**
     * Keeps the telemetry logger on the same token; setHelper must have created the logger first.
     */
    public void setAuthenticationToken (AuthToken authToken) {
        _authToken = authToken;
        telemetryLogger.setAuthToken(authToken);
    }

    public boolean clientIsAuthenticating () {

        return pendingAuthentication;
    }

    /**
     * Returns "Pending" when no token is held or the ranger fails the trust check; otherwise
     * refreshes the token's status from the ranger and returns it. On "Active" the token, email
     * and ranger url go into the user config and the used ranger, and the stored ranger row gets
     * the email, machine name and encrypted token wherever they differ before it is saved.
     */
    public String clientAuthenticated () {  //used to check and refresh the auth token status

        String status = "Pending";
        if (_authToken != null) {
            try {
                _rangerClient.updateAuthorizationTokenStatus(_authToken);
            } catch (EnterpriseTrustException e) {
                goToUntrustedRanger(e);
                return status;
            }
            status = _authToken.getStatus();

            Log.d(TAG, "authcode status: " + _authToken.getStatus());

            if ("Active".equals(status)) {
                _helper.getUserConfig().setRangerToken(_authToken.getAuthorizationToken());
                _helper.getUserConfig().setEmailAddress(_authToken.getEmailAddress());
                _helper.getUserConfig().setRangerTokenUrl(_authToken.getRangerUrl());

                Ranger ranger = _rangerClient.getUsedRanger();
                ranger.setAuthToken(_authToken.getAuthorizationToken());
                if (ranger.getOrgId() != null) {
                    // Room refuses database access on the main thread unless the builder allows
                    // it, and setHelper's builder doesn't, so this method must be called from a
                    // background thread; the row is expected to exist for the used ranger's org.
                    DbRanger dbRanger = db.dbRangerDao().loadRanger(ranger.getOrgId());
                    // keep the stored token values in line with the current auth token
                    if (dbRanger.getAuthTokenEmail() == null || !dbRanger.getAuthTokenEmail().equals(_authToken.getEmailAddress())) {
                        dbRanger.setAuthTokenEmail(_authToken.getEmailAddress());
                    }
                    if (dbRanger.getAuthTokenMachineName() == null || !dbRanger.getAuthTokenMachineName().equals(_authToken.getMachineName())) {
                        dbRanger.setAuthTokenMachineName(_authToken.getMachineName());
                    }

                    // The stored token is decrypted and compared, so an unchanged token isn't
                    // encrypted and written again.
                    String tempResponse = null;
                    if (dbRanger.getAuthTokenString() != null) {
                        tempResponse = dbRanger.getDecryptedAuthToken(_helper.getUserConfig());
                    }
                    if (tempResponse == null || !tempResponse.equals(_authToken.getAuthorizationToken())) {
                        dbRanger.setAuthTokenEncryptedString(_helper.getUserConfig(), _authToken.getAuthorizationToken());
                    }
                    db.dbRangerDao().update(dbRanger);
                }
            }
        }
        return status;
    }

    /**
     * Saves and syncs the used ranger in the background.
     */
    public void syncUsedRanger() {
        asyncSaveAndSyncRanger(getUsedRanger(), null);
    }

    // Clears the auth token of the ranger, locally and in the ranger client
    public void clearAuthToken(Ranger ranger) {

        // Cleared on the caller's thread first so readers see no token at once; the background
        // task then clears it again and through the ranger client.
        ranger.clearAuthToken();

        new AsyncClearAuthToken(ranger).execute(ranger.getOrgId());
    }

    /**
     * Clears the ranger's token through the ranger client off the main thread.
     */
    private class AsyncClearAuthToken extends AsyncTask<String, Void, Void> {

        final Ranger ranger;

        @Override
        protected Void doInBackground(String... params) {

            ranger.setAuthToken(null);
            getRangerClient().clearAuthToken(ranger);
            return null;
        }

        AsyncClearAuthToken(Ranger inRanger) {

            ranger = inRanger;
        }
    }

    // returns a clientuuid only if connected, otherwise null
    public UUID currentClientUUID () {

        // Null when there is no hub state or the hub hasn't named our user yet, for example before
        // the session context response arrives.
        if (getHubState() == null || getHubState().getCurrentUser() == null) {  // we're not connected
            return null;
        }
        return getHubState().getCurrentUser().Id;
    }

    /**
     * Created by initScreenCapture; holds the session id from the start response and the block
     * index counters that ViewerData and ShareScreen read.
     */
    private ScreenSharingState screenSharingState = null;

    public UUID getCurrentScreenShareSession () {
        // return the session in which the client is sharing with the hub, or null if it isn't sharing
        if (screenSharingState == null) {
            return null;
        } else {
            return screenSharingState.getSessionId();
        }
    }


    /**
     * True from sendSdpOffer until an SDP answer arrives; the retry timer keeps firing while it is
     * set.
     */
    private boolean pendingSdpOffer = false;
    /**
     * Retry timer for the SDP offer; at most one exists, and it cancels and clears itself once no
     * answer is pending or the hub state is gone.
     */
    private Timer pendingSdpTimer = null;

    /**
     * PIN for the next connect; Disconnect clears it and an accepted auth response sets it to an
     * empty string.
     */
    private String _pin;
    public String getPin() { return _pin; }
    /**
     * pin must be non-null because its length is read directly; "12345" leaves the previous value
     * in place, while "123456" is stored.
     */
    public void setPin(String pin) {    //Only set the value if it looks valid
        if (pin.length() == 6) {
            _pin = pin;
        }
    }

    /**
     * Stores the PIN and looks it up on the thread pool; the lookup's result then decides between
     * connecting, the hub picker and an error.
     */
    public void connectWithPin (String pin) {
        setPin(pin);
        (new AsyncLookupPin()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Probes the hub's addresses in the background and connects to the first that opens.
     */
    public void connectWithHub (Hub hub) {
        _connectParams = hub.toArrayMap();
        (new AsyncTestAndConnectHub()).execute(hub);
    }

    //returns null if no url is given, throws if the connection fails, otherwise returns the connected socket
    private SSLSocket getSocket(String url, final Hub connectHub)
            throws Exception {
        // Opens a TLS socket to url at the hub's port with a 1000 ms connect timeout, then checks
        // the host name against the session; a host that fails the check closes the socket and
        // throws.
        if (url == null) return null;
        Integer port = connectHub.getPort();

        SSLContext sc;
        // TLS 1.3 is requested from Android 10 (API 29) up, TLS 1.2 below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            sc = SSLContext.getInstance("TLSv1.3");
        } else {
            sc = SSLContext.getInstance("TLSv1.2");
        }

        // Trust manager that checks the server certificates against the hub certificate hash, when one is known,
        // and against the platform's trust store when none is
        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain,
                                                   final String authType) {
                        Log.e("X509", "checkClientTrusted "+authType);
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain,
                                                   final String authType)
                            throws CertificateException {

                        Log.e("X509", "checkServerTrusted "+authType);

                        // With a certificate hash, each certificate in the chain is digested with
                        // the hub's algorithm and its hex string compared to the hash, and the
                        // first mismatch fails the handshake; without one, the platform's default
                        // trust manager decides.
                        if (connectHub.certHash != null) {
                            for (X509Certificate x509Certificate : chain) {
                                MessageDigest md = null;
                                try {
                                    md = MessageDigest.getInstance(connectHub.getJavaCompatibleCertificateAlgorithm());
                                } catch (NoSuchAlgorithmException e) {
                                    throw new CertificateException("No such algorithm found when comparing certs: " + e.getMessage());
                                }
                                md.update(x509Certificate.getEncoded());
                                String certId = CFCCommand.byteArrayToHexString(md.digest());
                                if (!certId.equals(connectHub.certHash)) {
                                    throw new CertificateException("Failed advanced hub certificate verification check");
                                }
                            }
                        } else {
                            TrustManagerFactory platform;
                            try {
                                platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                platform.init((KeyStore) null);
                            } catch (GeneralSecurityException e) {
                                throw new CertificateException("No platform trust manager: " + e.getMessage());
                            }
                            ((X509TrustManager) platform.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        // No key managers are given, so the client presents no certificate of its own.
        sc.init(null, trustAllCerts, new SecureRandom());

        SSLSocketFactory ssf = sc.getSocketFactory();

        SSLSocket socket = (SSLSocket) ssf.createSocket();
        SocketAddress socketAddress = new InetSocketAddress(url, port);
        // A SocketTimeoutException from this connect is what ConnectEx treats as a bad address
        // before moving to the next one.
        socket.connect(socketAddress, 1000);
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        if(hv.verify(url, socket.getSession())) {
            return socket;
        } else {
            socket.close();
            throw new Exception("Host " + url + " was not verified");
        }

    }

    //returns whether or not a meetingId is set in rangerclient object
    public Boolean hasMeetingId () {
        // True only for a non-empty meeting id; false before setHelper has created the ranger
        // client.
        if (_rangerClient != null && _rangerClient.getMeetingId() != null && !_rangerClient.getMeetingId().equals("")) {
            return true; }
        return false;
    }

    /**
     * Asks the ranger for the hub of the meeting in progress; null without a ranger client, when
     * none is found, or after a trust failure.
     */
    public Hub foundMeetingRanger () {
        if (_rangerClient != null) {
            try {
                return _rangerClient.meetingIdInProgress();
            } catch (EnterpriseTrustException e) {
                goToUntrustedRanger(e);
            }
        }
        return null;
    }

    /**
     * Posts the error to the main thread; the helper is checked again when the task runs because a
     * screen can detach in between.
     */
    private void showError (final UniteError error) {

        try {
            if (_errorHelper != null) {
                Runnable runnable = () -> {
                    if (_errorHelper != null) _errorHelper.presentError(error);
                };
                final Handler handler = new Handler(getMainLooper());
                handler.post(runnable);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception showing displaying error: " + e.toString());
        }
    }

    /**
     * Tells the connect UI on the main thread that connecting began, with the version 4 server
     * link.
     */
    private void connectingToServer () {
        if (_connectUIHelper != null) {
            Runnable runnable = () -> _connectUIHelper.connectingToServer(_helper.getUserConfig().getServerLink(4));
            final Handler handler = new Handler(getMainLooper()); handler.post(runnable);
        }
    }

    private void connectedToServer () {
        if (_connectUIHelper != null) {
            Runnable runnable = () -> _connectUIHelper.connectedToServer();
            final Handler handler = new Handler(getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Runs ConnectEx on a pool thread; secondCall lets only one run go through until Disconnect
     * resets it, so a second connect request meanwhile only logs.
     */
    private class AsyncConnect extends AsyncTask <Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Log.i(TAG, "Initializing - AsyncConnect");
            if (secondCall == true) {
                Log.d(TAG, "AsyncConnect called twice");
            } else {
                secondCall = true;
                Log.i(TAG, "CONNECT");
                // An error placed in the data by the lookup is shown, but the connection is still
                // attempted with the remaining values.
                if (_connectParams.containsKey("ERROR")) {
                    ClientV4Service.this.showError(new UniteError(UniteError.UE_PIN_LOOKUP_ERROR, _connectParams.get("ERROR") ) );
                }

                Hub connectHub= new Hub();
                connectHub.fromArrayMap(_connectParams);

                // Blocks this pool thread for the whole session, until the receive loop ends.
                ConnectEx(_pin, _resetHub, connectHub);
            }

            return 1;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            Log.i("Finishing", "AsyncConnect");
        }
    }

    private void RequestConfig () {
        // Sent after user setup; its response fills the displays and may set the maximum message
        // size.
        AsyncSendCommand(new CFCConfigRequest());
    }

    public void UnlockHub()
    {
        AsyncSendCommand(new CFCUnlockRequest());
        Log.d(TAG, "in unlock request");
    }

    public void LockHub()
    {
        AsyncSendCommand(new CFCLockRequest());
        Log.d(TAG, "in lock request");
    }

    /**
     * Reads the hub state directly, so it must only run while connected; any status other than
     * LOCKED gives "Unlocked".
     */
    public String GetLockStatus()
    {
        // return "Locked" if LockStatus == LockStatus.Locked
        // return "Unlocked" otherwise
        String lockStatus = "Unlocked";

        if (hubState.getLockStatus() == LockStatus.LOCKED)
        {
            lockStatus = "Locked";
        }
        if (hubState.getLockStatus() == LockStatus.UNLOCKED)
        {
            lockStatus = "Unlocked";
        }

        return lockStatus;
    }

    /**
     * Null before setHelper has created the ranger client, or when no ranger is in use.
     */
    public Ranger getUsedRanger() {
        return _rangerClient == null ? null : _rangerClient.getUsedRanger();
    }

    public void clearUsedRanger() {
        if (_rangerClient != null) {
            _rangerClient.clearUsedRanger();
        }
    }

    /**
     * Loads the stored token for the ranger's org and returns it only when the ranger confirms it;
     * null when nothing is stored, the check fails, or the trust check throws. Reads the database
     * on the calling thread.
     */
    public AuthToken getValidRangerAuthentication (Ranger ranger) {

        DbRanger dbRanger = db.dbRangerDao().loadRanger(ranger.getOrgId());
        AuthToken authToken = null;

        if (dbRanger != null) {
            authToken = dbRanger.getAuthToken(_helper.getUserConfig());
        }

        if (authToken != null) {
            try {
                if (_rangerClient.updateAuthorizationTokenStatus(authToken)) {
                    return authToken;
                }
            } catch (EnterpriseTrustException e) {
                goToUntrustedRanger(e);
            }
        }

        return null;
    }

    /**
     * Name (or address) of the last hub connected to and its reset flag, so
     * connectToServer(Boolean) can reconnect with a new reset choice.
     */
    private String _prevHubName = null;
    private Boolean _resetHub = null;

    /**
     * Reconnects to the last hub with the given reset flag; does nothing before any connect has
     * happened.
     */
    public void connectToServer(Boolean resetHub) {
        if (_prevHubName != null) {
            connectToServer(_prevHubName, resetHub);
        }
    }

    /**
     * Calls the UI helper directly, unlike connectingToServer() which posts to the main thread;
     * its callers here run from onPostExecute, which is on the main thread. Then it remembers hub
     * and flag and starts AsyncConnect on the pool.
     */
    private void connectToServer(String hub, Boolean resetHub) {
        _connectUIHelper.connectingToServer(hub);

        _prevHubName = hub;
        _resetHub = resetHub;

        (new AsyncConnect()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Guards AsyncConnect against running ConnectEx twice; Disconnect resets it.
     */
    private boolean secondCall = false;

    /**
     * Ignored while a receive loop runs. A version 3 hub is handed to the older client through a
     * "connect" URI and that client's launch activity; a version 4 hub goes to connectToServer;
     * other versions do nothing.
     */
    public void connectToHub(Hub hubToConnect) {

        if (mRun == true) {
            return;
        }

        if (hubToConnect.version == 3) {
            Uri.Builder builder = new Uri.Builder();

            if (passedUrlData != null) {
                for (String key : passedUrlData.keySet()) {
                    builder.appendQueryParameter(key, passedUrlData.get(key));
                }
            }

            // The authority is "<first address>:<port>" with path "connect"; its query holds the
            // link parameters first, then hubcert, pin, and the meeting id with the ranger url
            // when one is set.
            builder.encodedAuthority(hubToConnect.getUrls().get(0) + ":" + hubToConnect.getPort()).appendPath("connect")
                    .appendQueryParameter("hubcert", hubToConnect.certHash);

            if (_pin != null) {
                builder.appendQueryParameter("pin", _pin);
            } else {
                // With no PIN the literal text "null" is sent as the pin value.
                builder.appendQueryParameter("pin", "null");
            }

            if (_rangerClient.getMeetingId() != null) {
                builder.appendQueryParameter("meetingId", _rangerClient.getMeetingId());
                // The meeting id travels together with the version 3 ranger's url.
                builder.appendQueryParameter("rangerUrl", _rangerClient.getRangerV3().getUrl());
            }

            UniteApplication app = (UniteApplication)UniteApplication.getInstance(getBaseContext());

            //start client service v3
            app.Bind3Service();

            Intent intent = new Intent(this, com.intel.unite.unite3.LaunchActivity.class);
            intent.setData(builder.build())
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("target", "allUsers")
                    .putExtra("versionOnly", "3")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The meeting id now belongs to the older client, so it is cleared here to keep a
            // later version 4 connect from using it.
            getRangerClient().setMeetingId(null);
            startActivity(intent);


        } else if (hubToConnect.version == 4) {
            // The connect data come from the hub itself here, replacing any data from an earlier
            // lookup.
            _connectParams = hubToConnect.toArrayMap();
            (ClientV4Service.this).connectToServer(hubToConnect.name, false);
        }
    }

    /**
     * Streams of the live socket; AsyncSendCommand and sendAppMessage write to output, so sending
     * only works after ConnectEx has set it.
     */
    private OutputStream output = null;
    private InputStream input = null;
    /**
     * The https address that actually connected; initScreenCapture hands it to ScreenCapture.
     */
    private URL usedAddress = null;
    private SSLSocket hubSocket = null;

    /**
     * Builds the auth request, tries the hub addresses in turn until a TLS socket opens, sends the
     * request, then reads messages on this thread until mRun is cleared. Each attempt is watched
     * by a 10-second timer. After the loop the service leaves the foreground and disconnects; if
     * no address connected, a notification and the PIN screen follow.
     */
    private void ConnectEx(String pin, Boolean resetHub, Hub connectHub) {
        currentlyConnecting = false;
        // A fresh source id for this connection, generated before any command is built.
        SourceIdSingleton.getInstance().generate();

        CFCAuthRequest authRequest = new CFCAuthRequest();

        if (pin != null) {
            // Only the token derived from the PIN and the hub certificate hash is sent, never the
            // PIN itself.
            certificateHash = CryptoHelper.CreateAuthToken(pin, connectHub.certHash);
            authRequest.AuthToken = certificateHash;
            authRequest.PinUsed = true;
        }

        if (hasMeetingId()) { //if a meeting id is set, use it
            String mId = getRangerClient().getMeetingId();
            if (mId != null && !mId.equalsIgnoreCase("")) {
                // UUID.fromString throws on a meeting id that isn't a UUID, and this runs before
                // the connect loop and its catch.
                authRequest.MeetingId = UUID.fromString(mId);

                // A meeting id without a PIN marks the request as not PIN-based.
                if (pin == null || pin.equalsIgnoreCase("")) {
                    authRequest.PinUsed = false;
                }
            }
        }

        // resetHub is unboxed here, so callers must not pass null.
        authRequest.ResetSession = resetHub;
        if (resetHub) {
            Log.d(TAG, "Auth request with session reset");
        }

        // Set before the first address is tried, so receive keeps looping and connectToHub refuses
        // a second connect during the attempts.
        mRun = true;
        ArrayList<String> hubAddresses = connectHub.getUrls();
        boolean connected = false;
        // try the addresses in turn until one of them connects
        for (int i = 0; i < hubAddresses.size() && !connected; i++) {
            try {
                currentlyConnecting = true;
                final Handler handler = new Handler(getMainLooper());
                // If currentlyConnecting is still true 10 s later (nothing has cleared it yet),
                // the attempt is torn down and, unless the session screen is up, a notification
                // and the PIN screen follow. The task runs on the main thread and clears the flag
                // either way.
                handler.postDelayed(() -> {
                    if(currentlyConnecting) {
                        ClientV4Service.this.Disconnect();
                        if(_connectUIHelper!=null && !(_connectUIHelper instanceof ActiveSessionActivity)) {
                            ClientV4Service.this.displayTemporaryNotification(getBaseContext().getString(R.string.unable_connect_hub_v4));

                            Intent connectActivity = new Intent(((BaseV4Activity) ClientV4Service.this._connectUIHelper).getApplicationContext(), PinEntryActivity.class);
                            connectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ClientV4Service.this.startActivity(connectActivity);
                        }
                    }
                    currentlyConnecting = false;
                }, 10 * 1000); // Connection attempts time out after 10 seconds

                // A timeout here moves on to the next address; any other failure shows an error
                // and disconnects, and the loop still tries the remaining addresses while nothing
                // has connected.
                SSLSocket socket = getSocket(hubAddresses.get(i), connectHub);
                hubSocket = socket;
                usedAddress = new URL("https://"+hubAddresses.get(i)+":"+connectHub.getPort());
                // Once true, no further address is tried, even after this session ends.
                connected = true;

                // Pending background telemetry is sent and cleared as soon as a socket opens; a
                // used ranger must exist.
                telemetryLogger.sendBackgroundLog(_rangerClient.getUsedRanger().getOrgId(), System.currentTimeMillis());
                telemetryLogger.clearBackgroundLog();

                output = socket.getOutputStream();
                input = socket.getInputStream();
                // A new hub state for this connection, created before the auth request goes out so
                // the reply finds it.
                hubState = new HubState();
                try {
                    AsyncSendCommand(authRequest);
                } catch (Exception e) {
                    Log.i(TAG, e.toString());
                }
                Log.i(TAG, "OK, sent verify command");

                // Listen for data from the hub
                while (mRun)
                    receive(input, authRequest);

                // Reached when mRun goes false: the streams and socket are closed here and
                // Disconnect clears the rest.
                try {
                    output.close();
                    input.close();
                    socket.close();
                    Log.i(TAG, "End of data, closing socket");
                    Disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (SocketTimeoutException e) {
                Log.d(TAG, "Tried bad address: " + hubAddresses.get(i));
            } catch (Exception e) {
                Log.e(TAG, "ConnectEx Outer Error 4" + e.toString());
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.server_disconnected_v4)));
                Disconnect();
            } finally {
                currentlyConnecting = false;
            }
        }
        // Runs after every address was tried or the session ended, so Disconnect may run a second
        // time; it can be repeated.
        stopForeground(true);
        Disconnect();

        // Only a failed connect from a screen other than the session screen leads back to PIN
        // entry; the session screen handles its own closing.
        if(!connected && _connectUIHelper!=null && !(_connectUIHelper instanceof ActiveSessionActivity)) {
            ClientV4Service.this.displayTemporaryNotification(getBaseContext().getString(R.string.unable_connect_hub_v4));

            Intent connectActivity = new Intent(((BaseV4Activity) ClientV4Service.this._connectUIHelper).getApplicationContext(), PinEntryActivity.class);
            connectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientV4Service.this.startActivity(connectActivity);
        }
    }

    /**
     * Chunks of split messages, keyed by module id and the low 16 bits of the command id, held
     * until that message's checksum chunk arrives.
     */
    private final ArrayMap<Pair<UUID, Integer>, ArrayList<byte[]>> partialMessages = new ArrayMap<>();
    /**
     * True while a background task drains the sender's queue; AsyncSendCommand starts a new task
     * only while it is false.
     */
    private boolean currentlySendingMessages = false;

    /**
     * Reads one message and routes it. A null stream or null message ends the loop. Ids up to
     * 0xFFFFFF are whole messages, larger ones are chunks. Read errors are matched by message
     * text: "i/o error during system call" and "connection timed out" disconnect and show a
     * timeout error, "connection reset" disconnects with a notification, and in every error case
     * an active session screen is asked to close.
     */
    public void receive(InputStream input, CFCAuthRequest authRequest) {

        if (input == null) {
            mRun = false;
            return;
        }

        try{
            // Blocks until a full message has been read, or until Disconnect closes the socket,
            // which throws into the catch below.
            ParsedMessageData commandData = MessageReceiver.receiveMessage(input, mRun);

            if (commandData == null) {
                mRun = false;
                return;
            }
            if (commandData.CommandId <= 0xFFFFFF) {
                routeMessage(commandData.ModuleId, commandData.CommandId, commandData.CMDData);
            } else {
                queuePartialMessage(commandData.ModuleId, commandData.CommandId, commandData.CMDData);
            }
        } catch (Exception e) {
            Log.e(TAG, "Connection error: " + e.toString());
            e.printStackTrace();
            String eString = e.getMessage();

            if (eString.toLowerCase().contains("i/o error during system call")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v4)));
            } else if (eString.toLowerCase().contains("connection reset")) {
                Disconnect();
                displayTemporaryNotification(getString(R.string.server_connection_error_v4));
            } else if (eString.toLowerCase().contains("connection timed out")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v4)));
            } else if (eString.toLowerCase().contains("connection reset")) {
                Disconnect();
                showError(new UniteError(UniteError.UE_SERVER_NOT_RESPONDING, getString(R.string.connection_timed_out_v4)));

            }
            Log.e(TAG, "receive error: " + eString);
            if (_connectUIHelper instanceof ActiveSessionActivity) {
                ((ActiveSessionActivity) _connectUIHelper).closeSession();
            }
        }
    }

    //dispatches well formed messages to the parser of their module
    private void routeMessage(UUID moduleId, int CommandId, byte[] CMDData) {
        // Remote view, screen sharing and core each have a parser here; messages for any other
        // module reach listeners through OnModuleMessageReceived with the raw payload.
        if (moduleId.equals(ModuleTypes.REMOTE_VIEW)) {
            parseRemoteViewCommand(CommandId, CMDData);
        } else if (moduleId.equals(ModuleTypes.SCREEN_SHARING)) {
            parseScreenSharingCommand(CommandId, CMDData);
        } else if (moduleId.equals(ModuleTypes.CORE)) {
            parseCoreCommand(CommandId, CMDData);
        } else {
            EventManager.FireEvent(EventsDefinitions.OnModuleMessageReceived, new OnModuleMessageReceivedEventArgs(CFCCommand.createProperUUID(moduleId), CommandId, CMDData));
        }
    }

    /**
     * Reassembles chunked messages. The bits from 28 up give the position: 4 adds a chunk, 2 is
     * the checksum that closes the message. Example: 0x40000012 >> 28 = 4 and 0x40000012 & 0xFFFF
     * = 0x12, so the data is stored under (module, 0x12); a later 0x20000012 gives 2 and assembles
     * the message. Other codes are logged and dropped.
     */
    private void queuePartialMessage(UUID moduleId, int CommandId, byte[] CMDData) {

        int commandPositionCode = CommandId >> 28;
        int newCommandId = CommandId & 0xFFFF;

        Pair<UUID, Integer> messageKey = Pair.create(moduleId, newCommandId);

        switch (commandPositionCode) {
            case 4:
                // message chunk, add it to the pieces collected so far
                Log.d(TAG, "Processing received message chunk");
                ArrayList<byte[]> messagePieces;
                if (partialMessages.containsKey(messageKey)) {
                    messagePieces = partialMessages.get(messageKey);
                } else {
                    messagePieces = new ArrayList<>();
                }
                messagePieces.add(CMDData);
                partialMessages.put(messageKey, messagePieces);
                break;
            case 2:
                // checksum chunk, assemble the pieces and route the full message if valid
                Log.d(TAG, "Processing received checksum chunk");

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                for (byte[] piece : partialMessages.get(messageKey)) {
                    try {
                        outputStream.write(piece);
                    } catch (Exception e) {
                        Log.e(TAG, "Error writing partial message bytes");

                    }
                }

                byte[] fullMessageData = outputStream.toByteArray();
                // The checksum is checked over the chunks joined in arrival order; a failing check
                // drops the message, and the stored chunks are removed in both cases.
                ChecksumMessage checksumCmd = ChecksumMessage.toCommand(CMDData, fullMessageData);
                if (checksumCmd.validChecksome) {
                    routeMessage(moduleId, newCommandId, fullMessageData);
                }
                partialMessages.remove(messageKey);
                break;
            default:
                Log.e(TAG, "Parse exception routing partial message");
                break;
        }
    }

    /**
     * Handles remote view messages: the full presentation list replaces the one in hub state,
     * started, updated and stopped notices edit it, and a frame response hands the first tile's
     * image to the UI helper. Each list change fires OnPresentationChange.
     */
    private void parseRemoteViewCommand(int CommandId, byte[] CMDData) {
        RemoteViewCommands currentCmd = RemoteViewCommands.fromValue(CommandId);
        if (currentCmd != null) {
            switch (currentCmd) {
                case GET_ALL_PRESENTATIONS_RESPONSE:
                    RemoteViewGetAllPresentationsResponse getAllPresentationsResponse = RemoteViewGetAllPresentationsResponse.toCommand(CMDData);
                    Log.d(TAG, "RemoteViewGetAllPresentationsResponse: " + getAllPresentationsResponse.toString());
                    hubState.setPresentations(getAllPresentationsResponse.Presentations);
                    EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs(getAllPresentationsResponse.Presentations));
                    break;
                case GET_FRAME_RESPONSE:
                    RemoteViewGetFrameResponse getFrameResponse = RemoteViewGetFrameResponse.toCommand(CMDData);
                    Log.d(TAG, "RemoteViewGetFrameResponse: " + getFrameResponse.toString());
                    if (getFrameResponse.Tiles.size() > 0) {
                        // Only the first tile is shown; a response without tiles changes nothing.
                        _connectUIHelper.UpdatedImage(getFrameResponse.Tiles.get(0).Data);
                    }
                    break;
                case PRESENTATION_STARTED:
                    RemoteViewPresentationStarted presentationStarted = RemoteViewPresentationStarted.toCommand(CMDData);
                    Log.d(TAG, "RemoteViewPresentationStarted: " + presentationStarted.toString());

                    getHubState().addPresentation(presentationStarted.Presentation);
                    EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs(presentationStarted.Presentation.UserInfo.Id, presentationStarted.Presentation.Id, "started"));
                    break;
                case PRESENTATION_STOPPED:
                    RemoteViewPresentationStopped presentationStopped = RemoteViewPresentationStopped.toCommand(CMDData);
                    Log.d(TAG, "RemoteViewPresentationStopped: " + presentationStopped.toString());

                    if (getHubState() != null && getHubState().getPresentations() != null) {

                        ArrayList<HubPresentation> presentations = getHubState().getPresentations();
                        boolean ownStopped = false;

                        synchronized (presentations) {
                            for (int i = 0; i < presentations.size(); i++) {
                                // stop capturing if the stopped presentation is our own
                                if (presentations.get(i).Id.equals(presentationStopped.Id) && presentations.get(i).UserInfo.Id.equals(getHubState().getCurrentUser().Id)) {
                                    Log.d(TAG, "ScreenSharingStopRequest: " + ScreenSharingStopRequest.toCommand(CMDData).toString());
                                    ownStopped = true;
                                }
                            }
                        }
                        // Taken after the list's lock is released: Disconnect holds the capture
                        // lock while the session screen reads the list.
                        if (ownStopped) {
                            synchronized (_screenCaptureMutex) {
                                if (_screenCapture != null) {
                                    _screenCapture.StopCapturing();
                                }
                            }
                        }
                        // Removed only after the capture was stopped, so the listeners fired below
                        // see the list without it.
                        getHubState().removePresentation(presentationStopped.Id);
                    }
                    EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs(presentationStopped.Id, "stopped"));
                    break;
                case PRESENTATION_UPDATED:
                    RemoteViewPresentationUpdated presentationUpdated = RemoteViewPresentationUpdated.toCommand(CMDData);
                    Log.d(TAG, "RemoteViewPresentationStopped: " + presentationUpdated.toString());
                    getHubState().updatePresentation(presentationUpdated.Presentation.Id, presentationUpdated.Presentation);
                    EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs(presentationUpdated.Presentation.UserInfo.Id, presentationUpdated.Presentation.Id, "updated"));
                    break;
                default:
                    Log.i(TAG, "Got known message, but nothing is implemented for it at the moment: " + CommandId);
                    break;
            }
        } else {
            Log.e(TAG, "Couldn't understand core command ID " + CommandId + "; ignoring");
        }
    }

    /**
     * Handles screen sharing messages: capabilities fill displays and codecs and may start a
     * waiting share, the start response records the session and for WebRTC sends the offer, stop
     * requests and takeovers stop capture, annotation strokes are drawn onto the capture, and SDP
     * answers complete the WebRTC setup.
     */
    private void parseScreenSharingCommand(int CommandId, byte[] CMDData) {

        ScreenSharingCommands currentCmd = ScreenSharingCommands.fromValue(CommandId);
        if (currentCmd != null) {
                switch (currentCmd) {
                case CAPABILITIES_RESPONSE:
                    ScreenSharingCapabilitiesResponse capabilities = ScreenSharingCapabilitiesResponse.toCommand(CMDData);
                    Log.d(TAG, "ScreenSharingCapabilitiesResponse: " + capabilities.toString());

                    hubState.setDisplays(capabilities.Screens);
                    hubState.setCodecs(capabilities.Codecs);

                    // now that we have the capabilities, try starting a pending share
                    hubState.setScreenSharingCapabilitiesResponseReceived(true);
                    // false means only a share requested earlier and still waiting starts; no new
                    // request is made.
                    startShareIfPossible(false);
                    break;
                case START_RESPONSE:
                    ScreenSharingStartResponse startResponse = ScreenSharingStartResponse.toCommand(CMDData);
                    Log.d(TAG, "ScreenSharingStartResponse: " + startResponse.toString());

                    if (startResponse.Success) {
                        screenSharingState.setSessionId(startResponse.SessionId);

                        // A token fetched for a takeover is used once, right after the session
                        // starts, and then dropped.
                        if (takeoverToken != null) {
                            sendTakeoverRequest();
                            takeoverToken = null;
                        }

                        logStartPresent();
                    } else {
                        Log.e(TAG, "Unable to screenshare: Response was a failure");
                    }

                    // For WebRTC the offer is sent after the start response, under the capture
                    // lock.
                    if (_screenCapture.useWebRTC()) {
                        synchronized (_screenCaptureMutex) {
                            _screenCapture.sendOffer();
                        }
                    }

                    break;
                case RFT_DATA_BLOCK_RESPONSE:
                    ScreenSharingRftDataBlockResponse imageFrameResponse = ScreenSharingRftDataBlockResponse.toCommand(CMDData);
                    // Stores the index the hub acknowledged in the sharing state.
                    screenSharingState.setLastScreenImageResponseIndex(imageFrameResponse.Index);
                    Log.d(TAG, "ScreenSharingRftDataBlockResponse: " + imageFrameResponse.toString());
                    break;
                case STOP_REQUEST:
                    ScreenSharingStopRequest stopRequest = ScreenSharingStopRequest.toCommand(CMDData);
                    Log.d(TAG, "ScreenSharingStopRequest: " + stopRequest.toString());
                    synchronized (_screenCaptureMutex) {
                        // A stop without a presentation id stops any capture; one with an id stops
                        // only when it names our current session.
                        if (_screenCapture != null && (stopRequest.getPresentationId() == null || stopRequest.getPresentationId().equals(screenSharingState.getSessionId()))) {
                            if (_screenCapture != null) {
                                _screenCapture.StopCapturing();
                            }
                        }
                    }
                    break;
                case TAKEOVER_NOTIFICATION:
                    ScreenSharingTakeOverNotification takeOverNotification = ScreenSharingTakeOverNotification.toCommand(CMDData);
                    Log.d(TAG, "ScreenSharingStopNotification: " + takeOverNotification.toString());
                    // Collects the displays we present on; the taken-over display is removed, and
                    // an empty set means the takeover left us on none. Example: presenting on
                    // displays A and B, a takeover of A leaves B and sharing goes on; a later
                    // takeover of B empties the set and capture stops.
                    HashSet<UUID> presentingDisplays = new HashSet<UUID>();
                    if (_screenCapture != null && _screenCapture.isPresenting()) {
                        for (HubDisplay display : hubState.getScreenSharedDisplays(false)) {
                            presentingDisplays.add(display.Id);
                        }
                    }
                    Log.d(TAG, "ScreenSharingStopNotification: " + "presentingDisplays" + presentingDisplays);

                    // When we aren't presenting the set is empty and the notice changes nothing.
                    if (presentingDisplays.size() > 0) {
                        presentingDisplays.remove(takeOverNotification.DisplayId);

                        // all our displays were taken over
                        if (presentingDisplays.size() == 0) {
                            removeSelfPresentation();
                            synchronized (_screenCaptureMutex) {
                                if (_screenCapture != null) {
                                    _screenCapture.StopCapturing();
                                }
                            }
                            _errorHelper.sendToast(getString(R.string.remote_takeover_alert_v4));
                        }
                        EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs());
                    }
                    break;
                case NEW_ANNOTATION_STROKE:
                    ScreenSharingNewAnnotationStroke newAnnotationStroke = ScreenSharingNewAnnotationStroke.toCommand(CMDData);
                    Log.d(TAG, "ScreenSharingNewAnnotationStroke: " + newAnnotationStroke.toString());

                    ScreenSharingAnnotation incomingAnnotation = new ScreenSharingAnnotation();
                    // Stamped with the arrival time; color, points and thickness are copied
                    // unchanged from the stroke.
                    incomingAnnotation.Added = new Date();
                    incomingAnnotation.Color = newAnnotationStroke.ArgbColor;
                    incomingAnnotation.Points = newAnnotationStroke.Points;
                    incomingAnnotation.Thickness = newAnnotationStroke.Thickness;
                    synchronized (_screenCaptureMutex) {
                        if (_screenCapture != null) {
                            _screenCapture.addOverlay(incomingAnnotation);
                        }
                    }
                    break;
                    case SDP_ANSWER:
                        // Any answer stops the offer retry timer at its next tick.
                        pendingSdpOffer = false;

                        synchronized (_screenCaptureMutex) {
                            if (_screenCapture != null) {
                                ScreenSharingSdpAnswer sdpAnswer = ScreenSharingSdpAnswer.toCommand(CMDData);
                                Log.d(TAG, "SDPAnswer: " + sdpAnswer.toString());
                                _screenCapture.receiveOffer(sdpAnswer);
                            } else {
                                Log.e(TAG, "Got an SDP answer, but we don't have a screen capture initialized!");
                            }
                        }
                        break;
                    default:
                        Log.i(TAG, "Got known message, but nothing is implemented for it at the moment: " + CommandId);
                        break;
            }
        } else {
            Log.e(TAG, "Couldn't understand core command ID " + CommandId + "; ignoring");
        }
    }

    /**
     * Removes the last presentation in hub state owned by our user; the list is scanned under its
     * lock and the removal happens after the lock is released.
     */
    public void removeSelfPresentation () {

        ArrayList<HubPresentation> presentations = hubState.getPresentations();
        HubPresentation removePres = null;
        synchronized (presentations) {
            for (HubPresentation pres : presentations) {
                if (pres.UserInfo.Id.equals(hubState.getCurrentUser().Id)) {
                    removePres = pres;
                }
            }
        }
        if (removePres != null) {
            hubState.removePresentation(removePres.Id);
        }
    }

    // stores the moderator token in the ranger of the given org, or in the used ranger
    private void setModeratorToken(String token, String orgId) {
        // A ranger is searched for only when there is no used ranger or orgId names a different
        // org; known rangers are matched against orgId in upper case, so orgId must then be
        // non-null. Without a match nothing is stored; a non-null token stored on the used ranger
        // fires OnModeratorTokenReceived.
        Ranger ranger = null;
        if (getUsedRanger() == null || (orgId != null && !getUsedRanger().getOrgId().equals(orgId))) {
            for (Ranger knownRanger : _rangerClient.getRangers()) {
                if (knownRanger.getOrgId().equals(orgId.toUpperCase())) {
                    ranger = knownRanger;
                    break;
                }
            }
        } else {
            ranger = getUsedRanger();
        }

        if (ranger == null) {
            return;
        }

        ranger.setModeratorToken(token);
        asyncSaveAndSyncRanger(ranger, null);

        if (ranger.getOrgId().equals(getUsedRanger().getOrgId()) && token != null) {
            EventManager.FireEvent(EventsDefinitions.OnModeratorTokenReceived, null);
        }
    }

    /**
     * With orgId null the used ranger is picked, and the null token fires no event.
     */
    public void clearModeratorToken() {
        setModeratorToken(null, null);
    }

    public String getModeratorToken() {
        if (getUsedRanger() == null) {
            return null;
        }
        return getUsedRanger().getModeratorToken();
    }

    /**
     * Runs on a background executor because the promotion path may call the ranger client and
     * sends to the hub.
     */
    public void promoteMeToModerator() {
        Log.d(TAG, "PromoteMeToMod");
        AsyncTask.execute(() -> promoteMeToModeratorInternal(null));
    }

    /**
     * Same request, carrying an email when the ranger holds no moderator token.
     */
    public void promoteMeToLegacyModerator(String email) {
        Log.d(TAG, "PromoteMeToMod");
        AsyncTask.execute(() -> promoteMeToModeratorInternal(email));
    }

    /**
     * Ad path: authenticates with the ranger first, then promotes with the moderator email that
     * step stored.
     */
    public void promoteMeToLegacyModeratorWithAdCredentials(ModeratorRequestByAdDto moderatorRequestByAdDto) {
        Log.d(TAG, "PromoteMeToModWithAdCredentials");
        AsyncTask.execute(() -> promoteMeToModerationInternal(moderatorRequestByAdDto));
    }

    /**
     * Without an email the stored moderator email is used, falling back to the stored auth token
     * email; reads the database on the calling thread.
     */
    public Boolean getModerationStatus(String emailAddress) {
        if (emailAddress == null) {
            // fall back to the stored moderator email, then to the auth token email
            DbRanger dbRanger = db.dbRangerDao().loadRanger(_rangerClient.getUsedRanger().getOrgId());
            String moderatorTokenEmail = dbRanger.getModeratorTokenEmail();
            if (moderatorTokenEmail == null) {
                emailAddress = dbRanger.getAuthTokenEmail();
            } else {
                emailAddress = moderatorTokenEmail;
            }
        }
        return _rangerClient.getModerationStatus(_authToken, emailAddress);
    }

    /**
     * Stores the email on the used ranger and syncs it through the ranger client.
     */
    private void setModerationEmail(String emailAddress) {
        Ranger ranger = getUsedRanger();
        ranger.setModeratorTokenEmail(emailAddress);
        _rangerClient.syncRanger(ranger);
    }

    /**
     * After the Ad request, a moderator email on the used ranger counts as success: the password
     * is blanked on the request object and the normal promote path runs with that email; otherwise
     * a login error notification is shown.
     */
    private void promoteMeToModerationInternal(ModeratorRequestByAdDto moderatorRequestByAdDto) {
        Log.d(TAG, "PromoteMeToModAsync");
        new ModerationAuthenticateRangerService(_rangerClient)
                .requestModeratorAccessByAdAuthentication(moderatorRequestByAdDto);

        if (_rangerClient.getUsedRanger().getModeratorTokenEmail() != null) {
            moderatorRequestByAdDto.setPassword("");
            promoteMeToModeratorInternal(_rangerClient.getUsedRanger().getModeratorTokenEmail());
        } else {
            displayTemporaryNotification(getString(R.string.Ad_Login_Error_Message_v4));
        }
    }

    /**
     * Uses the ranger's moderator token when one is stored, else the email. In strict mode a user
     * who isn't and never was moderator, with neither token nor email, instead asks the ranger to
     * grant moderator status and gets a toast; every other case stores the email, if given, and
     * sends the request to the hub.
     */
    private void promoteMeToModeratorInternal(String email) {
        Log.d(TAG, "PromoteMeToModAsync");

        CFCPromoteMeToModeratorRequest promoteRequest = new CFCPromoteMeToModeratorRequest();
        if (getUsedRanger().getModeratorToken() != null) {
            // The stored token must be a UUID string, since fromString throws otherwise.
            promoteRequest.AuthenticationId = UUID.fromString(getUsedRanger().getModeratorToken());
        } else {
            promoteRequest.Email = email;
        }

        HubUser self = hubState.getCurrentUser();
        // strict moderation without any credentials: ask the ranger for moderator status instead
        if (hubState.getModeratedMode() == ModeratedMode.STRICT && self.ModeratorRole != ModerationRole.MODERATOR
                && !hubState.wasOnceModerator() && promoteRequest.AuthenticationId == null && email == null) {
            Log.d(TAG, "Need token");
            UserConfig userConfig = _helper.getUserConfig();
            try {
                _rangerClient.requestModeratorStatus(_authToken, _authToken.getEmailAddress(), userConfig.getProfileName());
            } catch (EnterpriseTrustException e) {
                goToUntrustedRanger(e);
                return;
            }
            _errorHelper.sendToast(getBaseContext().getString(R.string.request_moderator_response_success_v4));
        } else {
            Log.d(TAG, "PromoteMe");
            if (email != null) {
                setModerationEmail(email);
            }
            AsyncSendCommand(promoteRequest);
        }
    }

    public void sendUserInfoChangeRequest(HubUser inUser) {
        CFCUserInfoChangeRequest changeRequest = new CFCUserInfoChangeRequest();
        changeRequest.UserInfo = inUser;
        AsyncSendCommand(changeRequest);
    }

    private Date activeSessionLastStopped = null;

    public void activeSessionStopped() {
        activeSessionLastStopped = new Date();
    }

    //handles well formed core messages and responds to commands
    private void parseCoreCommand(int CommandId, byte[] CMDData) {

        // Commands arriving after Disconnect set the hub state to null fall into the unknown-id
        // log and are dropped.
        CFCCommands currentCmd = CFCCommands.fromValue(CommandId);
        HubUser toDrop;
        if (currentCmd != null && hubState != null) {
            switch (currentCmd) {
                // User setup accepted: request the config, module configuration and session
                // context; the session context reply completes the connect.
                case CFC_USER_SETUP_RESPONSE:
                    CFCUserSetupResponse.toCommand(CMDData);

                    RequestConfig();

                    AsyncSendCommand(new CFCModuleConfigurationRequest());

                    this.AsyncSendCommand(new CFCSessionContextRequest());

                    break;
                case CFC_AUTH_RESPONSE:
                    CFCAuthResponse authResponse = CFCAuthResponse.toCommand(CMDData);
                    Log.d(TAG, "AuthResponse: " + authResponse.toString());
                    hubState.setModeratedMode(authResponse.moderatedMode);
                    hubState.setAuthResponse(authResponse);
                    // Keeps ConnectEx's 10-second timer armed until the accepting branch or the
                    // session context clears the flag.
                    currentlyConnecting = true;
                    switch (authResponse.authenticationStatus) {
                        // Rejected: tear down and go back to PIN entry; the UI helper must be a
                        // BaseV4Activity here because it is cast to one.
                        case NOT_AUTHENTICATED:
                            Disconnect();
                            Intent connectActivity = new Intent(((BaseV4Activity)_connectUIHelper).getApplicationContext(), PinEntryActivity.class);
                            connectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(connectActivity);
                            break;
                        // The hub waits for someone to admit us: stopping mRun ends the receive
                        // loop, after which ConnectEx closes the socket and disconnects, and
                        // listeners get a "locked" auth response.
                        case WAITING_FOR_USER_ACTION:
                            mRun = false;
                            EventManager.FireEvent(EventsDefinitions.OnHubAuthResponse, new OnHubAuthResponseEventArgs("locked", "true"));
                            return;
                        case DeniedAccess:
                            _errorHelper.sendToast(getString(R.string.pin_entry_locked_meeting_v4));
                            eraseMeetingId();
                            Disconnect();
                            Intent intent = new Intent(getBaseContext(), PinEntryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        case UnableToAddMeeting:
                            _errorHelper.sendToast(getString(R.string.pin_entry_unable_to_add_meeting_v4));
                            Disconnect();
                            intent = new Intent(getBaseContext(), PinEntryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            break;
                        // Same handling for a meeting already in progress, with an "inMeeting"
                        // event.
                        case WaitingForResetMeeting:

                            mRun = false;
                            EventManager.FireEvent(EventsDefinitions.OnHubAuthResponse, new OnHubAuthResponseEventArgs("inMeeting", "true"));
                            return;
                        // Accepted: the PIN is spent by setting it to empty, and a user setup
                        // request carries the profile, a fresh nonce, the ranger token and a nonce
                        // token, plus the moderator token when the ranger holds one; the nonce and
                        // nonce token are kept in AuthNonce and AuthNonceToken.
                        default:
                            currentlyConnecting = false;
                            hubState.setDeviceProperties(_rangerClient.getDeviceProperties());
                            _pin = "";

                            CFCUserSetupRequest userSetupRequest = new CFCUserSetupRequest();
                            //fill the setup request from the user profile
                            UserConfig userConfig = _helper.getUserConfig();
                            userSetupRequest.Name = userConfig.getProfileName();
                            userSetupRequest.Initials = userConfig.getInitials();
                            userSetupRequest.Email = userConfig.getEmailAddress();
                            userSetupRequest.Avatar = userConfig.getProfilePic();
                            userSetupRequest.Hostname = "localhost";
                            userSetupRequest.generateNonce();
                            // _authToken must be non-null here; the nonce token is generated after
                            // both the nonce and the token are on the request.
                            userSetupRequest.AuthToken = _authToken.getAuthorizationToken();
                            userSetupRequest.generateNonceToken();
                            userSetupRequest.UserSupportsPreview = hubState.getWeSupportPreview();

                            AuthNonce = userSetupRequest.Nonce;
                            AuthNonceToken = userSetupRequest.NonceToken;

                            if (getModeratorToken() != null) {
                                userSetupRequest.ModerationToken = UUID.fromString(getModeratorToken());
                            }

                            AsyncSendCommand(userSetupRequest);

                            break;
                    }
                    break;
                case CFC_CONFIG_RESPONSE:
                    CFCConfigResponse configResponse = CFCConfigResponse.toCommand(CMDData);
                    Log.d(TAG, "ConfigResponse: " + configResponse.toString());
                    hubState.setDisplays(configResponse.AvailableDisplays);
                    // A zero maximum keeps the sender's current limit.
                    if (configResponse.MaxMessageSize != 0) {
                        hubState.setMaxMessageSize(configResponse.MaxMessageSize);
                        sender.SetHubState(hubState);
                    }

                    EventManager.FireEvent(EventsDefinitions.OnConfigResponse, new OnConfigResponseEventArgs());
                    break;
                case CFC_SESSION_CONTEXT_RESPONSE:

                    // The connected notice is posted to the main thread, so the UI may get it
                    // before the users below are applied.
                    connectedToServer(); //notify listeners like ui

                    CFCSessionContextResponse sessionContextResponse = CFCSessionContextResponse.toCommand(CMDData);
                    Log.d(TAG, "SessionContextResponse: " + sessionContextResponse.toString());
                    // The user list is replaced: users first, then the first hub entry, which also
                    // gives the hub's name and session id.
                    hubState.clearUsers();
                    for (HubUser user : sessionContextResponse.Users) {
                        hubState.addUser(user);
                    }
                    HubUser hubUser = sessionContextResponse.Hubs.get(0);
                    hubState.addUser(hubUser);
                    hubState.setHubName(hubUser.Name);
                    hubState.setHubId(hubUser.SessionId);

                    _helper.getUserConfig();
                    telemetryLogger.sendMetricEvents(hubUser);

                    hubState.setSessionKeys(sessionContextResponse.SessionKeys);
                    boolean takingOverPosition = false;
                    Integer positionStringToDisplay = null;
                    HubUser self = hubState.getCurrentUser();
                    // The role on joining picks the message; any role other than moderator drops
                    // the stored moderator token, the message shows only in moderated meetings,
                    // and NONE shows nothing and keeps the token.
                    if (self.ModeratorRole == ModerationRole.MODERATOR) {
                        positionStringToDisplay = R.string.role_start_moderator_v4;
                        takingOverPosition = true;
                        hubState.setWasOnceModerator(true);
                    } else if (self.ModeratorRole == ModerationRole.PRESENTER) {
                        positionStringToDisplay = R.string.role_start_presenter_v4;
                    } else if (self.ModeratorRole == ModerationRole.NONE) {
                        positionStringToDisplay = null;
                    } else if (self.ModeratorRole == ModerationRole.GUEST) {
                        positionStringToDisplay = R.string.role_start_viewer_v4;
                    } else {
                        positionStringToDisplay = R.string.role_start_viewer_v4;
                    }
                    if (positionStringToDisplay != null) {
                        if (!takingOverPosition) {
                            clearModeratorToken();  //we did not start as moderator, so drop the moderator token
                        }

                        if (hubState.getModeratedMode() != ModeratedMode.NONE) {
                            displayTemporaryNotification(getString(positionStringToDisplay));
                        }
                    }

                    // OnClientReady fires only while the session screen isn't up yet.
                    if (!(_connectUIHelper instanceof ActiveSessionActivity)) {
                        EventManager.FireEvent(EventsDefinitions.OnClientReady, null);
                    }
                    // From here the service runs in the foreground for the session; ConnectEx's
                    // stopForeground ends it.
                    startForeground();
                    EventManager.FireEvent(EventsDefinitions.OnConnectedUserV4, new OnConnectedUserEventArgs(hubState.getUsers()));

                    logAppVersion();

                    if (_rangerClient != null && _rangerClient.getMeetingId() != null) {
                        telemetryLogger.submitLogEvent(getHubState(), "main", 7, null);
                    }

                    // The heartbeat chain starts once per connection; Disconnect clears
                    // runHeartbeat so the next connection starts it again.
                    if (!runHeartbeat) {
                        runHeartbeat = true;
                        SendDelayedHeartbeatRequests();
                    }

                    currentlyConnecting = false;
                    break;
                case CFC_USER_ADDED:
                    CFCUserAdded userAdded = CFCUserAdded.toCommand(CMDData);
                    Log.d(TAG, "UserAdded: " + userAdded.toString());
                    hubState.addUser(userAdded.UserInfo);

                    String addedLog = null;
                    try {
                        addedLog = userAdded.toString();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing user add: " + e.toString());
                    }

                    EventManager.FireEvent(EventsDefinitions.OnConnectedUserV4, new OnConnectedUserEventArgs("userAdded", hubState.getUsers(), addedLog));
                    break;
                case CFC_USER_REMOVED:
                    CFCUserRemoved userRemoved = CFCUserRemoved.toCommand(CMDData);
                    Log.d(TAG, "UserRemoved: " + userRemoved.toString());

                    String removedLog = null;
                    try {
                        removedLog = userRemoved.toString();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parseing user removed: " + e.toString());
                    }
                    // Our own removal ends the connection: listeners get DROP_USER and the user a
                    // notification.
                    if (hubState.getCurrentUser() != null && userRemoved.UserId.equals(hubState.getCurrentUser().Id)) {
                        //we were dropped, disconnect
                        DropUserRequestReason reason = DropUserRequestReason.DROP_USER;

                        EventManager.FireEvent(EventsDefinitions.OnConnectionChange, new OnConnectionChangeEventArgs(reason));

                        displayTemporaryNotification(getString(R.string.remote_kicked_v4));
                        Disconnect();
                        break;
                    }
                    // The removed user is looked up before removal so listeners receive the
                    // object.
                    toDrop = null;
                    for (HubUser user : hubState.getUsers()) {
                        if (user.Id.equals(userRemoved.UserId)) {
                            toDrop = user;
                        }
                    }

                    hubState.removeUser(userRemoved.UserId);
                    EventManager.FireEvent(EventsDefinitions.OnConnectedUserV4, new OnConnectedUserEventArgs("userRemoved", hubState.getUsers(), toDrop, removedLog));
                    break;
                case CFC_USER_INFO_CHANGED:
                    CFCUserInfoChanged userInfoChanged = CFCUserInfoChanged.toCommand(CMDData);
                    Log.d(TAG, "UserInfoChanged: " + userInfoChanged.toString());

                    if(userInfoChanged.UserInfo != null) {
                        // Changes to our own user: a role change records the previous role, shows
                        // a message and, for a role that may present, asks for screen sharing
                        // capabilities if none came yet; without a role change the earlier
                        // previous role is carried over.
                        HubUser prevUserInfo = hubState.getCurrentUser();

                        if (prevUserInfo.Id.equals(userInfoChanged.UserInfo.Id)) {
                            if (prevUserInfo.ModeratorRole != userInfoChanged.UserInfo.ModeratorRole) {
                                userInfoChanged.UserInfo.PreviousModeratorRole = prevUserInfo.ModeratorRole;

                                // we became moderator, reset the moderation email
                                if (userInfoChanged.UserInfo.ModeratorRole == ModerationRole.MODERATOR) {
                                    // The UI helper is cast to the session screen here.
                                    if (_connectUIHelper != null) {
                                        ((ActiveSessionActivity) _connectUIHelper).resetModerationEmail();
                                    }
                                }

                                Integer roleChangeStringToDisplay = null;
                                boolean startShareNeeded = false;

                                // MODERATOR and PRESENTER may present, so they may need
                                // capabilities; NONE means the meeting stopped being moderated;
                                // GUEST, and any other role unless the previous one was NONE,
                                // shows the viewer message.
                                if (userInfoChanged.UserInfo.ModeratorRole == ModerationRole.MODERATOR) {
                                    roleChangeStringToDisplay = R.string.role_change_moderator_v4;
                                    startShareNeeded = true;
                                } else if (userInfoChanged.UserInfo.ModeratorRole == ModerationRole.PRESENTER) {
                                    roleChangeStringToDisplay = R.string.role_change_presenter_v4;
                                    startShareNeeded = true;
                                } else if (userInfoChanged.UserInfo.ModeratorRole == ModerationRole.NONE) {
                                    startShareNeeded = false;
                                    roleChangeStringToDisplay = R.string.the_meeting_is_no_longer_moderated_v4;
                                } else if (userInfoChanged.UserInfo.ModeratorRole == ModerationRole.GUEST) {
                                    roleChangeStringToDisplay = R.string.role_change_viewer_v4;
                                } else {
                                    if(prevUserInfo.ModeratorRole != ModerationRole.NONE) {
                                        roleChangeStringToDisplay = R.string.role_change_viewer_v4;
                                    }
                                }

                                if (startShareNeeded && !hubState.getScreenSharingCapabilitiesResponseReceived()) {
                                    requestScreenSharingCapabilites();
                                }
                                if (roleChangeStringToDisplay != null) {
                                    displayTemporaryNotification(getString(roleChangeStringToDisplay));
                                }
                            } else {
                                userInfoChanged.UserInfo.PreviousModeratorRole = prevUserInfo.PreviousModeratorRole;    //let's not lose this data
                            }


                            synchronized (_screenCaptureMutex) {
                                //was our role changed to viewer while presenting? if so, end Presentation
                                if (((prevUserInfo.ModeratorRole == ModerationRole.NONE && userInfoChanged.UserInfo.ModeratorRole == ModerationRole.GUEST)) && (_screenCapture != null && _screenCapture.isPresenting())) {
                                    _screenCapture.StopCapturing();

                                    resetScreenCapture();

                                    EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs());
                                    displayTemporaryNotification(getString(R.string.role_change_viewer_v4));
                                }
                            }
                            // Starts a share that was waiting for a role allowing it.
                            startShareIfPossible(false);
                        }

                        // Updated after the role checks, which compare against the old role still
                        // held in hub state.
                        hubState.updateUser(userInfoChanged.UserInfo);
                    }
                    String userInfoLog = null;
                    try {
                        userInfoLog = userInfoChanged.toString();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing user changed: " + e.toString());
                    }

                    // Finds the stored entry of the changed user for the event.
                    toDrop = null;
                    for (HubUser user : hubState.getUsers()) {
                        if (user.Id.equals(userInfoChanged.UserInfo.Id)) {
                            toDrop = user;
                        }
                    }
                    EventManager.FireEvent(EventsDefinitions.OnConnectedUserV4, new OnConnectedUserEventArgs("userChanged", hubState.getUsers(), toDrop, userInfoLog));
                    break;
                case KEEPALIVE_ECHO_RESPONSE:
                    // resets the missed heartbeat count and rates the connection by the round trip time
                    KeepAliveEchoResponse keepAliveEchoResponse = KeepAliveEchoResponse.toCommand(CMDData);
                    Log.d(TAG, "KeepAliveEchoResponse: " + keepAliveEchoResponse.toString());

                    if (hubState != null) {
                        missedHeartbeats = 0;
                        // Half the round trip is taken as the one-way delay. Example: a reply 500
                        // ms after the request gives 250, which is MODERATE; under 200 is GOOD,
                        // under 300 MODERATE, under 4000 POOR, anything longer NONE.
                        Long difference = (System.currentTimeMillis() - keepAliveEchoResponse.TimestampUtc) / 2;
                        if (difference < 200) {
                            hubState.setCurrentStatus(ConnectionStatus.GOOD);
                        } else if (difference < 300) {
                            hubState.setCurrentStatus(ConnectionStatus.MODERATE);
                        } else if (difference < 4000) {
                            hubState.setCurrentStatus(ConnectionStatus.POOR);
                        } else {
                            hubState.setCurrentStatus(ConnectionStatus.NONE);
                        }
                        Log.d(TAG, "KeepAliveEchoResponse: " + keepAliveEchoResponse.toString());
                        Log.d(TAG, "KeepAliveEchoDifference: " + difference);
                        EventManager.FireEvent(EventsDefinitions.OnConnectionStatusChange, new OnConnectionStatusChangeEventArgs(hubState.getCurrentStatus()));
                    }
                    break;
                case CFC_PROMOTE_ME_TO_MODERATOR_RESPONSE :
                    CFCPromoteMeToModeratorResponse promoteMeToModeratorResponse = CFCPromoteMeToModeratorResponse.toCommand(CMDData);
                    Log.d(TAG, "CFCPromoteMeToModeratorResponse: " + promoteMeToModeratorResponse.toString());

                    HubUser requestingUser = hubState.getCurrentUser();
                    // A refusal for someone not yet moderator asks the UI for credentials: Ad
                    // credentials when the ranger uses Ad moderation and has it configured,
                    // otherwise an email when either the ranger or the screen lacks one.
                    if (promoteMeToModeratorResponse.Success) {
                        hubState.getCurrentUser().ModeratorRole = ModerationRole.MODERATOR;
                    } else {
                        if (requestingUser.ModeratorRole != ModerationRole.MODERATOR) {
                            if (_rangerClient.getUsedRanger().isUseAdModeration()) {
                                if (_rangerClient.getUsedRanger().isADConfigured()) {
                                    ((ActiveSessionActivity) _connectUIHelper).askForAdCredentials();
                                } else {
                                    if (_rangerClient.getUsedRanger().getModeratorTokenEmail() == null || ((ActiveSessionActivity) _connectUIHelper).getModerationEmail() == null) {
                                        ((ActiveSessionActivity) _connectUIHelper).askForModeratorEmail();
                                    }
                                }
                            } else {
                                if (_rangerClient.getUsedRanger().getModeratorTokenEmail() == null || ((ActiveSessionActivity) _connectUIHelper).getModerationEmail() == null) {
                                    ((ActiveSessionActivity) _connectUIHelper).askForModeratorEmail();
                                }
                            }
                        }
                    }

                    // The moderation UI, if one is set, then gets the response on the main thread.
                    if (_moderationUIHelper != null) {
                        Runnable runnable = () -> _moderationUIHelper.promoteMeResponse(promoteMeToModeratorResponse);
                        final Handler handler = new Handler(getMainLooper());
                        handler.post(runnable);
                    }
                    break;

                case CFC_MODULE_CONFIGURATION_BY_MODULE_ID_RESPONSE :
                    CFCModuleConfigurationByModuleIDResponse moduleByModuleIDConfigurationResponse = CFCModuleConfigurationByModuleIDResponse.toCommand(CMDData);
                    if (moduleByModuleIDConfigurationResponse != null) {
                        Log.d(TAG, "CFCModuleConfigurationByModuleIDResponse: " + moduleByModuleIDConfigurationResponse.toString());
                        EventManager.FireEvent(EventsDefinitions.OnModuleConfigurationByModuleIDResponse, new OnModuleConfigurationByModuleIDResponseArgs(moduleByModuleIDConfigurationResponse.module, false));
                    }
                    break;

                case CFC_MODULE_CONFIGURATION_RESPONSE:
                    CFCModuleConfigurationResponse moduleConfigurationResponse = CFCModuleConfigurationResponse.toCommand(CMDData);
                    if (moduleConfigurationResponse != null) {
                        Log.d(TAG, "CFCModuleConfigurationResponse: " + moduleConfigurationResponse.toString());
                        hubState.setModules(moduleConfigurationResponse.Modules);

                        EventManager.FireEvent(EventsDefinitions.OnModulesReceived, new OnModulesReceivedEventArgs(moduleConfigurationResponse.Modules));
                    } else {
                        Log.d(TAG, "CFCModuleConfigurationResponse was null");
                    }
                    break;

                case CFC_MODULE_STATUS_CHANGED:
                    CFCModuleStatusChanged moduleStatusChanged = CFCModuleStatusChanged.toCommand(CMDData);
                    Log.d(TAG, "CFCModuleStatusChanged: " + moduleStatusChanged.toString());
                    if (moduleStatusChanged != null) {
                        Log.d(TAG, "CFCModuleStatusChanged: " + moduleStatusChanged.toString());
                        // A block is applied only when our previous role was moderator: the module
                        // is marked blocked and OnModulesUnload fires, but it stays in the list.
                        if (moduleStatusChanged.IsBlocked
                                && hubState.getCurrentUser().PreviousModeratorRole == ModerationRole.MODERATOR) {
                            // Just put the module in a blocked state to show the user its blocked without purging the module
                            ArrayList<HubModule> modules = hubState.getModules();

                            for (int i = 0; i < modules.size(); i++){
                                if(modules.get(i).Id.equals(moduleStatusChanged.ModuleId)){
                                    modules.get(i).IsBlocked = true;
                                    EventManager.FireEvent(EventsDefinitions.OnModulesUnload, new OnModulesUnloadArgs(moduleStatusChanged.ModuleId));
                                }
                            }
                            hubState.setModules(modules);

                        } else {
                            // unblock the module by its module id
                            ArrayList<HubModule> modules = hubState.getModules();
                            // All other status changes land here and clear IsBlocked.
                            // hasFoundModule latches at the first matching id; each matching
                            // module from then on is unblocked and, when hub state has apps,
                            // reinitialized. No match means the module is new to us, so its
                            // configuration is requested by id.
                            boolean hasFoundModule = false;
                            for (int i = 0; i < modules.size(); i++) {
                                if (!hasFoundModule)
                                    hasFoundModule = modules.get(i).Id.equals(moduleStatusChanged.ModuleId);
                                if (hasFoundModule) {
                                    if (moduleStatusChanged.ModuleId.equals(modules.get(i).Id)) {
                                        modules.get(i).IsBlocked = false;
                                        if (hubState.getApps().size() != 0) {
                                            EventManager.FireEvent(EventsDefinitions.OnReinitializeApp,
                                                    new OnReinitializeAppArgs(hubState.getModules().get(i)));
                                        }
                                    }
                                }
                            }
                            hubState.setModules(modules);

                            if(!hasFoundModule) {
                                //unknown module, request its configuration from the hub
                                CFCModuleConfigurationByModuleIDRequest moduleConfigurationRequest = new CFCModuleConfigurationByModuleIDRequest();
                                moduleConfigurationRequest.toRequest = CFCCommand.createProperUUID(moduleStatusChanged.ModuleId);
                                AsyncSendCommand(moduleConfigurationRequest);
                            }
                        }
                    }
                    break;

                case CFC_LOCK:
                    CFCLockResponse lockResponse = CFCLockResponse.toCommand(CMDData);

                    Log.d(TAG, "CFCLockResponse: " + lockResponse);
                    break;
                case CFC_UNLOCK:
                    CFCUnlockResponse unlockResponse = CFCUnlockResponse.toCommand(CMDData);
                    Log.d(TAG, "CFCUnlockResponse: " + unlockResponse);
                    break;
                case CFC_LOCK_STATUS:
                    // The status text updates hub state and fires OnLockStatusChange; unlocking
                    // while presenting also removes our presentations and stops capture.
                    String lockStatus = CFCLockStatusResponse.getStatus(CMDData);
                    Log.d(TAG, "CFCLockStatusResponse: " + lockStatus);
                    hubState.UpdateLockStatus(lockStatus);

                    EventManager.FireEvent(EventsDefinitions.OnLockStatusChange,
                            new OnLockStatusChangeEventArgs(hubState.getLockStatus().toString()));
                    String statusLockMessage = getString(R.string.session_unlocked_alert_v4);
                    if (hubState.getLockStatus() == LockStatus.LOCKED) {
                        statusLockMessage = getString(R.string.session_locked_alert_v4);
                    } else {
                        //stop sharing if we are presenting, remove our presentations from hubstate, fire event
                        synchronized (_screenCaptureMutex) {
                            if (_screenCapture != null && _screenCapture.isPresenting() && hubState.getCurrentUser() != null) {
                                // Our presentations are copied under the list's lock and removed
                                // afterwards, so the list doesn't change while it is iterated.
                                ArrayList<HubPresentation> presListCopy = new ArrayList<>();

                                ArrayList<HubPresentation> presentations = hubState.getPresentations();
                                synchronized (presentations) {
                                    for (HubPresentation pres : presentations) {
                                        if (pres.UserInfo.Id.equals(hubState.getCurrentUser().Id)) {
                                            presListCopy.add(pres);
                                        }
                                    }
                                }

                                for (HubPresentation pres : presListCopy) {
                                    hubState.removePresentation(pres.Id);
                                }
                                removeSelfPresentation();
                                _screenCapture.StopCapturing();

                                EventManager.FireEvent(EventsDefinitions.OnPresentationChange, new OnPresentationChangeEventArgs());
                            }
                        }
                    }
                    // A toast when we asked for the change, a notification otherwise; isLocking is
                    // reset in both cases.
                    if (isLocking) {
                        _errorHelper.sendToast(statusLockMessage);
                    } else {
                        displayTemporaryNotification(statusLockMessage);
                    }
                    isLocking = false;

                    Log.d(TAG, "CFCLockStatusResponse: " + lockStatus);
                    break;
                case CFC_TAKEOVER_TOKEN_RESPONSE:
                    CFCTakeoverTokenResponse tokenResponse = CFCTakeoverTokenResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Takeover Token Request: " + tokenResponse.toString());
                    // The token is stored with its expiry; while presenting the takeover request
                    // goes out now, otherwise the start response sends it.
                    if (tokenResponse.success) {
                        takeoverToken = tokenResponse.token;
                        takeoverTokenTimeout = tokenResponse.validUntil;

                        EventManager.FireEvent(EventsDefinitions.OnTakeoverTokenResponse, new OnTakeoverTokenResponseEventArgs(tokenResponse));

                        synchronized(_screenCaptureMutex) {
                            if (_screenCapture != null && _screenCapture.isPresenting()) {
                                sendTakeoverRequest();
                            }
                        }
                    }
                    break;
                case CFC_DROP_USER_REQUEST:
                    CFCDropUserRequest dropRequest = CFCDropUserRequest.toCommand(CMDData);
                    Log.d(TAG, "CFC Drop User Request: " +dropRequest  + dropRequest.ReasonId);
                    // the session was ended
                    if (dropRequest.ReasonId == DropUserRequestReason.END_SESSION) {
                        displayTemporaryNotification(getString(R.string.server_connection_error_v4));
                        // Disconnect sets hubState to null, so the drop block below is skipped
                        // after an END_SESSION.
                        Disconnect();

                        Intent connectActivity = new Intent(getBaseContext(), PinEntryActivity.class);
                        connectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(connectActivity);
                    }

                    // and for drop user request
                    if(   hubState != null
                            && hubState.getCurrentUser() != null) {
                        // With a hub state and current user still present, the reason (DROP_USER
                        // when none is given) goes to listeners and the user returns to PIN entry.
                        DropUserRequestReason reason = DropUserRequestReason.DROP_USER;
                        if (dropRequest.ReasonId != null) reason = dropRequest.ReasonId;

                        EventManager.FireEvent(EventsDefinitions.OnConnectionChange, new OnConnectionChangeEventArgs(reason));
                        displayTemporaryNotification(getString(R.string.remote_kicked_v4));
                        Disconnect();

                        Intent connectActivity = new Intent(getBaseContext(), PinEntryActivity.class);
                        connectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(connectActivity);
                    }

                    break;
                case CFC_PROMOTE_USER_TO_ROLE_RESPONSE:
                    CFCPromoteUserToRoleResponse promoteUserResponse = CFCPromoteUserToRoleResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Promote User To Role Response: " + promoteUserResponse.toString());

                    break;
                case CFC_DROP_USER_RESPONSE:
                    CFCDropUserResponse dropResponse = CFCDropUserResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Drop User Response: " + dropResponse.toString());
                    break;
                case CFC_DESKTOP_FRAME_REQUEST_COMMAND:
                    CFCDesktopFrameRequest desktopFrameRequest = CFCDesktopFrameRequest.toCommand(CMDData);
                    Log.d(TAG, "CFC Desktop Frame Request: " + desktopFrameRequest.toString());
                    EventManager.FireEvent (EventsDefinitions.OnDesktopFrameRequest, new OnDesktopFrameRequestEventArgs(
                            desktopFrameRequest.RequesterUserId, desktopFrameRequest.TargetUserId, desktopFrameRequest.previewRequestType
                    ));
                    break;
                case CFC_DESKTOP_FRAME_RESPONSE_COMMAND:
                    CFCDesktopFrameResponse previewResponse = CFCDesktopFrameResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Desktop Frame Response: " + previewResponse.toString());
                    EventManager.FireEvent (EventsDefinitions.OnDesktopFrameResponse, new OnDesktopFrameResponseEventArgs(
                            previewResponse.previewResponseStatus, previewResponse.Frame, previewResponse.RequesterUserId, previewResponse.TargetUserId
                    ));
                    break;
                case CFC_STOP_DESKTOP_SHARING_RESPONSE_COMMAND :
                    CFCStopDesktopSharingResponse stopDesktopSharingResponse = CFCStopDesktopSharingResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Stop Desktop Sharing response: " + stopDesktopSharingResponse.toString());

                    HubUser notifiedUser = null;
                    // Only replies to our own requests count: on success the target is lowered to
                    // GUEST unless it is a moderator, on failure a notification names it.
                    if (stopDesktopSharingResponse.RequesterUserId.equals(hubState.getCurrentUser().Id)) {
                        for (HubUser user : hubState.getUsers()) {
                            if (user.Id.equals(stopDesktopSharingResponse.TargetUserId)) {
                                notifiedUser = user;
                            }
                        }

                        if (notifiedUser != null) {
                            if (stopDesktopSharingResponse.Status == StopDesktopSharingResponseStatus.Success) {
                                //downgrade role
                                if (notifiedUser.ModeratorRole != ModerationRole.MODERATOR) {
                                    AsyncSendCommand(new CFCPromoteUserToRoleRequest(notifiedUser.Id, ModerationRole.GUEST));
                                }
                            } else {
                                String stopErrorString = getBaseContext().getString(R.string.remote_client_stop_failed_v4, notifiedUser.Name);
                                displayTemporaryNotification(stopErrorString);
                            }
                        }
                    }


                    break;
                case CFC_STOP_DESKTOP_SHARING_REQUEST_COMMAND :
                    CFCStopDesktopSharingRequest stopDesktopSharingRequest = CFCStopDesktopSharingRequest.toCommand(CMDData);
                    Log.d(TAG, "CFC Stop Desktop Sharing Request: " + stopDesktopSharingRequest.toString());

                    // check whether it is for me, and fire events
                    if (hubState.getCurrentUser().Id.equals(stopDesktopSharingRequest.TargetUserId)) {
                        EventManager.FireEvent(EventsDefinitions.OnStopDesktopSharingRequest, new OnStopDesktopSharingRequestEventArgs(
                                stopDesktopSharingRequest.RequesterUserId, stopDesktopSharingRequest.TargetUserId
                        ));
                    }

                    break;
                case CFC_START_DESKTOP_SHARING_RESPONSE_COMMAND:
                    CFCStartDesktopSharingResponse startDesktopSharingResponse = CFCStartDesktopSharingResponse.toCommand(CMDData);
                    Log.d(TAG, "CFC Start Desktop Sharing Response: " + startDesktopSharingResponse.toString());
                     // Failures of our own start requests name the matching target in a
                     // notification.
                     if(startDesktopSharingResponse.RequesterUserId.equals(hubState.getCurrentUser().Id)) {
                        if (startDesktopSharingResponse.Status != StartDesktopSharingResponseStatus.Success) {
                            for (HubUser user : hubState.getUsers()) {
                                if (user.Id.equals(startDesktopSharingResponse.TargetUserId)) {
                                    String startErrorString = getBaseContext().getString(R.string.remote_client_start_failed_v4, user.Name);
                                    displayTemporaryNotification(startErrorString);
                                }
                            }
                        }
                    }
                    break;
                case CFC_START_DESKTOP_SHARING_REQUEST_COMMAND :

                    CFCStartDesktopSharingRequest startDesktopSharingRequest = CFCStartDesktopSharingRequest.toCommand(CMDData);
                    Log.d(TAG, "CFC Start Desktop Sharing Request: " + startDesktopSharingRequest.toString());

                    HubUser localUser = hubState.getCurrentUser();

                    // true: when role or capabilities don't allow a share yet, the request is
                    // remembered.
                    if (localUser.Id.equals(startDesktopSharingRequest.TargetUserId)) {
                        startShareIfPossible(true);
                    }

                    break;
                case NOP:
                    CFCNOP.toCommand(CMDData);
                    Log.d(TAG, "CFC Nop received");
                    break;
                default:
                    Log.i(TAG, "Got known message, but nothing is implemented for it at the moment: " + CommandId);
                    break;
            }
        } else {
            Log.e(TAG, "Couldn't understand core command ID " + CommandId + "; ignoring");
        }
    }

    /**
     * Remembered start request, consumed once role and capabilities allow a share.
     */
    private boolean startShareWhenPossible = false;

    // starts sharing if requested and allowed; remembers the request when enableTrigger is set and it isn't allowed yet
    private void startShareIfPossible(boolean enableTrigger) {
        // Example: a request (true) before capabilities arrive sets the flag; the capabilities
        // response then calls with false, the flag is still set, and with a presenting role the
        // share starts and the flag clears. Without the flag or the trigger nothing happens.
        if (startShareWhenPossible || enableTrigger) {
            if ((hubState.getCurrentUser().ModeratorRole == ModerationRole.MODERATOR || hubState.getCurrentUser().ModeratorRole == ModerationRole.PRESENTER) && hubState.getScreenSharingCapabilitiesResponseReceived()) {
                startShareWhenPossible = false;
                EventManager.FireEvent(EventsDefinitions.OnStartDesktopSharingRequest, new OnStartDesktopSharingRequestEventArgs());
            } else {
                if (enableTrigger) startShareWhenPossible = true;
            }
        }
    }

    /**
     * Sends the offer and, unless a takeover is under way, arms one retry timer firing 2 s later
     * and every 2 s after: while no answer has arrived and hub state exists it resets the capture
     * and requests a share again, which produces a new offer; otherwise the timer cancels itself.
     */
    public void sendSdpOffer(ScreenSharingSdpOffer screenSharingSdpOffer) {

        if (pendingSdpTimer == null && takeover == false) {
            pendingSdpOffer = true;
            pendingSdpTimer = new Timer();
            pendingSdpTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // retry until an answer arrives or the connection is gone
                    if(pendingSdpOffer && !(hubState==null)) {
                        retrySdpSending();
                    } else {
                        pendingSdpTimer.cancel();
                        pendingSdpTimer = null;
                    }
                }
            }, 2*1000, 2*1000);
        }

        AsyncSendCommand(screenSharingSdpOffer);
    }

    private void retrySdpSending() {
        resetScreenCapture();
        startShareIfPossible(true);
    }

    public boolean getPendingSdpOffer () {
        return pendingSdpOffer;
    }

    /**
     * Sends our new name and avatar to the hub, editing the current user object in hub state in
     * place. It acts only when called on the main thread, moving the work to a background task;
     * from another thread it does nothing.
     */
    public void sendNewSettings () {
        if (getHubState() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AsyncTask.execute(() -> {
                    UserConfig userConfig = _helper.getUserConfig();

                    CFCUserInfoChanged answerCommand = new CFCUserInfoChanged();
                    answerCommand.UserInfo = hubState.getCurrentUser();
                    answerCommand.UserInfo.Name = userConfig.getProfileName();
                    answerCommand.UserInfo.Avatar = userConfig.getProfilePic();
                    answerCommand.sessionId = getCurrentScreenShareSession();
                    try {
                        AsyncSendCommand(answerCommand);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception sending new settings: " + e.toString());
                    }
                });
            }
        }
    }

    private BaseV4Activity presentedActivity = null;
    public void setPresentedActivity (BaseV4Activity currentActivity) {
        presentedActivity = currentActivity; }

    /**
     * Stops and drops the capture under its lock, so initScreenCapture builds a new one next time.
     */
    public void resetScreenCapture () {

        synchronized (_screenCaptureMutex) {
            if (_screenCapture != null) {
                _screenCapture.StopCapturing();
                _screenCapture = null;
            }
        }
    }

    /**
     * True while ConnectEx's receive loop should keep reading; set before the first address is
     * tried, so isConnected is already true during the connect attempts.
     */
    boolean mRun = false;

    public void setShuttingDown(boolean inShuttingDown) {
        shuttingDown = inShuttingDown;
    }

    public boolean getShuttingDown() {
        return shuttingDown;
    }

    private void stopService() {

        Log.d(TAG, "stopping service");
        stopSelf();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "destroy service");
        super.onDestroy();
    }

    public boolean isConnected() { return mRun; }

    /**
     * Implemented by moderation screens; this service calls promoteMeResponse on the main thread
     * after a promote-me reply.
     */
    public interface ModerationUIHelper {

        void askUserForToken();

        void askUserForEmail();

        void requestTokenResponse(boolean success, String token);

        void promoteMeResponse(CFCPromoteMeToModeratorResponse response);

        void promoteUserResponse (CFCPromoteUserToRoleResponse response);
    }

    private ModerationUIHelper _moderationUIHelper = null;

    public void setModerationUIHelper(ModerationUIHelper moderationUIHelper) {
        _moderationUIHelper = moderationUIHelper;
    }


    /**
     * Text of the ongoing notification, set by startForeground and reused by the annotation button
     * variants.
     */
    private String ongoingNotificationString = null;

    /**
     * Builds the ongoing notification, which opens LaunchActivity when tapped. From Android 8 it
     * uses CHANNEL_ID, and Android shows nothing on a channel that doesn't exist; below 8 it uses
     * minimum priority instead.
     */
    private Notification.Builder genOngoingNotificationBuilder() {
        Intent launchActivity = new Intent(this, LaunchActivity.class);
        launchActivity.putExtra("LaunchFromMenu",  true);
        // Request code 0 with no flags; the local annotation variant uses the same code but a
        // different action, so the two pending intents stay distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                launchActivity, 0);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = (new Notification.Builder(this)).setPriority(Notification.PRIORITY_MIN);
        }

        builder.setContentTitle(getString(R.string.app_name_v4))
                .setContentText(ongoingNotificationString)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        return builder;
    }

    /**
     * Moves the service to the foreground with the ongoing notification once a session starts.
     */
    private void startForeground() {

        ongoingNotificationString = getBaseContext().getString(R.string.notification_open_v4);

        Notification notification = genOngoingNotificationBuilder().build();

        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    private static final String CHANNEL_ID = "ongoing_channel";

    /**
     * True between startLocalAnnotation and stopLocalAnnotation; it sends drawn strokes as screen
     * sharing strokes and keeps ShareScreen from updating the reference image.
     */
    private boolean localAnnotation = false;
    public boolean getLocalAnnotation () { return localAnnotation; }


    // ongoing notification with a button that launches local annotation
    public void addLocalAnnotationNotificationButton() {
        // Rebuilds the ongoing notification with an action opening LaunchActivity with the local
        // annotation action, posted under the same id so it replaces the current one.
        Notification.Builder builder = genOngoingNotificationBuilder();

        Intent launchActivity = new Intent(this, LaunchActivity.class);
        launchActivity.setAction("com.intel.unite.intent.action.LOCAL_ANNOTATION");
        launchActivity.putExtra("LaunchFromMenu",  true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                launchActivity, 0);

        Icon icon = Icon.createWithResource(getApplicationContext(), R.mipmap.ic_launcher);
        String localAnnotationString = getString(R.string.local_annotation_v4);
        Notification.Action action = new Notification.Action.Builder(
                icon, localAnnotationString, contentIntent).build();
        builder.addAction(action);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Reposts the ongoing notification without the action, under the same id.
     */
    public void removeLocalAnnotationNotificationButton() {
        Notification notification = genOngoingNotificationBuilder().build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Shows a short-lived notification that a main-thread task cancels after 6000 ms. Android 8
     * and up use "temporary_channel"; 6.0 and below add a title; both older paths use maximum
     * priority with default sound and vibration. Messages of 32 characters or more get expanded
     * text.
     */
    private void displayTemporaryNotification(String displayMessage) {

        long timeDisplayed = 6000;
        // Random id from 0 to 999 keeps most overlapping messages apart; two messages drawing the
        // same id share one entry.
        int tempNotificationId = ThreadLocalRandom.current().nextInt(0, 1000);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "temporary_channel").setContentText(displayMessage).setSmallIcon(R.mipmap.ic_launcher);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            builder = (new Notification.Builder(this))
                    .setContentTitle(getString(R.string.app_name_v4))
                    .setContentText(displayMessage)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    // Set the default vibration and sound
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        } else {
            builder = (new Notification.Builder(this))
                    .setContentText(displayMessage)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }

        if (displayMessage.length() >= 32) {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(displayMessage));
        }

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(tempNotificationId, notification);

        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {
            NotificationManager notificationReplacementManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationReplacementManager.cancel(tempNotificationId);
        }, timeDisplayed);
    }

    /**
     * Gets a ranger token in the background: a stored token for the used ranger's org is reused
     * when the ranger confirms it and its status is neither "Expired" nor "Inactive"; otherwise a
     * new one is requested with the email, the auto-pair id when given, and a machine name.
     */
    private class AsyncGetAuthToken extends AsyncTask<Void, Void, Void> {

        private String _autoPairing = null;

        private final String _email;

        AsyncGetAuthToken (String emailAddress) {
            _email = emailAddress;
        }
        AsyncGetAuthToken (String emailAddress, String autoPairId) {
            _email = emailAddress;
            _autoPairing = autoPairId;
        }

        protected void onPostExecute() {
            Log.i("GetAuthtoken", "Complete");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // avoid re-pairing if we have authentication already
            AuthToken authToken = null;
            boolean tokenIsValid = false;

            Ranger usedRanger = _rangerClient.getUsedRanger();
            DbRanger dbRanger = null;
            if (usedRanger != null) {
                dbRanger = db.dbRangerDao().loadRanger(usedRanger.getOrgId());
            }

            if (dbRanger != null && dbRanger.getAuthTokenString() != null) {

                authToken = dbRanger.getAuthToken(_helper.getUserConfig());

                try {
                    tokenIsValid = _rangerClient.updateAuthorizationTokenStatus(authToken);
                    if (tokenIsValid && (authToken.getStatus().equals("Expired") || authToken.getStatus().equals("Inactive"))) {
                        tokenIsValid = false;
                    }
                } catch (EnterpriseTrustException e) {
                    goToUntrustedRanger(e);
                    return null;
                }
            }

            if(!tokenIsValid) {
                try {
                    UserConfig userConfig = _helper.getUserConfig();

                    // The default name is the device model, "-", and the Android ID;
                    // getMachineName may return a configured name instead, such as one set from a
                    // link's machineName.
                    String machineName = Build.MODEL + "-" + Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                    machineName = userConfig.getMachineName(machineName);
                    if (_autoPairing != null) {
                        setAuthenticationToken(_rangerClient.getAuthorizationToken(_email, _autoPairing, machineName));
                    } else {
                        setAuthenticationToken(_rangerClient.getAuthorizationToken(_email, machineName));
                    }

                } catch (EnterpriseTrustException exception) {
                    goToUntrustedRanger(exception);
                }
            } else {
                _authToken = authToken;
                setAuthenticationToken(authToken);
            }
            // Cleared once a token was reused or requested.
            pendingAuthentication = false;
            return null;
        }
    }


    /**
     * Looks up the PIN with the ranger on a pool thread, then on the main thread picks the
     * outcome: an error, a missing token, no hub, one hub to connect to, or several for the
     * picker.
     */
    private class AsyncLookupPin extends AsyncTask<Void, Void, ArrayList<ArrayMap<String,String>>> {

        @Override
        protected ArrayList<ArrayMap<String,String>> doInBackground(Void... params) {
            Log.i("Initializing", "AsyncLookupPin");

            // A version 4 ranger without a token can't be asked, so the lookup is skipped and null
            // returned.
            if (_rangerClient.getFoundVersions().contains(4) && _authToken == null) {
                return null;
            }

            connectingToServer();
            try {
                return _rangerClient.LookupPin(_authToken, _pin);
            } catch (EnterpriseTrustException e) {
                goToUntrustedRanger(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<ArrayMap<String,String>> pinHubs) {
            Log.i("Finishing", "AsyncLookupPin");

            Pair<Integer, String> pinErrorResponse = _rangerClient.getPinError(pinHubs);
            Set<Integer> versions = _rangerClient.getFoundVersions();

            if (pinErrorResponse != null) {

                Log.e(TAG, "Found pin error, num: " + pinErrorResponse.first.toString() + ", string: " + pinErrorResponse.second);
                // A 400 error refreshes the token status and retries the lookup.
                if (pinErrorResponse.first == 400)  {
                    (new AsyncUpdateAuthTokenAndRetryPin()).execute();

                } else {

                    String message = pinErrorResponse.second;
                    // Code 3 shows the invalid-PIN text and fires an "invalidPin" event; other
                    // codes show the ranger's own text.
                    if (pinErrorResponse.first == 3) {      //invalid pin
                        message = ClientV4Service.this.getBaseContext().getString(R.string.pin_entry_invalid_pin_v4);
                        EventManager.FireEvent(EventsDefinitions.OnHubAuthResponse, new OnHubAuthResponseEventArgs("invalidPin", "true"));
                    }

                    showError(new UniteError(pinErrorResponse.first, message));

                }
            } else if (versions.contains(4) && _authToken == null && pinHubs != null) {
                // No error, but a version 4 ranger and no token: a toast and the welcome screen
                // follow.
                Log.e(TAG, "No authentication token set");

                String invalidAuthText = getBaseContext().getString(R.string.invalid_auth_token_v4);
                Toast.makeText(getBaseContext(), invalidAuthText, Toast.LENGTH_SHORT).show();

                Intent welcomeActivity = new Intent(getBaseContext(), WelcomeActivity.class);
                welcomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(welcomeActivity);
            } else if (pinHubs == null) {
                Log.d(TAG, "No rangers found, but we still go to pin screen per spec");
                _errorHelper.sendToast(getString(R.string.pin_entry_invalid_pin_v4));
                showError(new UniteError(UniteError.UE_INCORRECT_PIN));
            } else if (pinHubs.size() == 0) {
                Log.d(TAG, "Some error, might have found 1 or more hubs");
                showError(new UniteError(UniteError.UE_INCORRECT_PIN));
            } else if (pinHubs.size() == 1) {
                Log.d(TAG, "Found one hub");

                // Exactly one hub: connect to it directly, where its version picks the client.
                Hub singleHub = new Hub();
                singleHub.fromArrayMap(pinHubs.get(0));
                connectToHub(singleHub);
            } else {
                Log.d(TAG, "Found multiple hubs");

                runMultipleHubActivity();
            }
        }
    }

    /**
     * Probes each address with a full TLS connect and returns the hub with the first working
     * address marked verified; onPostExecute connects to that address, or logs when none worked.
     */
    private class AsyncTestAndConnectHub extends AsyncTask<Hub, Void, Hub> {

        @Override
        protected Hub doInBackground(Hub... params) {

            ArrayList<String> hubAddresses = params[0].getUrls();
            for (int i = 0; i < hubAddresses.size(); i++) {
                try {
                    SSLSocket hubSocket = getSocket(hubAddresses.get(i), params[0]);
                    // test succeeded, close and THEN return.
                    hubSocket.close();
                    params[0].setVerifiedUrl(hubAddresses.get(i));
                    return params[0];
                } catch (Exception e) {
                    Log.i(TAG, "Could not connect to IP " + hubAddresses.get(i) + "; " + e.getMessage());
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(final Hub inHub) {

            if (inHub.verifiedAddress != null) {
                // The verified address is passed where a hub name is expected, so the UI shows the
                // address while connecting.
                ClientV4Service.this.connectToServer(inHub.verifiedAddress, false);
            } else {
                Log.e("TAG", "No valid ips for hub");
            }
        }
    }

    // Refreshes the auth token status and retries the pin lookup

    private class AsyncUpdateAuthTokenAndRetryPin extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A confirmed token restarts the PIN lookup on a new task posted to the main thread;
            // otherwise the welcome screen opens.
            try {
                if (_rangerClient.updateAuthorizationTokenStatus(_authToken)) {
                    Log.d(TAG, "Updated authentication token");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        (new AsyncLookupPin()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                } else {
                    Log.e(TAG, "Unable to update authentication token");

                    UserConfig userConfig = _helper.getUserConfig();
                    Intent welcomeActivity = new Intent(userConfig.getContext(), WelcomeActivity.class);
                    welcomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(welcomeActivity);
                }
            } catch (EnterpriseTrustException e){
                goToUntrustedRanger(e);
                return null;
            }
            return null;
        }
    }

    /**
     * Loads the stored ranger for an org, syncs and selects it, saves it again, closes the session
     * screen (keeping or wiping the meeting id as set) and restarts through the splash screen;
     * nothing happens when the org has no stored row.
     */
    private class AsyncLoadPreviouslyKnownRangerSettings extends AsyncTask<Void, Void, Void> {
        final String orgId;

        Boolean wipeMeetingId = true;
        AsyncLoadPreviouslyKnownRangerSettings(String orgId) {
            this.orgId = orgId;
        }
        void SetWipeMeetingId(boolean wipeMeetingId) {
            this.wipeMeetingId = wipeMeetingId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DbRanger dbRanger = db.dbRangerDao().loadRanger(orgId);

            if (dbRanger != null) {

                Ranger ranger = dbRanger.generateRanger();
                _rangerClient.syncRanger(ranger);
                _rangerClient.useRanger(ranger);
                asyncSaveAndSyncRanger(ranger, null);
                if (_connectUIHelper instanceof ActiveSessionActivity) {
                    ((ActiveSessionActivity) _connectUIHelper).closeSession(wipeMeetingId);
                }
                Intent intent = new Intent(_helper.getUserConfig().getContext(), SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            return null;
        }
    }

    /**
     * Marks a capture stop as under way; ViewerStop marks it complete.
     */
    public void setCaptureStopBegan() {
        captureStopCompleted = false;
    }

    public boolean isCaptureStopCompleted() {
        return captureStopCompleted;
    }

    // whether one of the hub's presentations belongs to us
    public boolean isPresenting () {

        // Each presentation in hub state is compared by user id as text, ignoring case, under the
        // list's lock.
        HubState currentState = getHubState();
        if (currentState == null) return false;

        boolean we_are_presenting = false;
        UUID clientUUID = currentClientUUID();

        if (clientUUID != null) {
            ArrayList<HubPresentation> pres = getHubState().getPresentations();
            synchronized (pres) {
                for (HubPresentation onePres : pres) {
                    if (onePres.UserInfo.Id.toString().equalsIgnoreCase(clientUUID.toString())) {
                        we_are_presenting = true;
                    }
                }
            }
        }

        return we_are_presenting;
    }

    public ScreenSharingState getCurrentScreenShareState() {
        return screenSharingState;
    }

    /**
     * Asks the hub to have userId stop presenting; the reply is handled by the stop desktop
     * sharing response case.
     */
    public void requestUserStopPresenting (UUID userId) {
        AsyncSendCommand(new CFCStopDesktopSharingRequest(getHubState().getCurrentUser().Id, userId));
    }

    /**
     * Asks the hub to have userId start presenting.
     */
    public void requestUserStartPresenting (UUID userId) {
        AsyncSendCommand(new CFCStartDesktopSharingRequest(userId, hubState.getCurrentUser().Id));
    }

    private ScreenCapture _screenCapture = null;
    private final Object _screenCaptureMutex = new Object(); // guards _screenCapture between the capture and gui threads
    public final int SCREEN_CAPTURE_REQUEST_CODE = 100;
    /**
     * Milliseconds between updates of the reference image, and the age after which ViewerData
     * compares against the older reference.
     */
    private final int timeBetweenLastScreenUpdates = 5000;

    /**
     * Reference frames for tile comparison: the latest kept frame, the one kept before it, and the
     * time the latest was kept.
     */
    private Bitmap _lastScreenImage;
    private Bitmap _lastScreenImagePrevious;
    private Long _lastScreenImageTime = 0l;
    /**
     * Frames handed to ViewerData since the last clear; those at indices divisible by 10 are sent
     * whole.
     */
    private long currentCaptureIndex = 0l;

    public ScreenCapture getScreenCapture() {
        return _screenCapture;
    }

    /**
     * Sends a preview reply carrying the capture's previous frame when status is Success.
     */
    public void sendPreviewResponse (UUID requesterUserId, UUID targetUserId, PreviewResponseStatus status) {
        sendPreviewResponseWithData(requesterUserId, targetUserId, status, true);
    }

    /**
     * With Success and attachData a frame is attached, and when none exists nothing is sent;
     * without attachData no frame is attached and the status is stored in hub state as the last
     * preview response.
     */
    private void sendPreviewResponseWithData(UUID requesterUserId, UUID targetUserId, PreviewResponseStatus status, boolean attachData) {

        CFCDesktopFrameResponse response = new CFCDesktopFrameResponse();

        response.RequesterUserId = requesterUserId;
        response.TargetUserId = targetUserId;

        if (status == PreviewResponseStatus.Success && attachData == true) {
            // no frame to send yet, don't respond
            response.Frame = getScreenCapture().getPreviousFrame();
            if (response.Frame == null) {
                return;
            }
        }
        response.previewResponseStatus = status;
        if (!attachData) {
            getHubState().setLastPreviewResponseState(status);
        }

        Log.d(TAG, "Preview response state is " + status.toString());

        AsyncSendCommand(response);
    }

    /**
     * Reuses an existing capture with the new activity; otherwise creates the sharing state and a
     * capture bound to the connected address. The RFT path is initialized here, while WebRTC waits
     * for the offer sent after the start response.
     */
    public void initScreenCapture (BaseV4Activity activity, boolean suppressWebrtc) {

        synchronized (_screenCaptureMutex) {
            if (_screenCapture != null) {
                Log.d(TAG, "Screen Capture Already Started");

                _screenCapture.setActivity(activity);
            } else {
                _helper.getUserConfig().getServerLink(4);
                screenSharingState = new ScreenSharingState();
                _screenCapture = new ScreenCapture(activity, usedAddress, suppressWebrtc);

                if (suppressWebrtc || !_screenCapture.useWebRTC()) {
                    _screenCapture.InitScreenCapture();
                }

            }
        }
    }

    /**
     * Records the time in the sharing state, which waitForRotation reads, and tells the hub the
     * new size.
     */
    public void updatePresentingResolution (int newWidth, int newHeight) {
        screenSharingState.setLastRotated(System.currentTimeMillis());

        ScreenSharingResolutionChangeNotification resNotification = new ScreenSharingResolutionChangeNotification();
        resNotification.setNewResolution(newWidth, newHeight);
        AsyncSendCommand(resNotification);
    }

    private Date takeoverTokenTimeout = null;
    private UUID takeoverToken = null;

    /**
     * Asks the hub for a takeover token and gives the reply 2 s; getTakeoverToken waits up to that
     * deadline.
     */
    public void fetchTakeoverToken() {
        CFCTakeoverTokenRequest tokenRequest;
        try {
            tokenRequest = new CFCTakeoverTokenRequest();
            AsyncSendCommand(tokenRequest);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, 2);
            takeoverTokenTimeout = cal.getTime();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            Log.d(TAG, "in takeover exception");
        }
        Log.d(TAG, "in get takeover token");
    }

    // waits for the takeover token until it arrives or its timeout passes
    public UUID getTakeoverToken () {
        // Polls every 500 ms until the token arrives or the deadline passes. Example: fetched at t
        // with deadline t+2 s and no reply, a check after t+2 s clears both fields and returns
        // null. With no deadline set, the current token, possibly null, returns at once.
        boolean needsTokenReply = true;
        while(needsTokenReply) {
            try {
                if (takeoverTokenTimeout == null) {
                    break;
                }

                Date currentTime = new Date();
                if (takeoverTokenTimeout.before(currentTime)) {
                    takeoverToken = null;
                    takeoverTokenTimeout = null;
                    return null;
                }

                needsTokenReply = takeoverToken == null;
                if (needsTokenReply) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                break;
            }
        }
        return takeoverToken;
    }

    /**
     * Set by the UI for a takeover share; ViewerStart then waits for a token, and sendSdpOffer
     * arms no retry timer.
     */
    private boolean takeover = false;

    /**
     * Called with each captured frame. It is sent only once the hub gave a session id and the
     * sharing state's frame limit isn't exceeded. Outside local annotation, a copy becomes the
     * reference image after the first successful send and then at most every 5000 ms, the old one
     * moving to the previous slot. Errors are logged and the frame dropped.
     */
    public void ShareScreen(Bitmap bitmap) {
        try {
            boolean success = false;
            // frames wait while too many data blocks are unacknowledged
            if (screenSharingState.getSessionId() != null && !screenSharingState.frameLimitExceeded()) {
                success = ViewerData(bitmap);
            }
            if (!localAnnotation) {

                Long timestamp = System.currentTimeMillis();
                if ((success && _lastScreenImageTime == 0l) || _lastScreenImageTime + timeBetweenLastScreenUpdates < timestamp) {
                    _lastScreenImagePrevious = _lastScreenImage;
                    _lastScreenImage = bitmap.copy(bitmap.getConfig(), false);
                    _lastScreenImageTime = timestamp;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void setTakeOver(boolean val) {
        takeover = val;
    }

    public void setProfileInformation(String name, String initals, Bitmap profileImage) {

        UserConfig userConfig = _helper.getUserConfig();
        if(name != null) {
            userConfig.setProfileName(name);
        }
        if(initals != null) {
            userConfig.setProfileInitials(initals);
        }

        if(profileImage != null) {
            userConfig.setProfilePic(profileImage);
        }
    }

    /**
     * Moves itself off the main thread, since waiting for a takeover token blocks; then sends a
     * start request with a token when one was fetched for a takeover.
     */
    public void ViewerStart(final int _width, final int _height) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(() -> ViewerStart(_width, _height));
        } else {
            if(takeoverTokenTimeout != null && takeover ){
                takeoverToken = getTakeoverToken(); //wait for takeover token
            } else {
                takeoverToken = null;
            }
            ScreenSharingStartRequest startRequestCommand = CreateScreenSharingStartRequest(_width, _height, takeoverToken);
            AsyncSendCommand(startRequestCommand);
        }
    }

    /**
     * Fills a start request with our id, the displays to share, the codec the capture uses (WebRTC
     * or RFT), the size and an optional takeover token; the capture must exist.
     */
    public ScreenSharingStartRequest CreateScreenSharingStartRequest (Integer _width, Integer _height, UUID takeoverUUID) {
        ScreenSharingStartRequest result = new ScreenSharingStartRequest();
        result.SourceId = currentClientUUID();
        result.SelectedDisplays = hubState.getScreenSharedDisplays(true);

        if (_screenCapture.useWebRTC()) {

            result.Codec = Codec.WEBRTC;
        } else {
            result.Codec = Codec.RFT;
        }
        result.Width = _width;
        result.Height = _height;

        if (takeoverUUID != null) {
            result.setTakeOverToken(takeoverUUID);
        }

        return result;
    }

    public void ViewerStop() {
        ViewerStop(true);
    }

    /**
     * Sends a stop request; with clearSession the session id, the stored dimension and the frame
     * index are cleared first.
     */
    public void ViewerStop(boolean clearSession) {
        if (clearSession) {
            lastScreenDimension = null;
            currentCaptureIndex = 0l; // the next share starts with a full set of tiles
            screenSharingState.setSessionId(null);
        }
        ScreenSharingStopRequest stopRequestCommand = new ScreenSharingStopRequest();
        AsyncSendCommand(stopRequestCommand);

        captureStopCompleted = true;
    }


    /**
     * Last frame size as "width,height", set while waiting for rotation and cleared on stop.
     */
    private String lastScreenDimension;
    /**
     * Size of the last frame processed, to spot a resolution change.
     */
    private Integer prevPresWidth = null;
    private Integer prevPresHeight = null;

    // Sends the tiles of the frame that changed since the last frame; returns whether anything was sent
    private boolean ViewerData(Bitmap bitmap) {

        // One data block per frame: the index comes from the sharing state, which only advances
        // when the block is actually sent.
        ScreenSharingRftDataBlockRequest rftRequest = new ScreenSharingRftDataBlockRequest();
        rftRequest.SourceId = currentClientUUID();
        rftRequest.Index = screenSharingState.getCurrentScreenShareIndex();
        rftRequest.Tiles = new ArrayList<Tile>();

        Long timestart = System.currentTimeMillis();
        Log.d("timing", "Starting image block: " + rftRequest.Index + " at time: " + timestart.toString());

        boolean sameResolutionAsLast = true;
        String currentScreenDimension = bitmap.getWidth() + "," + bitmap.getHeight();

        // a saturated high queue (where screen-sharing commands go) is handled like a rotation
        if (sender.getQueuesSaturated().get("high")) {
            screenSharingState.setLastRotated(timestart);
        }

        // While the rotation wait lasts, the frame isn't compared, so every tile goes out.
        boolean waitForRotation = screenSharingState.waitForRotation(timestart);

        if (waitForRotation) {
            lastScreenDimension = currentScreenDimension;
            sameResolutionAsLast = false;
        }

        // every tenth frame is sent without comparing to the last one
        if (currentCaptureIndex % 10 == 0) {
            sameResolutionAsLast = false;
        }

        // Counted after the check: indices 0, 10, 20 and so on are sent whole.
        currentCaptureIndex += 1;

        if (_lastScreenImage != null) {

            // the frame is split into 4 x 4 tiles
            int tileHeight = bitmap.getHeight() / 4;

            Long preTileTime = System.currentTimeMillis();
            Log.d("timing", "Time elapsed before tile generation: " + (preTileTime - timestart));

            // drop the previous images if their size no longer matches
            if (_lastScreenImagePrevious != null && (_lastScreenImagePrevious.getWidth() != bitmap.getWidth() || _lastScreenImagePrevious.getHeight() != bitmap.getHeight())) {
                _lastScreenImagePrevious = null;
            }
            // A reference of another size can't be compared, so it is dropped; a dropped reference
            // gives a null last tile, and sameAs(null) is false, so the tile is sent.
            if (_lastScreenImage != null && (_lastScreenImage.getWidth() != bitmap.getWidth() || _lastScreenImage.getHeight() != bitmap.getHeight())) {
                _lastScreenImage = null;
            }

            int tileTotal = 0;
            // Integer division, with the last row or column taking what is left. Example: a height
            // of 1081 gives tileHeight 270, rows at 0, 270, 540 and 810, and a fifth row at 1080
            // of height 1; a width of 1080 gives four 270-pixel columns.
            for (int startY = 0; startY < bitmap.getHeight(); startY += tileHeight) {

                if (startY + tileHeight > bitmap.getHeight()) {
                    tileHeight = bitmap.getHeight() - startY;
                }

                // Reset each row, since the narrowed width of a last column would otherwise carry
                // over.
                int tileWidth = bitmap.getWidth() / 4;
                for (int startX = 0; startX < bitmap.getWidth(); startX += tileWidth) {

                    if (startX + tileWidth > bitmap.getWidth()) {
                        tileWidth = bitmap.getWidth() - startX;
                    }

                    Bitmap tile = Bitmap.createBitmap(bitmap, startX, startY, tileWidth, tileHeight);

                    Bitmap lastTile = null;
                    if (sameResolutionAsLast) {
                        // When the reference is older than 5000 ms the previous reference is used,
                        // otherwise the latest.
                        if (_lastScreenImageTime + timeBetweenLastScreenUpdates < System.currentTimeMillis() && _lastScreenImagePrevious != null) {
                            lastTile = Bitmap.createBitmap(_lastScreenImagePrevious, startX, startY, tileWidth, tileHeight);
                        } else if (_lastScreenImage != null) {
                            lastTile = Bitmap.createBitmap(_lastScreenImage, startX, startY, tileWidth, tileHeight);
                        }
                    }

                    // A tile is sent when the frame goes whole or the tile differs from its
                    // reference tile.
                    if (!sameResolutionAsLast || !tile.sameAs(lastTile)) {
                        tileTotal += 1;
                        Tile tile2 = new Tile();
                        tile2.Data = tile;
                        tile2.Height = tileHeight;
                        tile2.Width = tileWidth;
                        tile2.Left = startX;
                        tile2.Top = startY;
                        rftRequest.Tiles.add(tile2);
                    }
                }
            }

            Log.d("timing", "Total new tiles: " + tileTotal);

            // Nothing changed: no block is sent and ShareScreen sees false.
            if (rftRequest.Tiles.size() == 0) {
                return false;
            }

            // Later timing is measured from before tile generation.
            timestart = preTileTime;
        } else {

            // first screen, all data
            Tile tile = new Tile();
            tile.Data = bitmap;
            tile.Height = bitmap.getHeight();
            tile.Width = bitmap.getWidth();
            tile.Left = 0;
            tile.Top = 0;

            rftRequest.Tiles.add(tile);
        }


        Long postTileTime = System.currentTimeMillis();
        Log.d("timing", "Time elapsed for tile generation: " + (postTileTime - timestart));

        // tell the hub when the presented resolution changed
        if ((prevPresWidth != null && prevPresWidth != bitmap.getWidth())
                || (prevPresHeight != null && prevPresHeight != bitmap.getHeight())) {
            // Example: 1080x2340 followed by 2340x1080 sends a notification; the first frame only
            // records its size.
            updatePresentingResolution(bitmap.getWidth(), bitmap.getHeight());
        }
        prevPresWidth = bitmap.getWidth();
        prevPresHeight = bitmap.getHeight();

        int bytesUsedTotal = 0;
        for (Tile t : rftRequest.Tiles){

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each tile is compressed as JPEG with the hub's quality; the bytes go to the user
                // config and their count is used only for the log.
                t.Data.compress(Bitmap.CompressFormat.JPEG, hubState.getTileCompression(), out);
                out.close();

                _helper.getUserConfig().writeFrame(out.toByteArray());

                bytesUsedTotal = bytesUsedTotal + out.toByteArray().length;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Long imageCompression = System.currentTimeMillis();
        Log.d("timing", "Time elapsed for tile compression: " + (imageCompression - postTileTime));
        Log.d("timing", "Compressed size: " + bytesUsedTotal);

        // The display size comes from system resources, with the window manager as fallback when
        // either reads 0.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        if (screenWidth == 0 || screenHeight == 0) {
            WindowManager manager = (WindowManager)getBaseContext().getSystemService(WINDOW_SERVICE);
            Point pt = new Point();
            manager.getDefaultDisplay().getSize(pt);
            screenWidth = pt.x;
            screenHeight = pt.y;
        }

        int resTolerance = 10;   // percentage tolerance in resolution
        // Integer math: a 1080-wide screen gives (1080/100)*10 = 100 pixels of tolerance, a
        // 2340-high one 230.
        int allowableWidthDifference = (screenWidth / 100) * resTolerance;
        int allowableHeightDifference = (screenHeight / 100) * resTolerance;

        // only send frames that match the screen dimensions
        boolean sentTile = true;
        // Frames off by more, such as during a rotation, reset the capture instead of being sent,
        // and false is returned.
        if (Math.abs(bitmap.getWidth() - screenWidth) <= allowableWidthDifference && Math.abs(bitmap.getHeight() - screenHeight) <= allowableHeightDifference) {
            AsyncSendCommand(rftRequest);
            // The index advances only after a send.
            screenSharingState.advance();
        } else {
            synchronized (_screenCaptureMutex) {
                _screenCapture.reset();
                sentTile = false;
            }
        }
        return sentTile;
    }

    /**
     * Acts only when called on the main thread: in the background it asks for module configuration
     * and, with an auth response, for all presentations after 200 ms and for screen sharing
     * capabilities.
     */
    public void requestCurrentCapabilities() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(() -> {
                CFCModuleConfigurationRequest moduleRequest = new CFCModuleConfigurationRequest();
                AsyncSendCommand(moduleRequest);

                if (hubState != null) {
                    RemoteViewGetAllPresentationsRequest formRequest = new RemoteViewGetAllPresentationsRequest();

                    if (hubState.getAuthResponse() != null) {
                        formRequest.SourceId = hubState.getAuthResponse().UniqueId;
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            Log.e(TAG, "Error sleeping while requesting capabilities: " + e.toString());
                        }

                        AsyncSendCommand(formRequest);
                    }

                    requestScreenSharingCapabilites();
                }
            });
        }
    }

    /**
     * Needs the auth response's unique id as source; without one nothing is sent.
     */
    private void requestScreenSharingCapabilites() {
        Log.d(TAG, "requesting screen sharing capabilities");
        if (hubState != null) {
            ScreenSharingCapabilitiesRequest screenform = new ScreenSharingCapabilitiesRequest();
            if (hubState.getAuthResponse() != null) {
                screenform.SourceId = hubState.getAuthResponse().UniqueId;
                AsyncSendCommand(screenform);

            }
        }

    }

    /**
     * WebRTC takes the annotation bitmap from the capture, the tile path the last reference image;
     * the UI helper must be the session screen.
     */
    public void startLocalAnnotation () {
        localAnnotation = true;

        if (_helper.getUserConfig().getUseWebRtc()) {
            ((ActiveSessionActivity)_connectUIHelper).startLocalAnnotation(_screenCapture.getSelfAnnotationBitmap());
        } else {
            ((ActiveSessionActivity)_connectUIHelper).startLocalAnnotation(_lastScreenImage);
        }
    }

    public boolean isLocalAnnotation() {
        return localAnnotation;
    }

    public void stopLocalAnnotation () {
        localAnnotation = false;
    }
    /**
     * Local annotation sends a screen sharing stroke; otherwise the stroke goes to the
     * presentation being viewed, and with neither it is only logged.
     */
    public void sendAnnotation(final ScreenSharingAnnotation annotation) {
        if (localAnnotation) {
            Log.d(TAG, "Sending local annotation via AsyncSendCommand");

            ScreenSharingNewAnnotationStroke annotationStroke = new ScreenSharingNewAnnotationStroke();
            annotationStroke.ArgbColor = annotation.DrawPaint.getColor();
            annotationStroke.Thickness = annotation.Thickness;
            annotationStroke.Points = annotation.Points;
            AsyncSendCommand(annotationStroke);

        } else if (getCurrentViewing() != null) {
            Log.d(TAG, "Sending remote annotation via AsyncSendCommand");
            RemoteViewSendAnnotation remoteSendAnnotation = new RemoteViewSendAnnotation();
            remoteSendAnnotation.Id = getCurrentViewing().Id;
            remoteSendAnnotation.ArgbColor = annotation.DrawPaint.getColor();
            remoteSendAnnotation.Thickness = annotation.Thickness;
            remoteSendAnnotation.Points = annotation.Points;

            AsyncSendCommand(remoteSendAnnotation);

        } else {
            Log.e(TAG, "Not sending annotation to anyone, because I think I'm currently viewing nobody!");
        }
    }

    /**
     * Reset to 0 by each echo reply; each beat sent adds 1.
     */
    private int missedHeartbeats = 0;

    // 1second heartbeat
    private final int HEARTBEAT_MISS_LIMIT = 60;
    private boolean runHeartbeat = false;

    // sends a heartbeat every second and disconnects after too many missed replies
    private void SendDelayedHeartbeatRequests() {

        // Each beat is posted 1000 ms after the previous one on the main thread. Example: with no
        // replies, the 60th beat raises the count to 60, and the next run, about 61 s after the
        // chain began, disconnects (with a notification while still connected) and schedules
        // nothing more.
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {

            if (missedHeartbeats >= HEARTBEAT_MISS_LIMIT) {

                if (isConnected()) {
                    displayTemporaryNotification(getBaseContext().getString(R.string.heartbeat_disconnect_v4));
                }
                Disconnect();
                missedHeartbeats = 0;

            } else {    // Try sending a new heartbeat
                AsyncSendCommand(new KeepAliveEchoRequest());
                missedHeartbeats++;
                if (runHeartbeat) {
                    SendDelayedHeartbeatRequests();
                }
            }
        }, 1000);
    }

    /**
     * Telemetry for a presentation start, two events with ids 0 and 2; errors are only logged.
     */
    public void logStartPresent() {
        try {
            telemetryLogger.submitLogEvent(getHubState(),"main",0,"start");
            telemetryLogger.submitLogEvent(getHubState(),"main",2,"start");
        } catch (Exception e) {
            Log.e(TAG, "Error adding telemetry event: " + e.toString());
        }
    }

    public void logEndPresent() {
        telemetryLogger.submitLogEvent(getHubState(),"main",0,"stop");
        telemetryLogger.submitLogEvent(getHubState(),"main",2,"stop");
    }

    /**
     * Sends the app's version name as telemetry event 35; null when the package info isn't found.
     */
    private void logAppVersion() {
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find version in the package info");
        }
        telemetryLogger.submitLogEvent(getHubState(),"main",35,version);
    }

    public void sendBackgroundLog() {
        telemetryLogger.sendBackgroundLog(_rangerClient.getUsedRanger().getOrgId(), System.currentTimeMillis());
    }

    public void submitLogEvent(String log, JSONObject event) {
        telemetryLogger.submitLogEvent(getHubState(), log, event);
    }

    /**
     * Sends a JSON message from a module over the current socket stream.
     */
    public void sendAppMessage(JSONObject message) {
        AsyncSendJsonMessage(output, message);
    }

    private boolean captureStopCompleted = true;
    private boolean currentlyConnecting = false;

    private UUID AuthNonce = null;
    private String AuthNonceToken = null;

    private void sendTakeoverRequest() {
        AsyncSendCommand(new ScreenSharingTakeoverRequest());
    }

    /**
     * Turns a JSON object into a command: "commandId" and "data" (UTF-8) are required, "priority",
     * "sourceModuleId" and "targetModuleId" optional, and the source is our user id. Any failure
     * is logged and nothing is sent.
     */
    private void AsyncSendJsonMessage(OutputStream output, JSONObject msg) {
        try {
            CFCCommand command = new CFCCommand();
            int commandId = msg.getInt("commandId");
            command.setCommandId(commandId);
            byte[] toSend = msg.getString("data").getBytes(StandardCharsets.UTF_8);

            command.setData(toSend);
            command.setSourceId(CFCCommand.createProperUUID(getHubState().getCurrentUser().Id));
            if (msg.has("priority")) {
                // An unknown priority name keeps the default priority.
                Integer priority = CommandPriority.fromString(msg.getString("priority"));
                if (priority != null) command.setPriority(priority);
            }
            if (msg.has("sourceModuleId")) {
                try {
                    command.setSourceModuleId(CFCCommand.createProperUUID(UUID.fromString(msg.getString("sourceModuleId"))));
                } catch (JSONException e) {
                    Log.e(TAG, "Error setting source module from string: " + e.toString());
                }
            }
            if (msg.has("targetModuleId")) {
                try {
                    command.setTargetModuleId(CFCCommand.createProperUUID(UUID.fromString(msg.getString("targetModuleId"))));
                } catch (JSONException e) {
                    Log.e(TAG, "Error setting target module from string: " + e.toString());
                }

            }
            AsyncSendCommand(command);
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("String Set Error: " + e.getMessage());
        }catch (Exception e){
            Log.d(TAG, "Add json message exception: " + e.toString());
        }
    }

    /**
     * Queues the command and starts a drain task when none is running; the task sends until the
     * sender reports nothing left or a send fails. A socket error disconnects; any other error
     * ends this drain.
     */
    public void AsyncSendCommand(CFCCommand command){

        sender.addMessageToQueue(command);
        // only one worker drains the queue at a time
        if (!currentlySendingMessages && sender.hasQueuedMessages()) {
            currentlySendingMessages = true;
            AsyncTask.execute(() -> {
                boolean parsing = true;
                while(parsing) {
                    try{
                        parsing = sender.sendNextQueuedMessage(output);
                    } catch (SocketException se) {
                        Log.e(TAG, "Socket error sending message: " + se.toString());
                        Disconnect();
                        parsing = false;
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending message: " + e.toString());
                        parsing = false;
                    }

                }
                currentlySendingMessages = false;
            });
        }
    }

    public RangerV4Client getRangerClient() { return _rangerClient; }

    /**
     * Downloads and decodes an image on the calling thread, and Android rejects network access on
     * the main thread, so it must run in the background; null on any failure.
     */
    public Bitmap getBitmapFromUri(Uri inUri) {

        HttpURLConnection conn = null;
        Bitmap result = null;
        String returnCode = null;
        try {
            URL newurl = new URL(inUri.toString());
            conn = (HttpURLConnection) newurl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            returnCode = conn.getResponseMessage();
            result = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "Loading bitmap from Uri error: " + e.toString());
            if (returnCode != null) {
                Log.e(TAG, "Loading bitmap from Uri response error: " + returnCode);
            }
        }

        return result;
    }

    public HubState getHubState() {
        return hubState;
    }

    public UserConfig getUserConfig() {
        return _helper.getUserConfig();
    }

    public void setCurrentViewing (HubPresentation targetPres) { currentViewing = targetPres; }

    public HubPresentation getCurrentViewing() { return currentViewing; }

    /**
     * Asks for a full frame of the presentation; the reply reaches the UI through
     * GET_FRAME_RESPONSE.
     */
    public void sendViewerRequest(HubPresentation pres) {
        RemoteViewGetFrameRequest formRequest = new RemoteViewGetFrameRequest();
        formRequest.Id = pres.Id;
        formRequest.FrameType = FrameType.FULL;
        AsyncSendCommand(formRequest);
    }

    /**
     * Not moderated: false. Already moderator: false. First-to-promote: true only while no user is
     * moderator. Other moderated modes, or no current user: true.
     */
    public boolean canRequestModeration() {

        if (getHubState().getModeratedMode() == ModeratedMode.NONE) {
            return false;
        } else if (getHubState().getCurrentUser() != null) {

            if (getHubState().getCurrentUser().ModeratorRole == ModerationRole.MODERATOR) {
                return false;
            } else if (getHubState().getModeratedMode() == ModeratedMode.FIRST_TO_PROMOTE) {

                boolean foundModerator = false;
                ArrayList<HubUser> users = getHubState().getUsers();
                for (int i = users.size() - 1; i >= 0; i--) {
                    if (users.get(i).ModeratorRole == ModerationRole.MODERATOR) {
                        foundModerator = true;
                    }
                }

                return !foundModerator;
            }
        }
        return true;
    }

    public boolean currentlyAModerator () {
        if (getHubState() != null && getHubState().getCurrentUser() != null && getHubState().getCurrentUser().ModeratorRole == ModerationRole.MODERATOR) {
            return true;
        }
        return false;
    }

    /**
     * Requires hub state; true when any user is moderator.
     */
    public boolean moderatorSet () {
        boolean moderatorFound = false;
        for(HubUser user : getHubState().getUsers()) {
            if (user.ModeratorRole == ModerationRole.MODERATOR) {
                moderatorFound = true;
            }
        }
        return moderatorFound;
    }



    /**
     * No connection: true. First-to-promote: a non-moderator may leave only while no moderator is
     * in the list, a moderator always. Strict: only a moderator. Other modes: true.
     */
    public boolean canDisconnect() {

        HubState state = getHubState();

        if (state == null) {
            return true;
        }

        boolean canDisconnect = true;

        if (getHubState() != null) {

            if (getHubState().getModeratedMode() == ModeratedMode.FIRST_TO_PROMOTE) {

                ArrayList<HubUser> users = getHubState().getUsers();

                if (users != null) {

                    // true while no moderator is in the list
                    boolean foundModeratorInList = true;
                    for(HubUser user : users) {
                        if (user.ModeratorRole == ModerationRole.MODERATOR) {
                            foundModeratorInList = false;
                        }
                    }

                    // a moderator can always disconnect
                    if (getHubState().getCurrentUser() == null || getHubState().getCurrentUser().ModeratorRole != ModerationRole.MODERATOR) {
                        canDisconnect =  foundModeratorInList;
                    }
                }

            } else if (getHubState().getModeratedMode() == ModeratedMode.STRICT) {

                if (getHubState() != null && getHubState().getCurrentUser() != null
                        && getHubState().getCurrentUser().ModeratorRole != ModerationRole.MODERATOR) {
                    canDisconnect = false;
                }
            }
        }

        return canDisconnect;
    }

    /**
     * Only the NONE and MODERATOR roles may lock; no state or no current user gives false.
     */
    public boolean canLock() {

        if (getHubState() != null && getHubState().getCurrentUser() != null) {

            if (getHubState().getCurrentUser().ModeratorRole == ModerationRole.NONE
                || getHubState().getCurrentUser().ModeratorRole == ModerationRole.MODERATOR)
            return true;
        }
        return false;
    }

    /**
     * Moves itself off the main thread, then sends the role change.
     */
    public void promoteUserToRole(UUID targetUserId, ModerationRole targetRoleId) {

        // moves to background thread if we're on UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(() -> {
                promoteUserToRole(targetUserId, targetRoleId);

            });
        } else {
            CFCPromoteUserToRoleRequest promoteRequest = new CFCPromoteUserToRoleRequest();
            promoteRequest.TargetUser = targetUserId;
            promoteRequest.TargetRole = targetRoleId;

            AsyncSendCommand(promoteRequest);
        }
    }

    /**
     * Asks the hub to end the session for everyone, with no user id and the END_SESSION reason.
     */
    public void EndSession () {

        Log.d(TAG, "Ending session");

        CFCDropUserRequest dropRequest = new CFCDropUserRequest();
        dropRequest.UserId = null;
        dropRequest.ReasonId = DropUserRequestReason.END_SESSION;

        AsyncSendCommand(dropRequest);

        Log.d(TAG, "EndSessionFinished");
    }

    /**
     * Asks the hub to drop userId; dropping ourselves also clears the user list and disconnects at
     * once, without waiting for the hub.
     */
    public void DropUser (UUID userId) {

        CFCDropUserRequest dropRequest = new CFCDropUserRequest();
        dropRequest.UserId = userId;
        dropRequest.ReasonId = DropUserRequestReason.DROP_USER;

        AsyncSendCommand(dropRequest);

        Log.d(TAG, "DropUserFinished");

        // we dropped ourselves
        if (hubState != null && hubState.getCurrentUser() != null && hubState.getCurrentUser().Id.equals(userId)) {

            Log.d(TAG, "User requests disconnect");

            hubState.clearUsers();

            Disconnect();
        }
    }
}

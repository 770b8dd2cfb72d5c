/*
 * Captures the device screen for presenting or previewing, through either a WebRTC peer connection
 * or an ImageReader fed by a VirtualDisplay. The constructor prepares a PeerConnectionClient when
 * presenting over WebRTC. InitScreenCapture must run before the ImageReader path, and
 * SetOnActivityResultCall asks the user for capture consent. The host activity then forwards the
 * result to OnActivityResult, which starts one of the two pipelines around a NewImageListener.
 * StartLoop creates _Handler on a worker Looper, and the virtual display, image callbacks,
 * StopCapturing and forceStop all run on it. A non-null _imageListener marks an active capture.
 */
package com.intel.unite.unite4.Libs.ScreenCapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.Utils.WebRtc.AnnotationVideoProcessor;
import com.intel.unite.Libs.Utils.WebRtc.PeerConnectionClient;
import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Events.OnDesktopFrameRequestEventArgs;
import com.intel.unite.unite4.Libs.Definitions.Codec;
import com.intel.unite.unite4.Libs.Definitions.PreviewRequestType;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.StartDesktopSharingResponseStatus;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Models.ScreenSharingAnnotation;
import com.intel.unite.unite4.Libs.Protocol.CFCStartDesktopSharingResponse;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingSdpAnswer;
import com.intel.unite.unite4.Utils.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public class ScreenCapture extends Activity implements PeerConnectionClient.PeerConnectionEvents {

    private final String TAG = ScreenCapture.class.getCanonicalName();
    /**
     * Flags used for every virtual display created on the ImageReader path, both at start and on
     * each rebuild.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static final String SCREENCAP_NAME = "screencap";

    /**
     * Read for its rotation by the orientation listener, and refreshed each time the size is
     * measured.
     */
    private Display _Display;
    /**
     * Null until the StartLoop thread assigns it, so StopCapturing is a no-op before then.
     */
    private Handler _Handler;
    private DisplayMetrics _displayMetrics;
    private MediaProjectionManager _projectionManager;
    private MediaProjection _mediaProjection;
    private int _Width;
    private int _Height;
    private ImageReader _imageReader;
    private VirtualDisplay _virtualDisplay;
    /**
     * Last seen Display rotation constant; it starts at 0, so the first event with any other
     * rotation triggers a rebuild.
     */
    private int _Rotation;
    private OrientationChangeCallback _OrientationChangeCallback;
    private BaseV4Activity _Activity;
    private int _Density;
    /**
     * Doubles as the "presenting" flag and as the guard that stops OnActivityResult from starting
     * capture twice.
     */
    private NewImageListener _imageListener;
    /**
     * Re-entry guard for reset; it is a plain boolean, not a lock.
     */
    private boolean _Resetting = false;

    private boolean previewOnly = false;
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AnnotationVideoProcessor annotationVideoProcessor;
    /**
     * At most one pending redraw timer is kept; addOverlay cancels the previous one before
     * scheduling.
     */
    private Timer annotationCleanupTimer = null;
    private SessionDescription localSdp;
    /**
     * The consent Intent, kept so createVideoCapturer can build a WebRTC capturer from it;
     * cancelMediaProjection clears it.
     */
    private Intent mediaProjectionPermissionResultData;
    /**
     * The user who asked for the share or preview; it receives the response and is then cleared so
     * it gets only one reply.
     */
    private UUID RequesterUserId = null;
    /**
     * Last preview bitmap kept across listener replacements; the previous one is recycled before
     * being replaced.
     */
    private Bitmap previewBackup = null;

    /**
     * Plain value holder handed to createPeerConnection; OnActivityResult fills only
     * initiator=true and leaves the rest null.
     */
    public class SignalingParameters {
        final boolean initiator;
        final String clientId;
        final String wssUrl;
        final String wssPostUrl;
        final SessionDescription offerSdp;

        SignalingParameters(boolean initiator, String clientId, String wssUrl, String wssPostUrl, SessionDescription offerSdp) {
            this.initiator = initiator;
            this.clientId = clientId;
            this.wssUrl = wssUrl;
            this.wssPostUrl = wssPostUrl;
            this.offerSdp = offerSdp;
        }
    };

    public void setActivity(BaseV4Activity activity)
    {
        _Activity = activity;
    }

    /**
     * Runs when the projection stops: it tears down the reader, display and listener, then drops
     * the projection and consent data.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            forceStop();
            cancelMediaProjection();
        }
    }

    /**
     * Acts only when the display rotation constant changes, not on every angle the sensor reports.
     */
    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback(Context context)  { super(context); }

        @Override
        public void onOrientationChanged(int orientation) {
            // Serializes handling of rotation events through this listener instance.
            synchronized (this) {
                final int rotation = _Display.getRotation();
                if (rotation != _Rotation) {
                    // Stored before the rebuild, so a rebuild that throws is not retried until the
                    // rotation changes again.
                    _Rotation = rotation;
                    if (useWebRTC() && peerConnectionClient != null) {
                        // System display metrics follow the current orientation, so for example
                        // 1080x1920 becomes 1920x1080 after a turn; the frame rate is set to 30.
                        peerConnectionClient.changeCaptureFormat(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels, 30);
                    } else {
                        try {
                            // clean up
                            if (_virtualDisplay != null) _virtualDisplay.release();
                            if (_imageReader != null) {
                                _imageReader.setOnImageAvailableListener(null, null);
                                _imageReader.close();
                            }
                            // Blocks the callback's thread for one second between releasing the
                            // old surfaces and creating new ones.
                            Thread.sleep(1000);
                            // re-create virtual display depending on device width / height
                            CreateVirtualDisplay();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public ScreenCapture(BaseV4Activity activity, URL hostUrl, boolean isPreviewOnly)
    {
        // False only on one device model; the value is passed as the flag that follows the "VP8"
        // codec argument.
        boolean isPeerConnectionEnabled = !"SM-T713".equals(Build.MODEL);

        _Activity = activity;
        previewOnly = isPreviewOnly;
        // Preview-only sessions never get a peer connection client. useWebRTC reads _Activity, so
        // the assignment above must come first.
        if (!previewOnly && useWebRTC()) {
            EglBase rootEglBase = EglBase.create();
            PeerConnectionClient.DataChannelParameters dataChannelParameters = new PeerConnectionClient.DataChannelParameters(
                    true,
                    -1, -1, "", false, 0
            );

            // Besides returning the size, this caches the density and Display that the ImageReader
            // path later uses.
            Point pSize = getSizePoint();

            // Sized from the current display at 60 with VP8 video and OPUS audio; the other
            // positional flags are passed through unchanged.
            peerConnectionParameters
                    = new PeerConnectionClient.PeerConnectionParameters(
                    true, false,
                    false, pSize.x, pSize.y, 60, 0,
                    "VP8", isPeerConnectionEnabled, false, 0, "OPUS", false, false,
                    false, false, false, false, false, false,
                    true, dataChannelParameters
            );

            // The field always starts null in the constructor, so a new client is always created
            // here.
            if (peerConnectionClient == null) {
                peerConnectionClient = new PeerConnectionClient(
                        _Activity.getApplicationContext(), rootEglBase, peerConnectionParameters,
                        this, _Activity._clientService);
            }

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // The factory must exist before OnActivityResult calls createPeerConnection.
            peerConnectionClient.createPeerConnectionFactory(options);
        }
    }

    /**
     * Must be called before a non-WebRTC OnActivityResult, which needs _projectionManager to
     * obtain the MediaProjection.
     */
    public void InitScreenCapture() {
        _projectionManager = (MediaProjectionManager)_Activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Returns true only when hub state exists, lists the WEBRTC codec and the user config enables
     * WebRTC. It is re-evaluated on every call, so the stop path checks the current setting rather
     * than the one used at start.
     */
    public boolean useWebRTC() {
        boolean canUseWebRtc = false;

        HubState hubState = _Activity.getClientService().getHubState();
        UserConfig userConfig = _Activity.getClientService().getUserConfig();


        if (hubState != null && hubState.hasCodec( Codec.WEBRTC ) ) {
            canUseWebRtc = userConfig.getUseWebRtc();
        }

        return canUseWebRtc;
    }

    /**
     * Requires a client, which exists only for non-preview WebRTC sessions.
     */
    public void sendOffer() {
        peerConnectionClient.createOffer();
    }

    /**
     * Applies the remote SDP as an ANSWER to the offer sent earlier.
     */
    public void receiveOffer(ScreenSharingSdpAnswer screenSharingSdpAnswer) {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, screenSharingSdpAnswer.SdpAnswer);
        peerConnectionClient.setRemoteDescription(answer);
    }

    /**
     * Opens the system consent screen for screen capture.
     */
    public void SetOnActivityResultCall()
    {
        MediaProjectionManager mpm = (MediaProjectionManager) _Activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The result returns through OnActivityResult with the same SCREEN_CAPTURE_REQUEST_CODE.
        _Activity.startActivityForResult(mpm.createScreenCaptureIntent(), _Activity._clientService.SCREEN_CAPTURE_REQUEST_CODE);
    }

    /**
     * Caches the density and default Display as side effects, then returns the display size in
     * pixels.
     */
    private Point getSizePoint() {
        _displayMetrics = _Activity.getResources().getDisplayMetrics();
        _Density = _displayMetrics.densityDpi;

        _Display = _Activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        _Display.getSize(size);

        return size;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A null intent counts as a denial whatever the resultCode.
        if ( requestCode == _Activity._clientService.SCREEN_CAPTURE_REQUEST_CODE && intent == null) { // permission denied
            Log.d(TAG, "User canceled presenting permission");
                // Preview: records the denial and reports it to the requester.
                if (previewOnly) {
                    _Activity._clientService.getHubState().setLastPreviewResponseState(PreviewResponseStatus.FailedUserDeniedPreview);
                    _Activity._clientService.sendPreviewResponse(RequesterUserId, _Activity._clientService.getHubState().getCurrentUser().Id, PreviewResponseStatus.FailedUserDeniedPreview);
                } else {
                    // Presenting: replies only if a requester is set, then forgets it so a later
                    // result cannot answer again.
                    if (RequesterUserId != null) {
                        _Activity._clientService.AsyncSendCommand(new CFCStartDesktopSharingResponse(StartDesktopSharingResponseStatus.FailedToStartPresentation, RequesterUserId, _Activity._clientService.getHubState().getCurrentUser().Id));
                        RequesterUserId = null;
                    }
                }
                return;
        }
        if (requestCode == _Activity._clientService.SCREEN_CAPTURE_REQUEST_CODE) {
            // Ignores a second consent result while a capture is already running.
            if (_imageListener == null) { // do not handle mediaprojection twice
                Log.d(TAG, "Passed along resultCode " + resultCode);
                Log.d(TAG, "Passed along intent " + intent);
                // ScreenCapturerAndroid builds its own projection from this Intent, so the WebRTC
                // path never calls getMediaProjection.
                mediaProjectionPermissionResultData = intent;
                Point point = getSizePoint();
                _Width = point.x;
                _Height = point.y;
                updatePreviewBackup();

                // check if we can use WebRTC for presentstarting
                if ( !previewOnly && useWebRTC()) {
                    Log.d(TAG, "Using WebRTC");
                    ScreenCapture.SignalingParameters signalingParameters = new ScreenCapture.SignalingParameters(true, null, null, null, null);
                    VideoCapturer videoCapturer = createVideoCapturer();
                    // Created on the WebRTC path too and wrapped by AnnotationVideoProcessor, so
                    // isPresenting and addOverlay work on both paths.
                    _imageListener = new NewImageListener(_Width, _Height, _Activity._clientService);
                    annotationVideoProcessor = new AnnotationVideoProcessor(_Activity.getApplicationContext(), _imageListener);
                    peerConnectionClient.createPeerConnection(null, new ArrayList(), videoCapturer, signalingParameters, annotationVideoProcessor);

                    Log.d(TAG, "Creating OFFER...");
                    // If this is an offer create an offer and send it over the signaling channel.
                    peerConnectionClient.createOffer();
                } else {
                    Log.d(TAG, "using RFT");
                    // An existing projection is reused; only the first consent creates one.
                    if (_mediaProjection == null) {
                        _mediaProjection = _projectionManager.getMediaProjection(resultCode, intent);
                    }

                    _imageListener = new NewImageListener(_Width, _Height, _Activity._clientService);
                    // RGBA_8888 at the display size, with at most 2 images held at once.
                    _imageReader = ImageReader.newInstance(_Width, _Height, PixelFormat.RGBA_8888, 2);
                    // Mirrors the screen into the reader's surface; its callbacks, like the image
                    // listener's, run on the StartLoop thread's _Handler.
                    _virtualDisplay = _mediaProjection.createVirtualDisplay(SCREENCAP_NAME, _Width, _Height, _Density, VIRTUAL_DISPLAY_FLAGS, _imageReader.getSurface(), null, _Handler);
                    _imageReader.setOnImageAvailableListener(_imageListener, _Handler);
                    // When the system ends the projection, the stop callback tears down the whole
                    // pipeline.
                    _mediaProjection.registerCallback(new MediaProjectionStopCallback(), _Handler);
                }

                // Registered on both paths, but on the WebRTC path a rotation only changes the
                // capture format.
                _OrientationChangeCallback = new OrientationChangeCallback(_Activity);
                if (_OrientationChangeCallback.canDetectOrientation()) {
                    _OrientationChangeCallback.enable();
                }

                // Presenting starts the viewer at the captured size; preview only records success.
                if (!previewOnly) {
                    _Activity._clientService.ViewerStart(_Width, _Height);
                } else {
                // we started the projection with intent, which makes sure the user is prompted. no need to do additional calls

                    _Activity._clientService.getHubState().setLastPreviewResponseState(PreviewResponseStatus.Success);
                }

                // Sends success to the requester, then after 200 ms fires a frame request on its
                // behalf so a first frame follows.
                if (RequesterUserId != null) {
                    _Activity._clientService.AsyncSendCommand(new CFCStartDesktopSharingResponse(StartDesktopSharingResponseStatus.Success, RequesterUserId, _Activity._clientService.getHubState().getCurrentUser().Id));

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // still same session/changed room?
                        if (_Activity == null
                                || _Activity._clientService == null
                                || _Activity._clientService.getHubState() == null
                                || _Activity._clientService.getHubState().getCurrentUser() == null)
                            return;

                        EventManager.FireEvent(EventsDefinitions.OnDesktopFrameRequest,
                                new OnDesktopFrameRequestEventArgs(RequesterUserId, _Activity._clientService.getHubState().getCurrentUser().Id, PreviewRequestType.PreviewRequest));
                        // The lambda reads RequesterUserId when it runs, so an id set within the
                        // 200 ms receives the event; clearing it stops repeated frame requests.
                        RequesterUserId = null; // do not spam the frames
                    }, 200);
                }
            } else {
                Log.d(TAG, "Got expected code but image listener already set");
            }
        } else {
            Log.d(TAG, "Expected " + _Activity._clientService.SCREEN_CAPTURE_REQUEST_CODE + " but got  " + resultCode);
        }
    }

    /**
     * Acts only in preview mode when the listener has an image, recycling the older backup before
     * keeping the new one.
     */
    private void updatePreviewBackup() {
        if (previewOnly && _imageListener != null && _imageListener.getPreviewImage() != null) {
            if (previewBackup != null) {
                previewBackup.recycle();
                previewBackup = null;
            }
            previewBackup = _imageListener.getPreviewImage();
        }
    }

    /**
     * Restarts the viewer at the current system display size; the virtual display and reader are
     * left as they are.
     */
    public void updateProjectionDisplays() {
        _Activity._clientService.ViewerStop(false);

        _Width = Resources.getSystem().getDisplayMetrics().widthPixels;
        _Height = Resources.getSystem().getDisplayMetrics().heightPixels;

        _Activity._clientService.ViewerStart(_Width, _Height);
    }

    /**
     * Builds a new listener, reader and virtual display at the current system size. It needs
     * _mediaProjection non-null, and callers must release the old display and reader first, as
     * reset and the orientation listener do.
     */
    private void CreateVirtualDisplay()
    {
        // some resetting
        _displayMetrics = _Activity.getResources().getDisplayMetrics();
        _Density = _displayMetrics.densityDpi;
        _Display = _Activity.getWindowManager().getDefaultDisplay();
        // device size
        _Width = Resources.getSystem().getDisplayMetrics().widthPixels;
        _Height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The service learns the new resolution before the new surfaces exist.
        _Activity._clientService.updatePresentingResolution(_Width, _Height);
        // create virtual display with device resolution

        updatePreviewBackup();

        _imageListener = new NewImageListener(_Width, _Height, _Activity._clientService);

        _imageReader = ImageReader.newInstance(_Width, _Height, PixelFormat.RGBA_8888, 2);

        _virtualDisplay = _mediaProjection.createVirtualDisplay(SCREENCAP_NAME, _Width, _Height, _Density, VIRTUAL_DISPLAY_FLAGS, _imageReader.getSurface(), null, _Handler);
        _imageReader.setOnImageAvailableListener(_imageListener, _Handler);
        // Creates an orientation listener only if none exists, so rebuilds triggered from inside
        // it do not stack listeners.
        if (ScreenCapture.this._OrientationChangeCallback == null) {
            ScreenCapture.this._OrientationChangeCallback = new OrientationChangeCallback(_Activity);
            if (ScreenCapture.this._OrientationChangeCallback.canDetectOrientation()) {
                ScreenCapture.this._OrientationChangeCallback.enable();
            }
        }
    }

    /**
     * Redraws the last frame every 100 ms on _Handler. Each run re-checks peerConnectionClient, so
     * the loop ends after stopWebRTC clears it and never starts without a client.
     */
    private void scheduleRedraw()
    {
       if (peerConnectionClient == null) return;

        _Handler.postDelayed(() -> {
            if (ScreenCapture.this._imageListener != null) {
                ScreenCapture.this._imageListener.redrawLast();
            }
            scheduleRedraw();
        }, 100);
    }

    /**
     * _Handler is assigned on the new thread, so for a short time after this returns it can still
     * be null.
     */
    public void StartLoop()
    {
        new Thread()
        {
            public void run()
            {
                Looper.prepare();

                _Handler = new Handler();

                scheduleRedraw();

                Looper.loop();
            }
        }.start();
    }

    public void StartWebRtcCapturing() {
        peerConnectionClient.startVideoSource();
    }

    /**
     * Teardown is posted to the worker thread. Preview-only sessions are not stopped here, and
     * WebRTC is stopped before the projection.
     */
    public void StopCapturing()
    {
        if (_Handler == null) return;
        _Handler.post( () -> {
            if (!previewOnly) {
                if (useWebRTC()) {
                    stopWebRTC();
                }
                if (_mediaProjection != null) {
                    stopMediaProjection();
                }
            }
        });
    }

    /**
     * Closing the client also ends the redraw loop; forceStop then releases any ImageReader
     * resources and notifies the service.
     */
    private void stopWebRTC() {
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
            peerConnectionClient.close();
            peerConnectionClient = null;
            annotationVideoProcessor = null;

            forceStop();
        }
    }

    /**
     * A successful stop fires MediaProjectionStopCallback.onStop on the ImageReader path, which
     * tears everything down; if stop throws, forceStop is called directly.
     */
    public void stopMediaProjection() {
        try {
            _mediaProjection.stop();
        }
        catch(Exception e) {
            Log.d(TAG, "Media Projection Exception " + Arrays.toString(e.getStackTrace()));
            forceStop();
        }
    }

    public boolean isPresenting()
    {
        // True from a successful consent result until forceStop clears the listener.
        return (_imageListener != null);
    }

    /**
     * Refreshes the backup from the live listener before returning it.
     */
    public Bitmap getPreviousFrame () {
        updatePreviewBackup();
        return previewBackup;
    }

    /**
     * Idempotent: it runs both from the stop callback and from forceStop's posted task, and the
     * second call finds the projection already null.
     */
    private void cancelMediaProjection() {
        if (_mediaProjection != null) {
            _mediaProjection.stop();
            _mediaProjection = null;

            mediaProjectionPermissionResultData = null;
        }
    }

    /**
     * Teardown is posted to _Handler, which StartLoop must already have set. ViewerStop is sent
     * only when presenting, not in preview mode.
     */
    public void forceStop() {
        Log.v("ScreenCapture", "stopping projection.");
        _Handler.post(() -> {
            if (ScreenCapture.this._virtualDisplay != null) ScreenCapture.this._virtualDisplay.release();
            if (ScreenCapture.this._imageReader != null) {
                ScreenCapture.this._imageReader.setOnImageAvailableListener(null, null);
                ScreenCapture.this._imageReader.close();
                // The listener is cleared only together with an existing reader, which only the
                // ImageReader path creates.
                ScreenCapture.this._imageListener = null;
            }

            cancelMediaProjection();

            final OrientationChangeCallback orientationChangeCallback = _OrientationChangeCallback;
            if (orientationChangeCallback != null) orientationChangeCallback.disable();
            if (_Activity._clientService != null) {
                Log.d(TAG, "Stop presenting");
                if (!getPreviewOnly()) {
                    _Activity._clientService.ViewerStop();
                }
            }
        });
    }

    public void CleanupSession()
    {
        _Activity.closeSession();
    }

    private void webRtcForceFrame () {
        // Redraws on the main looper, because the timer calls this from its own thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (annotationVideoProcessor != null) {
                annotationVideoProcessor.forceRedrawScreen();
            }
        });
    }

    /**
     * Needs an active listener. On WebRTC it redraws at once and again after the fade time plus 10
     * ms, so a faded annotation leaves the stream; with a fade of 3000 ms the second redraw comes
     * at 3010 ms.
     */
    public void addOverlay(ScreenSharingAnnotation annotation) {
        _imageListener.addOverlay(annotation);
        if (useWebRTC() ) {
            webRtcForceFrame();
            if (annotationCleanupTimer != null) {
                // A newer annotation replaces the older pending redraw instead of adding another.
                annotationCleanupTimer.cancel();
            }
            annotationCleanupTimer = new Timer();
            annotationCleanupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    webRtcForceFrame();
                }
            }, (int) annotation.getFadeTime() + 10);
        }
    }

    public Bitmap getSelfAnnotationBitmap() {
        // Null when no WebRTC annotation processor exists, as on the ImageReader path.
        return annotationVideoProcessor != null ? annotationVideoProcessor.getPrevBitmap() : null;
    }

    public void reset()
    {
        // Skips while a reset is already running.
        if (_Resetting == true) return;

        _Resetting = true;

        try {
            if (_virtualDisplay != null) _virtualDisplay.release();
            if (_imageReader != null) {
                _imageReader.setOnImageAvailableListener(null, null);
                _imageReader.close();
            }

            // Rebuilds at the current system size and replaces the listener; redrawLast then
            // pushes the last frame through the new one.
            CreateVirtualDisplay();
            if (_imageListener != null) {
                _imageListener.redrawLast();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Cleared after the catch, so a failing rebuild does not leave resets blocked.
        _Resetting = false;
    }

    private VideoCapturer createVideoCapturer() {
        // Uses the stored consent Intent; this capturer's stop callback only logs and does not
        // tear down the pipeline.
        return new ScreenCapturerAndroid(mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "User revoked permission to capture the screen.");
            }
        });
    }

    // begin webrtc interface

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
    }

    /**
     * These handlers, like onLocalDescription above, are empty, so ICE, connection, stats and
     * error events from PeerConnectionClient cause no action here.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(final String description) {
    }

    // end webrtc interface

    public void setPreviewOnly (boolean inPreviewOnly) {
        // Changing the mode after construction does not create or drop the peer connection client,
        // but the stop and teardown paths read the new value.
        previewOnly = inPreviewOnly;
    }

    public boolean getPreviewOnly () {
        return previewOnly;
    }

    public void setRequesterUserId(UUID requesterUserId) {
        // Read when the consent result arrives and by the delayed frame request, then cleared.
        RequesterUserId = requesterUserId;
    }
}

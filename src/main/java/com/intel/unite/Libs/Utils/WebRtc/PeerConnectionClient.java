/*
 * Drives one screen-sharing peer connection through a fixed call order:
 * createPeerConnectionFactory, then createPeerConnection, then createOffer. Each call is queued on
 * the same executor, so they run one after another in that order. Observer callbacks arrive on
 * WebRTC threads and are moved onto the executor before they touch the shared fields or the
 * isError flag. Once an error is recorded, later creation, offer, remote-description and format
 * tasks do nothing. close tears down data channel, connection, capture, source, helper and factory
 * in that order, then releases the EGL context and reports the close.
 */
package com.intel.unite.Libs.Utils.WebRtc;

import android.content.Context;

import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingSdpOffer;
import com.intel.unite.unite4.Libs.ScreenCapture.ScreenCapture;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Send-only WebRTC connection for screen sharing. All work runs on the single ExecutorWrapper
 * thread. There is no trickle ICE towards the hub: the offer is sent through
 * ClientV4Service.sendSdpOffer once candidate gathering is complete, so it carries every
 * candidate, and the hub's answer comes back through setRemoteDescription.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Track id and stream id that addTrack puts into the offer, so the hub sees the video under
     * these names.
     */
    private static final String VIDEO_TRACK_ID = "screen0";
    private static final String STREAM_ID = "screen";

    /**
     * Copied field by field into a DataChannel.Init by createPeerConnection; with negotiated set,
     * both ends must use the same id, because the channel is not announced in-band.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Only the video, codec and data channel settings are used: the connection carries no audio
     * and nothing is traced or logged to files. videoMaxBitrate 0 leaves the bitrate to WebRTC.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /**
         * Kilobits per second: createPeerConnection multiplies it by 1000, so 2500 caps every
         * encoding at 2,500,000 bps; negative values, like 0, leave the cap unset.
         */
        public final int videoMaxBitrate;
        /**
         * Matched case-insensitively against the sender's codec names by preferCodec; null or an
         * unknown name keeps WebRTC's own order.
         */
        public final String videoCodec;
        /**
         * Chooses DefaultVideoEncoderFactory, hardware with software fallback, when true, and
         * SoftwareVideoEncoderFactory when false.
         */
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        /**
         * Null means no data channel is created.
         */
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Connection events, called on the executor thread.
     */
    public interface PeerConnectionEvents {
        /**
         * Called after the offer has been handed to clientService, with the same description that
         * was sent.
         */
        void onLocalDescription(final SessionDescription sdp);

        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        /**
         * Called last in closeInternal, after every native object has been disposed.
         */
        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final StatsReport[] reports);

        /**
         * Reached at most once per client, because reportError sets isError after the first
         * report.
         */
        void onPeerConnectionError(final String description);
    }

    /**
     * The fields below are read and written only inside tasks on this executor; the one exception
     * is videoCapturer, which createPeerConnection assigns before queueing.
     */
    private final ExecutorWrapper executor = new ExecutorWrapper();
    private final Context appContext;
    /**
     * Shared by the encoder factory, the decoder factory and the capture helper; closeInternal
     * releases it, so it cannot be used after close.
     */
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    /**
     * Carries the finished offer to the hub in sendOffer.
     */
    private final ClientV4Service clientService;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private VideoTrack localVideoTrack;
    private DataChannel dataChannel;
    /**
     * True until capture starts; it lets start and stop act only on a state change, and lets
     * closeInternal skip stopCapture when nothing runs.
     */
    private boolean videoCapturerStopped = true;
    /**
     * Stops sendOffer from sending twice when both the gathering-complete path and the set-success
     * path reach it; createOffer resets it.
     */
    private boolean offerSent = false;
    /**
     * Once true, creation, offer, remote-description and format-change tasks return without
     * acting.
     */
    private boolean isError = false;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events, ClientV4Service clientService) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        this.clientService = clientService;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        executor.execute(() -> {
            // Loads the native library and global field trials; this must happen before any
            // factory is built.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
            // Hardware encoding is switched off for devices whose encoder is known to fail.
            VideoEncoderFactory encoderFactory = peerConnectionParameters.videoCodecHwAcceleration
                    ? new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, false)
                    : new SoftwareVideoEncoderFactory();
            // A decoder factory is set too, although nothing is received; the builder needs one
            // for a complete factory.
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
            Log.d(TAG, "Peer connection factory created.");
        });
    }

    /**
     * Starts capturing at the configured size and rate; frames pass through videoProcessor (the
     * annotation drawing) before encoding. remoteSinks is unused as nothing is received.
     */
    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
                                     final VideoCapturer videoCapturer, final ScreenCapture.SignalingParameters signalingParameters,
                                     final VideoProcessor videoProcessor) {
        // Assigned on the caller's thread before queueing, so start, stop and format tasks queued
        // later find the capturer even if this task has not run yet.
        this.videoCapturer = videoCapturer;
        executor.execute(() -> {
            // A null factory means createPeerConnectionFactory was not queued first, or close
            // already ran.
            if (factory == null || isError) {
                Log.e(TAG, "Peerconnection factory is not created");
                return;
            }
            // No ICE servers are given, so no STUN or TURN candidates are gathered, only the
            // device's own addresses.
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
            // Unified plan is needed for addTrack with stream ids and for getTransceivers, which
            // preferCodec uses.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
            if (peerConnection == null) {
                reportError("Failed to create peer connection");
                return;
            }

            if (peerConnectionParameters.dataChannelParameters != null) {
                DataChannelParameters dcp = peerConnectionParameters.dataChannelParameters;
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = dcp.ordered;
                init.negotiated = dcp.negotiated;
                init.maxRetransmits = dcp.maxRetransmits;
                init.maxRetransmitTimeMs = dcp.maxRetransmitTimeMs;
                init.id = dcp.id;
                init.protocol = dcp.protocol;
                // Created before the offer, so the offer includes the data channel's SCTP section.
                dataChannel = peerConnection.createDataChannel("data", init);
            }

            if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
                // The helper owns a capture thread sharing the root EGL context, so captured
                // frames arrive as textures the encoder can use.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
                // Marks the source's content as screencast for its frame adaptation.
                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                // Set before capture starts, so the first frame already passes through the
                // processor.
                videoSource.setVideoProcessor(videoProcessor);
                videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
                videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                        peerConnectionParameters.videoFps);
                // Set only after startCapture returns, so a failure there leaves the capturer
                // counted as stopped.
                videoCapturerStopped = false;

                localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                if (localRender != null) {
                    localVideoTrack.addSink(localRender);
                }
                RtpSender videoSender = peerConnection.addTrack(localVideoTrack, Collections.singletonList(STREAM_ID));
                // A null sender or a bitrate of 0 or below leaves the encodings untouched.
                if (videoSender != null && peerConnectionParameters.videoMaxBitrate > 0) {
                    RtpParameters parameters = videoSender.getParameters();
                    // Every encoding, one per simulcast layer, gets the same cap.
                    for (RtpParameters.Encoding encoding : parameters.encodings) {
                        encoding.maxBitrateBps = peerConnectionParameters.videoMaxBitrate * 1000;
                    }
                    videoSender.setParameters(parameters);
                }
                // Run after addTrack, because the video transceiver only exists from then on.
                preferCodec(peerConnectionParameters.videoCodec);
            }
            Log.d(TAG, "Peer connection created.");
        });
    }

    // Puts the configured codec first in the video transceiver's codec list.
    private void preferCodec(String codecName) {
        if (codecName == null) return;
        // Copied because removeAll below changes the list.
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(
                factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs);
        List<RtpCapabilities.CodecCapability> preferred = new ArrayList<>();
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if (codecName.equalsIgnoreCase(codec.name)) preferred.add(codec);
        }
        // An unknown name leaves the transceivers' preferences unchanged.
        if (preferred.isEmpty()) return;
        codecs.removeAll(preferred);
        // Matching entries stay first in their original order, then the rest follow; with [VP8,
        // VP9, H264, H264] and "h264" the result is [H264, H264, VP8, VP9].
        preferred.addAll(codecs);
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                transceiver.setCodecPreferences(preferred);
            }
        }
    }

    /**
     * Must follow createPeerConnection; if the connection is missing or an error was recorded,
     * nothing happens.
     */
    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Log.d(TAG, "PC Create OFFER");
                // Reset so the offer produced by this call is sent, even if an earlier offer was
                // sent.
                offerSent = false;
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    /**
     * Used for the hub's answer; the onSetSuccess that follows sees a stable signaling state, so
     * it sends nothing.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Log.d(TAG, "Set remote SDP.");
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Ignored while capture is stopped or after an error.
     */
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        executor.execute(() -> {
            if (videoCapturer != null && !videoCapturerStopped && !isError) {
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /**
     * Restarts at the configured size and rate, not at any format set later through
     * changeCaptureFormat.
     */
    public void startVideoSource() {
        executor.execute(() -> {
            if (videoCapturer != null && videoCapturerStopped) {
                Log.d(TAG, "Restart video source.");
                videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                        peerConnectionParameters.videoFps);
                videoCapturerStopped = false;
            }
        });
    }

    /**
     * stopCapture blocks until capture ends; the flag becomes true even when the wait is
     * interrupted, so a later start is still allowed.
     */
    public void stopVideoSource() {
        executor.execute(() -> {
            if (videoCapturer != null && !videoCapturerStopped) {
                Log.d(TAG, "Stop video source.");
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Stop video source interrupted.");
                }
                videoCapturerStopped = true;
            }
        });
    }

    public void close() {
        // Queued, so it runs after every task already pending.
        executor.execute(this::closeInternal);
    }

    /**
     * Everything created from the factory is disposed before the factory, and the EGL context,
     * used by the helper and the codecs, is released after them.
     */
    private void closeInternal() {
        Log.d(TAG, "Closing peer connection.");
        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoCapturer != null) {
            try {
                // Capture is stopped before dispose because the capturer cannot be disposed while
                // still capturing.
                if (!videoCapturerStopped) videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop video source interrupted.");
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        rootEglBase.release();
        events.onPeerConnectionClosed();
    }

    /**
     * Logs at once on the calling thread, but the flag and the event are set on the executor; only
     * the first error reaches onPeerConnectionError.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(() -> {
            if (!isError) {
                events.onPeerConnectionError(errorMessage);
                isError = true;
            }
        });
    }

    // Sends the local offer, with its gathered candidates, to the hub once.
    private void sendOffer() {
        // Covers a call after close and a second call for the same offer.
        if (peerConnection == null || offerSent) return;
        // Once gathering is complete, the local description's SDP contains every gathered
        // candidate; before setLocalDescription has applied it, it is null and nothing is sent.
        SessionDescription sdp = peerConnection.getLocalDescription();
        if (sdp == null) return;
        offerSent = true;
        ScreenSharingSdpOffer offer = new ScreenSharingSdpOffer();
        // Only the SDP text is sent; the type is always an offer here.
        offer.SdpOffer = sdp.description;
        clientService.sendSdpOffer(offer);
        events.onLocalDescription(sdp);
    }

    /**
     * Its callbacks run on WebRTC's signaling thread; those that touch state or events move to the
     * executor.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            // Only logs, so it can stay on WebRTC's thread.
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    // A failed ICE connection is final for this client: reportError stops further
                    // work.
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            executor.execute(() -> {
                Log.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected();
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected();
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    reportError("DTLS connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                // Whichever of this path and onSetSuccess runs second finds offerSent already
                // true.
                executor.execute(PeerConnectionClient.this::sendOffer);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
            // The offer is created explicitly through createOffer.
        }
    }

    /**
     * Used for both the local offer and the remote answer, so onSetSuccess fires after each of
     * them.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            executor.execute(() -> {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "Set local SDP from " + desc.type);
                    // Setting the local description is what starts ICE gathering.
                    peerConnection.setLocalDescription(sdpObserver, desc);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                // Candidates may already be complete when the local description is set.
                if (peerConnection != null
                        && peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                        && peerConnection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                    sendOffer();
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Failures are reported through reportError, which also blocks later offers and
            // descriptions.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}

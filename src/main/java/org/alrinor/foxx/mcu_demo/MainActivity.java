/*
 * Runs a two-party video call through a signaling server. Creation opens a connection that sends a
 * hello, and the server's greeting supplies the identity, room and name used in every later
 * message and enables the call button. Pressing the button checks runtime permissions, starts
 * camera and microphone capture into a local stream and creates an SDP offer, which the offer
 * observer sets locally and then sends. The other side applies that offer, creates an answer
 * through the answer observer and sends it back, while ICE candidates travel both ways over the
 * same connection. A remote stream replaces the local preview with a full-screen renderer, and the
 * peer connection, factory, EGL context and capture objects are stopped in onStop and released in
 * onDestroy.
 */
package org.alrinor.foxx.mcu_demo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.alrinor.foxx.mcu_api.JSONAPI;
import org.alrinor.foxx.mcu_api.MCUConnection;
import org.alrinor.foxx.mcu_api.MCUConstants;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The activity is its own listener for server replies, button clicks and peer connection events,
 * so all three sets of callbacks share the fields declared further down.
 */
public class MainActivity extends AppCompatActivity implements MCUConnection.MCUReply, View.OnClickListener, PeerConnection.Observer {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags keep the screen on and let the activity show over the lock screen and wake
        // the display, so the call view stays up on a locked or idle device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        system_audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // These are placeholders until the server's greets or userlist reply replaces them.
        // Math.random() lies in [0, 1), so each value is from 0 to Integer.MAX_VALUE; for example
        // 0.5 gives round(1073741823.5) = 1073741824.
        identity = Math.round(Integer.MAX_VALUE * Math.random());
        room = Long.toString(Math.round(Integer.MAX_VALUE * Math.random()));
        name = Long.toString(Math.round(Integer.MAX_VALUE * Math.random()));

        setContentView(R.layout.activity_main);

        tv_identity = findViewById(R.id.tv_identity);
        tv_room = findViewById(R.id.tv_room);
        tv_name = findViewById(R.id.tv_name);
        main_frame = findViewById(R.id.main_frame);
        inner_frame = findViewById(R.id.inner_frame);
        fab = findViewById(R.id.fab);
        fab.setEnabled(false);
        fab.setOnClickListener(this);

        // One EGL context is shared by the hardware codecs and by both renderers, and dispose
        // releases it last.
        eglBase = EglBase.create();

        PeerConnectionFactory.InitializationOptions options =
                PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .setEnableVideoHwAcceleration(true)
                .setEnableInternalTracer(true)
                .setFieldTrials(fieldTrials)
                .createInitializationOptions();

        // initialize must run before the factory is constructed below.
        PeerConnectionFactory.initialize(options);
        PeerConnectionFactory.Options pc_options = new PeerConnectionFactory.Options();

        List<String> servers_list = MCUConstants.iceServers();
        List<PeerConnection.IceServer> ice_servers_list = new ArrayList<>();

        // The TURN entry goes into the list first, ahead of every server from
        // MCUConstants.iceServers(). Those servers are each added below without credentials.
        PeerConnection.IceServer.Builder turn_servers_builder = PeerConnection.IceServer.builder("turn:203.0.113.1:1990?transport=udp");
        turn_servers_builder.setUsername("user");
        turn_servers_builder.setPassword("password");
        ice_servers_list.add(turn_servers_builder.createIceServer());

        for (String server : servers_list) {
            ice_servers_list.add(PeerConnection.IceServer.builder(server).createIceServer());
        }

        final MediaConstraints constraints = createPCConstraints();

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(ice_servers_list);
        // REQUIRE makes RTP and RTCP share one transport, and BALANCED bundles media of the same
        // kind together.
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        configuration.audioJitterBufferFastAccelerate = true;
        configuration.iceTransportsType = PeerConnection.IceTransportsType.ALL;

        pc_options.disableEncryption = false;
        pc_options.disableNetworkMonitor = false;

        pc_factory = new PeerConnectionFactory(pc_options);
        // Encoder and decoder both get the shared EGL context, which is the same context the
        // renderers are initialised with.
        pc_factory.setVideoHwAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());

        // The activity is passed as observer, so ICE, stream and state events arrive in the
        // callbacks below on a WebRTC thread, not on the UI thread.
        pc = pc_factory.createPeerConnection(configuration, constraints, this);

        // Only the first HTTP and the first WebSocket server are used. iterator().next() throws
        // NoSuchElementException if either collection is empty.
        connection = new MCUConnection(MCUConstants.httpServers().iterator().next(),
                MCUConstants.wsServers().iterator().next(),
                this
        );

        // Opening leads to onConnectionOpened, which sends the hello. The call button stays
        // disabled until the reply to it arrives.
        connection.open();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action, and any other item goes to the superclass.
        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnectionOpened(final MCUConnection connection) {
        // The hello carries the placeholder identity, room and name together with the device
        // description, and is sent from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connection.sendCommand(new JSONAPI.Hello(identity, room, name, ClientIdentityString), MainActivity.this);
            }
        });
    }

    @Override
    public void onConnectionClosed(MCUConnection connection) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closed connection ends the whole process, not only this activity.
                System.exit(0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The button always starts this side as the caller, so a passing check ends in an offer.
        checkGrantedPermissions(true);
    }

    /**
     * Each permission is checked separately. A missing one is requested, unless a rationale is
     * due, in which case only a toast is shown and no request is made, so the call does not start.
     * Only one request can be pending, so the check stops at a request and goes on once its result
     * is in. The call starts here only when all three flags are already true. The flags are only
     * ever set to true, never reset.
     */
    private void checkGrantedPermissions(boolean startsWithOffer) {
        starts_with_offer = startsWithOffer;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Camera should be granted", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                return;
            }
        } else {
            camera_granted = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, "Record audio should be granted", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                return;
            }
        } else {
            record_audio_granted = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                Toast.makeText(this, "Modify audio should be granted", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, MY_PERMISSIONS_REQUEST_MODIFY_AUDIO);
            }
        } else {
            modify_audio_granted = true;
        }

        // Example: camera already granted and audio missing. The camera flag is set, the audio
        // request returns early, and this test is reached with all flags true only on the re-check
        // after the grant.
        if (camera_granted && record_audio_granted && modify_audio_granted) {
            initVideoCall(startsWithOffer);
        }

    }

    /**
     * Builds local media, then starts the SDP step for the role. With true the caller creates an
     * offer; with false an answer is created against the remote description already set.
     */
    private void initVideoCall(boolean startsWithOffer) {
        View video_view = startLocalVideo();
        // startLocalVideo returns null when local media already exists or no camera was found, so
        // the preview view is added to the frame at most once.
        if (video_view != null) {
            inner_frame.addView(video_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            inner_frame.setVisibility(View.VISIBLE);
            // Tapping the preview frame toggles it between visible and invisible.
            inner_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inner_frame.setVisibility(inner_frame.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }

        MediaConstraints constraints = createMediaConstraints(true, true);
        // setLocal must run before createAnswer, because the answer observer reads the flag when
        // the answer is created. True makes the observer set the local description and send the
        // answer itself.
        answer_observer.setLocal(!startsWithOffer);
        if (startsWithOffer) {
            pc.createOffer(offer_observer, constraints);
        } else {
            pc.createAnswer(answer_observer, constraints);
        }

        // Audio routing is switched only after the SDP step is started: speakerphone on,
        // microphone unmuted and the communication mode set.
        system_audio_manager.setSpeakerphoneOn(true);
        system_audio_manager.setMicrophoneMute(false);
        system_audio_manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Each granted result sets its own flag and checks again, which requests the next missing
     * permission or starts the call the way the check that made the request asked. A denial or an
     * empty result array leaves the flag false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    camera_granted = true;
                    checkGrantedPermissions(starts_with_offer);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    record_audio_granted = true;
                    checkGrantedPermissions(starts_with_offer);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_MODIFY_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    modify_audio_granted = true;
                    checkGrantedPermissions(starts_with_offer);
                }
                break;
            }
        }
    }

    /**
     * Dispatches on the reply's type string, and unknown types are ignored. Each branch casts the
     * reply to the subtype its type string names, and every step that touches views or the peer
     * connection is posted to the UI thread.
     */
    @Override
    public void onServerReply(MCUConnection connection, final JSONAPI.JSONSerializable reply) {
        switch (reply.type) {
            case "userlist":
            case "greets": {
                // These fields are assigned on the calling thread before the UI update is posted.
                // Every later offer, answer and candidate sent from here carries the server's
                // values, not the placeholders.
                identity = reply.identity;
                room = reply.room;
                name = reply.name;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_identity.setText("identity: " + Long.toString(identity));
                        tv_name.setText("name: " + name);
                        tv_room.setText("room: " + room);
                        // The call button only becomes usable once the server has named this
                        // client.
                        fab.setEnabled(true);
                    }
                });
            }
            break;

            case "video-answer": {
                final JSONAPI.Answer answer = (JSONAPI.Answer) reply;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "handling answer from peer " + answer.identity + ": " + answer.sdp);

                        // The peer's answer is applied as the remote half of the offer this side
                        // sent from OfferObserver.
                        SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, answer.sdp);
                        pc.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {

                            }

                            @Override
                            public void onSetSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Once the remote answer is set, the same permission check
                                        // runs with false. When local media already exists,
                                        // startLocalVideo returns null and no view is added again.
                                        checkGrantedPermissions(false);
                                    }
                                });
                            }

                            @Override
                            public void onCreateFailure(String error) {
                                Log.d(TAG, "failed to create SDP: " + error);
                            }

                            @Override
                            public void onSetFailure(String error) {
                                Log.d(TAG, "failed to set SDP: " + error);
                            }
                        }, description);

                        // The button is disabled after an answer or offer arrives, so a second
                        // offer cannot be started from it on the same connection.
                        fab.setEnabled(false);
                    }
                });
            }
            break;

            case "video-offer": {
                final JSONAPI.Offer offer = (JSONAPI.Offer) reply;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The remote offer must be set before an answer can be created. That is
                        // why the permission check, and with it createAnswer, runs only from
                        // onSetSuccess.
                        SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, offer.sdp);
                        pc.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {

                            }

                            @Override
                            public void onSetSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // false sends initVideoCall down the answer path, with the
                                        // answer observer set to local.
                                        checkGrantedPermissions(false);
                                    }
                                });
                            }

                            @Override
                            public void onCreateFailure(String error) {
                                Log.d(TAG, "failed to create SDP: " + error);
                            }

                            @Override
                            public void onSetFailure(String error) {
                                Log.d(TAG, "failed to set SDP: " + error);
                            }
                        }, description);

                        fab.setEnabled(false);
                    }
                });
            }
            break;

            case "new-ice-candidate": {
                final JSONAPI.ICECandidate candidate = (JSONAPI.ICECandidate) reply;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "got new ice candidate: " + candidate.candidate + ", mid=" + candidate.sdpMid + ", mlineidx=" + candidate.sdpMLineIndex);
                        // The candidate is rebuilt from its mid, m-line index and SDP string.
                        // addIceCandidate returns false when the peer connection rejects it, and
                        // that case is only logged.
                        if (!pc.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate))) {
                            Log.d(TAG, "failed to set ice candidate " + candidate.candidate);
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onError(MCUConnection connection, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Server errors are shown as a long toast, and the connection and call state are
                // left as they are.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "onSignalingChange: " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(TAG, "onIceConnectionChange: " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.d(TAG, "onIceConnectionReceivingChange: " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(TAG, "onIceGatheringChange: " + newState);
    }

    @Override
    public void onStop() {
        super.onStop();
        hangupCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop runs before onDestroy, so by this point hangupCall has closed the connection and
        // stopped capture, and dispose frees what is left.
        dispose();
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each local candidate is sent as soon as WebRTC gathers it, without a hop to the UI
        // thread, and is tagged with the current identity, room and name.
        connection.sendCommand(new JSONAPI.ICECandidate(identity, room, name, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.d(TAG, "onIceCandidatesRemoved: " + candidates);
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        Log.d(TAG, "onAddStream: " + stream);

        // Views may only be changed on the UI thread, so the whole setup is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stream.videoTracks.size() != 0) {
                    // The remote view is created once and reused for later streams. Creating it
                    // hides the local preview frame and view and adds the remote view at full size
                    // to main_frame, so the remote video fills the screen.
                    if (remote_render_view == null) {
                        remote_render_view = new SurfaceViewRenderer(getApplicationContext());
                        remote_render_view.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                            @Override
                            public void onFirstFrameRendered() {
                                Log.d(TAG, "first remote frame rendered");
                            }

                            @Override
                            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                Log.d(TAG, "frame resolution changed - " + videoWidth + "x" + videoHeight + " @" + rotation);
                            }
                        });
                        // Aspect fill scales the video to cover the whole view, cropping what
                        // overflows.
                        remote_render_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remote_render_view.setEnableHardwareScaler(true);
                        inner_frame.setVisibility(View.INVISIBLE);
                        if (local_render_view != null) {
                            local_render_view.setVisibility(View.INVISIBLE);
                        }
                        main_frame.addView(remote_render_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }

                    // The renderer wraps the remote view and is likewise made only once.
                    if (remote_renderer == null) {
                        remote_renderer = new VideoRenderer(remote_render_view);
                    }

                    // Only the first video track is shown; a stream with two video tracks renders
                    // index 0 only.
                    remote_video_track = stream.videoTracks.get(0);
                    remote_video_track.setEnabled(true);
                    if (remote_renderer != null) {
                        remote_video_track.addRenderer(remote_renderer);
                    }
                }

                // Only the first audio track is taken and enabled.
                if (stream.audioTracks.size() != 0) {
                    remote_audio_track = stream.audioTracks.get(0);
                    remote_audio_track.setEnabled(true);
                }

                // Every receiver on the connection, not only those of this stream, gets a
                // first-packet logger and has its track enabled.
                for (RtpReceiver receiver : pc.getReceivers()) {
                    receiver.SetObserver(new RtpReceiver.Observer() {
                        @Override
                        public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                            Log.d(TAG, "receiver got first packet: " + mediaType.name());
                        }
                    });

                    receiver.track().setEnabled(true);
                    Log.d(TAG, "having receiver: " + receiver.id());
                }

            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.d(TAG, "onRemoveStream: " + stream);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disposes the remote tracks and clears the fields. The remote view and renderer
                // stay in place, and onAddStream reuses them for a later stream.
                if (remote_video_track != null) {
                    remote_video_track.dispose();
                }
                remote_video_track = null;

                if (remote_audio_track != null) {
                    remote_audio_track.dispose();
                }
                remote_audio_track = null;
            }
        });
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel: " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "onRenegotiationNeeded!");
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        Log.d(TAG, "onAddTrack: receiver=" + receiver.id() + ", streams=" + streams);
    }

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set in onCreate and set to null by hangupCall and dispose. onIceCandidate and both SDP
     * observers send through it.
     */
    private MCUConnection connection;

    AudioManager system_audio_manager;

    /**
     * These start as random placeholders and are replaced by the server's greets or userlist
     * reply. Each outgoing offer, answer and candidate carries them.
     */
    private long identity;
    private String room;
    private String name;

    /**
     * Built once, when the class loads, from the Build fields, and sent only in the hello message.
     */
    private static final String ClientIdentityString = "Android device:<" + Build.DEVICE + "> brand:<" + Build.BRAND + "> hardware:<" + Build.HARDWARE + "> manufacturer:<" + Build.MANUFACTURER + "> model:<" + Build.MODEL + "> version:<sdk:" + Build.VERSION.SDK_INT + ",codename" + Build.VERSION.CODENAME + ",release:" + Build.VERSION.RELEASE + ",patch:" + Build.VERSION.SECURITY_PATCH + "> id:<" + Build.ID + "> product:<" + Build.PRODUCT + "> type:<" + Build.TYPE + "> board:<" + Build.BOARD + ">";

    /**
     * The three distinct request codes let onRequestPermissionsResult tell which permission a
     * result belongs to.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0x1001;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 0x1002;
    private static final int MY_PERMISSIONS_REQUEST_MODIFY_AUDIO = 0x1003;

    private boolean camera_granted = false;
    private boolean record_audio_granted = false;
    private boolean modify_audio_granted = false;
    /**
     * Holds the role of the most recent check: true means caller, ending in an offer, and false
     * means the answer path.
     */
    private boolean starts_with_offer = true;

    @SuppressWarnings("WeakerAccess")
    TextView tv_identity;
    @SuppressWarnings("WeakerAccess")
    TextView tv_room;
    @SuppressWarnings("WeakerAccess")
    TextView tv_name;
    @SuppressWarnings("WeakerAccess")
    FloatingActionButton fab;
    @SuppressWarnings("WeakerAccess")
    RelativeLayout main_frame;
    @SuppressWarnings("WeakerAccess")
    FrameLayout inner_frame;

    /**
     * pc is read directly by the static observer classes through their activity reference.
     */
    PeerConnectionFactory pc_factory;
    PeerConnection pc;
    private EglBase eglBase;
    private static final String fieldTrials = "";

    /**
     * capturer feeds local_video_source. Both are created in startLocalVideo and disposed in
     * hangupCall.
     */
    private CameraVideoCapturer capturer;
    private SurfaceViewRenderer local_render_view;
    private VideoRenderer remote_renderer;
    private SurfaceViewRenderer remote_render_view;

    /**
     * The local sources and tracks are created in startLocalVideo. hangupCall disposes the two
     * sources and sets all four fields to null.
     */
    private AudioSource local_audio_source;
    private VideoSource local_video_source;
    private VideoTrack local_video_track;
    private AudioTrack local_audio_track;

    /**
     * Once set, startLocalVideo treats local media as running and only re-shows the preview.
     * hangupCall removes it from pc but keeps the field.
     */
    private MediaStream local_media_stream;
    private VideoTrack remote_video_track;
    private AudioTrack remote_audio_track;

    /**
     * DTLS-SRTP key agreement is added as an optional constraint, and these constraints are passed
     * only when the peer connection is created.
     */
    private MediaConstraints createPCConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return pcConstraints;
    }

    @SuppressWarnings("SameParameterValue")
    private MediaConstraints createAudioConstraints(boolean noAudioProcessing) {
        MediaConstraints audioConstraints = new MediaConstraints();

        return audioConstraints;
    }


    /**
     * Both flags become mandatory constraints with string values; for example (true, false) gives
     * OfferToReceiveAudio=true and OfferToReceiveVideo=false. initVideoCall always passes (true,
     * true).
     */
    private MediaConstraints createMediaConstraints(boolean needs_audio, boolean needs_video) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", needs_audio ? "true" : "false"));
        mediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", needs_video ? "true" : "false"));
        return mediaConstraints;
    }

    /**
     * Drives the caller side. The created offer is set as the local description with this same
     * observer, and that set's success sends the offer. The class is static and reaches pc,
     * connection and the identity fields through the activity reference.
     */
    private static class OfferObserver implements SdpObserver {
        public static final String TAG = OfferObserver.class.getSimpleName();

        private SessionDescription offer_description;
        private final MainActivity activity;


        OfferObserver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            // Stored before setLocalDescription, because onSetSuccess reads it to build the
            // message.
            this.offer_description = description;
            activity.pc.setLocalDescription(this, description);
        }

        @Override
        public void onSetSuccess() {
            // Reached after the local description is set, so the offer goes to the server only
            // once this peer has applied it.
            activity.connection.sendCommand(new JSONAPI.Offer(activity.identity, activity.room, activity.name, this.offer_description.description));
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, error);
        }
    }

    /**
     * Drives the answer side, whose route depends on two flags. With local true, as initVideoCall
     * sets it for the answer path, a created answer goes straight to onSetSuccess, which sets it
     * as the local description and sends it. With local false, a created answer is set as the
     * remote description, and that set's success sends it when sendCommand is true.
     */
    private static class AnswerObserver implements SdpObserver {
        public static final String TAG = AnswerObserver.class.getSimpleName();

        private SessionDescription answer_description;
        /**
         * sendCommand starts true and changes only through setDescription.
         */
        private boolean sendCommand = true;
        private boolean local = false;
        private final MainActivity activity;

        AnswerObserver(MainActivity activity) {
            this.activity = activity;
        }

        public void setLocal(boolean local) {
            this.local = local;
        }

        /**
         * Lets the caller store a description and choose whether the local-false path sends it.
         */
        public void setDescription(SessionDescription description, boolean sendCommand) {
            this.answer_description = description;
            this.sendCommand = sendCommand;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            this.answer_description = description;
            // With local true no set happens here, and onSetSuccess is called at once.
            if (!local)
                activity.pc.setRemoteDescription(this, this.answer_description);
            else
                onSetSuccess();
        }

        @Override
        public void onSetSuccess() {
            // Trace with local true: this test fails, so the else branch sets the answer locally
            // and then sends it. Trace with sendCommand true and local false: the answer is sent
            // here without a local set.
            if (sendCommand && !local) {
                activity.connection.sendCommand(new JSONAPI.Answer(activity.identity, activity.room, activity.name, this.answer_description.description));
            } else {
                // answer_description is null only if no answer has been created or supplied yet,
                // and then nothing is set.
                if (this.answer_description != null) {
                    activity.pc.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            Log.d(TAG, "answer created successfully: " + sessionDescription.description);
                        }

                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "answer set successfully");
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            Log.d(TAG, error);
                        }

                        @Override
                        public void onSetFailure(String error) {
                            Log.d(TAG, error);
                        }
                    }, this.answer_description);
                }

                // The answer is sent right after setLocalDescription is requested, without waiting
                // for its result, which is only logged.
                if (local) {
                    activity.connection.sendCommand(new JSONAPI.Answer(activity.identity, activity.room, activity.name, this.answer_description.description));
                }
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, error);
        }
    }

    /**
     * Field initializers run before onCreate, so both observers exist before the first offer or
     * answer is made. Each is a single instance reused for every call.
     */
    OfferObserver offer_observer = new OfferObserver(this);
    AnswerObserver answer_observer = new AnswerObserver(this);

    /**
     * Returns a capturer for the first front-facing camera that yields one. Failing that, it
     * returns what createCapturer gives for the first camera that is not front-facing, or null
     * when there is no such camera. Example: devices [back, front] return the front capturer from
     * the first loop.
     */
    private CameraVideoCapturer createCamera(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                // The events handler is null, so no camera events are reported.
                CameraVideoCapturer cap = enumerator.createCapturer(deviceName, null);

                if (cap != null) {
                    return cap;
                }
            }
        }

        // fall back to the first non-front camera
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }

        return null;
    }

    private CameraVideoCapturer createCapturer() {
        // Camera2 is used when the device supports it; otherwise Camera1, with true passed to its
        // enumerator.
        return Camera2Enumerator.isSupported(getApplicationContext()) ? createCamera(new Camera2Enumerator(getApplicationContext())) : createCamera(new Camera1Enumerator(true));
    }

    /**
     * Returns the new preview view on first use. It returns null when local media already exists,
     * re-showing the preview instead, and also when no camera is found.
     */
    private View startLocalVideo() {
        View view = null;

        if (local_media_stream != null && local_render_view != null) {
            Log.d(TAG, "already have local media stream");
            local_render_view.setVisibility(View.VISIBLE);
        } else {
            MediaConstraints mediaConstraints = createAudioConstraints(true);

            local_audio_source = pc_factory.createAudioSource(mediaConstraints);
            // Track ids and the stream label append this activity's toString, so they differ
            // between activity instances.
            local_audio_track = pc_factory.createAudioTrack("ATL-" + this.toString(), local_audio_source);
            local_audio_track.setEnabled(true);

            capturer = createCapturer();
            if (capturer == null) {
                assert capturer != null;
            } else {
                local_render_view = new SurfaceViewRenderer(getApplicationContext());
                local_render_view.init(eglBase.getEglBaseContext(), null);
                local_render_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                local_render_view.setEnableHardwareScaler(true);
                local_render_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        local_render_view.setVisibility(local_render_view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    }
                });

                // The video source is built from the capturer, so frames reach the track only
                // after capture starts on that capturer.
                local_video_source = pc_factory.createVideoSource(capturer);
                // An existing video track is kept, and a track is created only when the field is
                // null.
                if (local_video_track == null) {
                    local_video_track = pc_factory.createVideoTrack("VTL-" + this.toString(), local_video_source);
                }
                // The renderer draws every frame of the local track into the preview view.
                VideoRenderer renderer = new VideoRenderer(local_render_view);
                local_video_track.addRenderer(renderer);
                local_video_track.setEnabled(true);

                // Playout and recording are switched on for the connection before the stream is
                // added.
                pc.setAudioPlayout(true);
                pc.setAudioRecording(true);

                // Capture is requested at 640x480 and 30 frames per second.
                capturer.startCapture(640, 480, 30);
                local_media_stream = pc_factory.createLocalMediaStream("AVSTREAM-" + this.toString());

                if (local_media_stream != null) {
                    if (local_audio_track != null) {
                        Log.d(TAG, "adding audio " + local_audio_track.id() + " to stream " + local_media_stream.label());
                        local_media_stream.addTrack(local_audio_track);
                    }

                    if (local_video_track != null) {
                        Log.d(TAG, "adding video " + local_video_track.id() + " to stream " + local_media_stream.label());
                        local_media_stream.addTrack(local_video_track);
                    }

                    // Adding the stream gives the connection its senders, and the loop then
                    // enables the track behind each one.
                    pc.addStream(local_media_stream);

                    for (RtpSender sender : pc.getSenders()) {
                        Log.d(TAG, "having sender: " + sender.id());
                        sender.track().setEnabled(true);
                    }
                }

                view = local_render_view;

            }
        }

        return view;
    }

    /**
     * Tears down in order: signaling first, then capture, then the stream and the connection, and
     * last the sources the tracks draw from. pc and pc_factory are closed but kept, so dispose can
     * still free them.
     */
    private void hangupCall() {
        if (connection != null) {
            connection.close();
        }
        connection = null;

        // dispose runs in finally, so the capturer is released and cleared even when stopCapture
        // throws.
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                capturer.dispose();
                capturer = null;
            }
        }

        // The stream is taken off the connection before it is closed.
        if (local_media_stream != null && pc != null) {
            pc.removeStream(local_media_stream);
        }

        if (pc != null) {
            pc.close();
        }

        if (local_video_source != null) {
            local_video_source.dispose();
        }

        if (local_audio_source != null) {
            local_audio_source.dispose();
        }

        // Tracks and sources are set to null so no field still refers to a disposed source.
        local_video_track = null;
        local_video_source = null;
        local_audio_source = null;
        local_audio_track = null;
    }

    /**
     * Frees the native WebRTC objects in order: the peer connection before the factory that made
     * it, then the renderers, then the EGL context. A null pc or pc_factory would throw here.
     */
    private void dispose() {
        pc.dispose();
        pc_factory.dispose();

        // The views draw with the EGL context, so they let go of it before it is released.
        if (local_render_view != null) {
            local_render_view.release();
        }
        if (remote_render_view != null) {
            remote_render_view.release();
        }
        eglBase.release();

        // Closes the connection only if hangupCall has not already set it to null.
        if (connection != null) {
            connection.close();
        }

        connection = null;
    }
}

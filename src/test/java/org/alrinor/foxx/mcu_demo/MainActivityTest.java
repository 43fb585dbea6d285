/*
 * Exercises MainActivity under Robolectric against a RecordingServer in the same JVM: the
 * greeting, calls, permission requests, the ICE exchange, the preview toggle, error toasts, the
 * menu and teardown. The helpers build on one another. launch records each controller for cleanup,
 * greeted waits until the call button is enabled, and call links two greeted parties and waits for
 * the caller to show remote video. until runs the main looper while it polls a condition. The
 * server and its log are shared, so startServer clears the log before each test, and hangUp closes
 * every connection still open afterwards.
 */
package org.alrinor.foxx.mcu_demo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import mcu_server.RecordingServer;
import org.alrinor.foxx.mcu_api.JSONAPI;
import org.alrinor.foxx.mcu_api.MCUConnection;
import org.alrinor.foxx.mcu_api.MCUConstants;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/** What the app does, with Robolectric as its host, against the stand-in signalling server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static and started once, so every test shares the server, and the server's identity counter
     * keeps rising from test to test.
     */
    private static RecordingServer server;
    /**
     * Every activity a test built, in launch order; hangUp walks this list, and index 0 is a
     * test's first activity.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Started by the first test, once Robolectric has put in its TLS provider. */
    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = RecordingServer.begin();
        }
        // Clearing the log keeps counts such as one video-offer per test valid; the left list is
        // not cleared.
        server.received.clear();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Stops each activity still connected and waits until its socket has closed. The app then
     * posts its exit to the main looper, which is not run again.
     */
    @After
    public void hangUp() throws InterruptedException {
        for (ActivityController<MainActivity> controller : launched) {
            // Read by field name through reflection, so renaming the activity's field breaks this
            // cleanup; null means there is nothing to close.
            MCUConnection connection = ReflectionHelpers.getField(controller.get(), "connection");
            if (connection != null) {
                // Stopping first lets the app hang up in its own way; closeBlocking then waits
                // until the socket is closed before the next test begins.
                controller.stop();
                connection.closeBlocking();
            }
        }
    }

    private MainActivity launch() {
        // setup runs create, start, resume and visible, so the activity begins connecting at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller.get();
    }

    private MainActivity greeted() throws InterruptedException {
        MainActivity activity = launch();
        // The call button turns on once the greets reply has been handled, as the launch test
        // checks.
        until(activity.fab::isEnabled);
        return activity;
    }

    private static void grantAll() {
        // With all three granted beforehand, a click on the call button starts the call without
        // any permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** Two greeted parties with the permissions granted; the first calls, and the call is up once it shows the other's video. */
    private MainActivity[] call() throws InterruptedException {
        grantAll();
        MainActivity caller = greeted();
        // The callee is only greeted; its app answers the incoming offer with no action from the
        // test.
        MainActivity callee = greeted();
        caller.fab.performClick();
        // Looks at main_frame's last child on each pass, because the remote renderer shows up
        // there only after until has run the main looper.
        until(() -> caller.main_frame.getChildAt(caller.main_frame.getChildCount() - 1) instanceof SurfaceViewRenderer);
        return new MainActivity[] {caller, callee};
    }

    /** One greeted party with the permissions granted calls, with no one to answer. */
    private MainActivity callAlone() throws InterruptedException {
        grantAll();
        MainActivity activity = greeted();
        activity.fab.performClick();
        untilSent();
        return activity;
    }

    /** Waits until the offer and its two candidates have reached the server, so that stopping does not cut them off. */
    private static void untilSent() throws InterruptedException {
        // Matches raw texts rather than parsed packets, which holds because the log is cleared
        // before each test; one caller sends two candidates, one for audio and one for video.
        until(() -> server.received.stream().filter(text -> text.contains("new-ice-candidate")).count() == 2);
    }

    /** Runs the main looper until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, checked only after the condition has failed, so the condition gets
        // one last look after the looper has idled.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks already posted to the main looper, so the app's posted updates take
            // effect before the condition is read.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static long logs(String start) {
        // Counts the entries logged under the MainActivity tag whose message begins with the given
        // prefix.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    @Test
    public void launchSaysHelloAndTakesTheGreeting() throws Exception {
        // Only created, unlike launch, so the state before start can be checked: the peer
        // connection already exists and the call button is still off.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        launched.add(controller);
        MainActivity activity = controller.get();
        assertNotNull(activity.pc);
        assertEquals(activity.getString(R.string.name_placeholder), activity.tv_name.getText().toString());
        assertFalse(activity.fab.isEnabled());

        controller.start().resume().visible();
        until(activity.fab::isEnabled);
        // Index 0 is this test's hello, because startServer cleared the log.
        JSONObject hello = server.packets("hello").get(0);
        assertTrue(hello.getString("client").startsWith("Android device:<"));
        // The number is given by the server and grows with the clients greeted earlier in the run,
        // so only its form is checked.
        assertTrue(activity.tv_identity.getText().toString().matches("identity: \\d+"));
        assertEquals("room: lobby", activity.tv_room.getText().toString());
        assertEquals("name: " + hello.getString("name"), activity.tv_name.getText().toString());
    }

    @Test
    public void callSendsTheOfferAndTakesTheAnswer() throws Exception {
        MainActivity[] parties = call();
        assertTrue(parties[0].inner_frame.getChildAt(0) instanceof SurfaceViewRenderer);
        // Exactly one offer and one answer reach the server for a single call.
        assertEquals(1, server.packets("video-offer").size());
        assertEquals(1, server.packets("video-answer").size());
        assertFalse(parties[0].fab.isEnabled());
        assertFalse(parties[1].fab.isEnabled());
        AudioManager audio = (AudioManager) parties[0].getSystemService(Context.AUDIO_SERVICE);
        // During the call the audio is set to speakerphone and communication mode.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    /** Answers the pending permission request as the system does when the user grants it. */
    private static void grantRequested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application as well means later permission checks find the
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Passes one result, matching the single-permission requests this test answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void missingPermissionsAreAskedForOneAtATimeAndTheirGrantStartsTheCall() throws Exception {
        MainActivity activity = greeted();
        // With a rationale due for the camera, the click shows the toast, and the request it makes
        // is for RECORD_AUDIO alone.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.fab.performClick();
        assertEquals("Camera should be granted", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial makes no new request, so the last request is still the same one.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());

        // Only one request can be pending: the next is made once its result is in.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.fab.performClick();
        // The first request code is 0x1001 and the next 0x1002, one request per permission; the
        // third request's code is not checked.
        assertEquals(0x1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantRequested(activity);
        assertEquals(0x1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantRequested(activity);
        // After two grants there is no preview yet; only the third grant completes the set, starts
        // the call and adds the preview to inner_frame.
        assertEquals(0, activity.inner_frame.getChildCount());
        grantRequested(activity);
        assertEquals(1, activity.inner_frame.getChildCount());
        untilSent();
    }

    @Test
    public void anOfferWaitingOnPermissionsIsAnsweredOnceGranted() throws Exception {
        grantAll();
        MainActivity caller = greeted();
        MainActivity callee = greeted();
        caller.fab.performClick();
        // Revoked after the caller's click, so only the callee has to ask for the permissions when
        // the offer arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The callee's first permission request shows that the offer has reached it.
        until(() -> shadowOf(callee).getLastRequestedPermission() != null);
        // Three grants, one per permission, each answering the request pending at that moment;
        // after the last one the callee answers the waiting offer.
        for (int request = 0; request < 3; request++) {
            grantRequested(callee);
        }
        until(() -> caller.main_frame.getChildAt(caller.main_frame.getChildCount() - 1) instanceof SurfaceViewRenderer);
        assertEquals(1, server.packets("video-offer").size());
        assertEquals(1, server.packets("video-answer").size());
    }

    @Test
    public void iceCandidatesCrossAndAreAdded() throws Exception {
        call();
        // One candidate for each media section, audio and video, of each party.
        until(() -> logs("got new ice candidate") == 4);
        // Four reach the server, two from each party.
        assertEquals(4, server.packets("new-ice-candidate").size());
        // Every received candidate was added without a failure being logged.
        assertEquals(0, logs("failed to set ice candidate"));
    }

    @Test
    public void remoteMediaFillsTheScreenUntilItIsRemoved() throws Exception {
        MainActivity caller = call()[0];
        // The caller's own preview frame is hidden while remote video fills the screen.
        assertEquals(View.INVISIBLE, caller.inner_frame.getVisibility());
        assertNotNull(ReflectionHelpers.getField(caller, "remote_video_track"));

        // The stream is passed as null, and the handler still clears both remote tracks.
        caller.onRemoveStream(null);
        // Runs any work the removal posted to the main looper before the fields are read.
        shadowOf(getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(caller, "remote_video_track"));
        assertNull(ReflectionHelpers.getField(caller, "remote_audio_track"));
    }

    @Test
    public void tappingThePreviewHidesAndShowsIt() throws Exception {
        MainActivity activity = callAlone();
        // callAlone leaves the preview visible with no remote video; each tap then flips it.
        assertEquals(View.VISIBLE, activity.inner_frame.getVisibility());
        activity.inner_frame.performClick();
        assertEquals(View.INVISIBLE, activity.inner_frame.getVisibility());
        activity.inner_frame.performClick();
        assertEquals(View.VISIBLE, activity.inner_frame.getVisibility());
    }

    @Test
    public void aMalformedPacketShowsItsError() throws Exception {
        greeted();
        // A plain connection with no handler joins as another member, so the server relays its
        // offer to the activity.
        MCUConnection peer = new MCUConnection(MCUConstants.httpServers().iterator().next(), MCUConstants.wsServers().iterator().next());
        // connectBlocking waits until the socket is open, because sendCommand sends nothing before
        // that.
        peer.connectBlocking();
        peer.sendCommand(new JSONAPI.Hello(0, "", "peer"));
        // An offer without its SDP.
        peer.sendCommand(new JSONAPI.Offer(0, "lobby", "peer", null));
        // The toast appears once the activity has reported the offer it could not read.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sdp"));
        peer.closeBlocking();
    }

    @Test
    public void optionsMenuHasSettings() {
        MainActivity activity = launch();
        // Runs the posted work so that the toolbar's options menu exists before it is searched.
        shadowOf(getMainLooper()).idle();
        Toolbar actionBar = activity.findViewById(R.id.action_bar);
        MenuItem settings = actionBar.getMenu().findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Selecting Settings reports the item as handled.
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void stopHangsUpAndDestroyDisposes() throws Exception {
        MainActivity activity = callAlone();
        PeerConnection pc = activity.pc;
        // The call added local tracks as senders, and stopping must remove them.
        assertFalse(pc.getSenders().isEmpty());
        MCUConnection connection = ReflectionHelpers.getField(activity, "connection");
        // The client's local address is what the server records in left as the remote address.
        InetSocketAddress address = connection.getLocalSocketAddress();

        launched.get(0).stop();
        connection.closeBlocking();
        // Polls up to 500 times 10 ms, about five seconds, because the server notes the departure
        // on its own thread.
        for (int waited = 0; waited < 500 && !server.left.contains(address); waited++) {
            Thread.sleep(10);
        }
        assertTrue(server.left.contains(address));
        // Stopping released the capturer, removed every sender and closed signalling once, as the
        // single CLOSED log shows.
        assertNull(ReflectionHelpers.getField(activity, "capturer"));
        assertTrue(pc.getSenders().isEmpty());
        assertEquals(1, logs("onSignalingChange: CLOSED"));

        launched.get(0).destroy();
        // After destroy the peer connection refuses new work with RejectedExecutionException,
        // which shows it has been disposed.
        assertThrows(RejectedExecutionException.class, () -> pc.createOffer(null, null));
    }
}

/*
 * Drives the version-3 client end to end under Robolectric, against one SoapEnterpriseServer
 * shared across tests and a fresh HubV3 room for each test. startRoom stores the server and
 * profile in UserConfig before any screen opens. connect walks the screens to a joined
 * ActiveSessionActivity. Each test then acts through views and checks both what the app shows and
 * what the hub recorded as users and received messages. All waiting is polling: launch and waitFor
 * idle the main looper and sleep until a screen starts or a condition holds. The two shadows
 * supply the capture pixels and the projection-callback rule a device would.
 */
package com.intel.unite.unite3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.intel.unite.AppTestBase;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.ScreenSharingHead.SharingHeadService;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.HubV3;
import standin.SoapEnterpriseServer;

/**
 * The version-3 client's jobs, each from the launcher through the version-4 PIN screen (reached, with
 * no version-4 organization, because a version-3 server is set) to a version-3 stand-in hub.
 */
@Config(shadows = {V3SessionTest.ScreenPixels.class, V3SessionTest.ProjectionCompat.class})
public class V3SessionTest extends AppTestBase {
    // Static so the server outlives a single test. It is created on first use and never stopped
    // here.
    private static SoapEnterpriseServer soap;
    private HubV3 room;
    // Set only by connect. Tests that never call connect leave it null, and stopRoom then skips
    // closeSession.
    private ActiveSessionActivity session;

    @Before
    public void startRoom() throws Exception {
        // The class lock, together with the null check, creates the server at most once even if
        // setup ran on several threads.
        synchronized (V3SessionTest.class) {
            if (soap == null) {
                soap = new SoapEnterpriseServer();
                soap.start(0);
            }
        }
        // The name "Room V3" is what connectionPanel later expects in the connection panel's
        // texts.
        room = new HubV3("Room V3", null, 1);
        room.start(0);
        // Registered with the shared server before any test types this room's PIN.
        room.register(soap);
        // The version-3 server as the settings screen stores it.
        UserConfig uc = new UserConfig(app);
        uc.setServerDiscovery(3, false);
        uc.setServerLink(3, soap.getHostPort());
        // The profile name becomes the username the hub lists, which is why connectByPin and
        // user("Tester") look for "Tester".
        uc.setProfileName("Tester");
    }

    @After
    public void stopRoom() throws Exception {
        // The client leaves before the room stops, so the hub does not vanish under a live
        // session.
        if (session != null) session.closeSession();
        room.stop();
    }

    /** Launcher -> splash -> version-4 PIN screen, the room's PIN typed -> unite3 LaunchActivity -> session. */
    private ActiveSessionActivity connect() throws Exception {
        typePin(pinScreen(), room.getPin());
        launch(LaunchActivity.class);
        session = launch(ActiveSessionActivity.class);
        // Both sides must agree before a test goes on: the app's participant count shows "1" and
        // the hub lists exactly one user.
        waitFor(() -> users(session).equals("1") && room.users().size() == 1);
        return session;
    }

    /** With no version-4 organization but a version-3 server set, the splash goes to the PIN screen. */
    private Activity pinScreen() throws Exception {
        // Uses build rather than AppTestBase.open, so the service connection lands between
        // onCreate and onStart.
        build(com.intel.unite.unite4.LaunchActivity.class, new Intent(app, com.intel.unite.unite4.LaunchActivity.class));
        launch(com.intel.unite.unite4.SplashScreenActivity.class);
        return launch(com.intel.unite.unite4.PinEntryActivity.class);
    }

    private static void typePin(Activity pin, String digits) {
        // The index is the digit's value, so the PIN "305" clicks pinThreeKey, pinZeroKey, then
        // pinFiveKey. A non-digit character would index outside this array and throw.
        String[] keys = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine"};
        for (char c : digits.toCharArray()) {
            pin.findViewById(pin.getResources().getIdentifier("pin" + keys[c - '0'] + "Key", "id", pin.getPackageName())).performClick();
        }
    }

    /** Waits for the app to start the screen (skipping others) and opens it. */
    private <T extends Activity> T launch(Class<T> screen) throws InterruptedException {
        // One 30-second budget covers every skipped screen, and each nextStarted call gets only
        // what is left. When nextStarted returns null, the loop ends and the assertion below
        // fails.
        long end = System.currentTimeMillis() + 30000;
        Intent i;
        while ((i = nextStarted(end - System.currentTimeMillis())) != null) {
            // Screens with any other class name are dropped without being opened.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return build(screen, i);
        }
        throw new AssertionError("the app did not start " + screen.getSimpleName());
    }

    /**
     * Lets the service connection arrive between onCreate and onStart: a device calls
     * onServiceConnected once for the two bindService calls (onCreate, onStart) made with the same
     * connection, where Robolectric would call it twice.
     */
    private static <T extends Activity> T build(Class<T> screen, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(screen, i).create();
        // Runs the connection callback queued by onCreate's bind before start binds again.
        ShadowLooper.idleMainLooper();
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Runs the main looper with its clock following the real one (delayed posts fall due) until cond holds. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // A 10-second limit; the AssertionError names no condition, so the stack trace shows which
        // wait failed.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advances the looper clock by 50 ms, so posts delayed up to that much run. The sleep
            // gives background threads real time, keeping the two clocks roughly in step.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static String users(Activity s) {
        return ((TextView) s.findViewById(R.id.participant_count)).getText().toString();
    }

    private UserDetails user(String name) {
        // Only the first user with that name counts. The result is null when the hub no longer
        // lists the name, which moderation relies on after dropping Alice.
        return room.users().stream().filter(u -> u.username.equals(name)).findFirst().orElse(null);
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black, so only the encoded width and height matter to
        // the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The row of the participants grid that shows that name, built as the grid builds it. */
    private static View row(GridView grid, String name) {
        for (int k = 0; k < grid.getAdapter().getCount(); k++) {
            // A null convertView makes the adapter build a new row on every call. Two calls for
            // the same name therefore return different View objects, not the row on screen.
            View v = grid.getAdapter().getView(k, null, grid);
            // texts joins visible TextView texts with " | " and the match is a substring, so the
            // first row containing the name wins.
            if (texts(v).contains(name)) return v;
        }
        throw new AssertionError(name + " is not in the grid");
    }

    /** Opens the participants panel from the menu. */
    private View participantsPanel(ActiveSessionActivity s) throws InterruptedException {
        s.findViewById(R.id.menu_participants).performClick();
        // The menu click's fragment change is applied only once the looper runs. Before that, the
        // fragment's view may not exist yet.
        ShadowLooper.idleMainLooper();
        return s.participantsFragment.getView();
    }

    /** Types into the text field of the dialog last shown and presses its OK button. */
    private void answerDialog(String text) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // editText searches depth-first and returns null when the dialog has no EditText, which
        // would fail here with a NullPointerException.
        editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears the latest dialog, so the next answerDialog waits for a newly shown dialog
        // instead of reusing this one.
        ShadowDialog.reset();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The loop condition rechecks ViewGroup, so a leaf view that is not an EditText ends the
        // search at once with null.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            EditText e = editText(((ViewGroup) v).getChildAt(k));
            if (e != null) return e;
        }
        return null;
    }

    private List<HubV3.Msg> received(int id) {
        return room.received.stream().filter(m -> m.id == id).collect(Collectors.toList());
    }

    @Test
    public void connectByPin() throws Exception {
        connect();
        assertEquals("Tester", room.users().get(0).username);
    }

    @Test
    public void unknownPinIsRefused() throws Exception {
        Activity pin = pinScreen();
        // Picks a PIN different from the room's: "000000", unless that is the room's PIN, in which
        // case it picks "111111".
        typePin(pin, room.getPin().equals("000000") ? "111111" : "000000");
        // The expected string is the version-4 one because the refusal comes from the version-4
        // PIN screen.
        waitFor(() -> pin.getString(R.string.pin_entry_invalid_pin_v4).equals(lastToast()));
    }

    @Test
    public void lockedRoomRefusesToJoin() throws Exception {
        // Locked before joining: the session screen still opens, but the hub refuses the client.
        // The toast and the empty user list show this.
        room.lock(true);
        typePin(pinScreen(), room.getPin());
        launch(LaunchActivity.class);
        Activity s = launch(ActiveSessionActivity.class);
        waitFor(() -> s.getString(R.string.pin_entry_locked_meeting_v3).equals(lastToast()));
        assertTrue(room.users().isEmpty());
    }

    @Test
    public void viewAPresentation() throws Exception {
        ActiveSessionActivity s = connect();
        room.presentPicture("Alice", jpeg(64, 48), 64, 48);
        GridView tray = s.findViewById(R.id.display_screens);
        waitFor(() -> tray.getAdapter().getCount() == 1);
        // Clicks position 0 with a freshly built row and id 0, which selects Alice's display in
        // the tray.
        tray.performItemClick(tray.getAdapter().getView(0, null, tray), 0, 0);
        assertEquals("Alice", ((TextView) s.findViewById(R.id.display_name)).getText().toString());
        ImageView preview = s.viewerFragment.getView().findViewById(R.id.preview_image_view);
        // The preview holds no BitmapDrawable until the picture arrives. The decoded bitmap must
        // keep the 64×48 size the hub sent.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        assertTrue("the viewer is on screen", preview.isShown());
    }

    @Test
    public void shareOwnScreen() throws Exception {
        ActiveSessionActivity s = connect();
        // With overlay permission granted, the present button goes on to ask for screen-capture
        // consent.
        ShadowSettings.setCanDrawOverlays(true);
        s.findViewById(R.id.present_button).performClick();
        // The user consents to the screen capture the app asks for.
        ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        // Delivers the result that consent() builds, as if the user had accepted the system's
        // capture dialog.
        shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, consent());
        // The hub's record for Tester must reach MonitorMask 1, and the hub must have received
        // VIEWER_START exactly once.
        waitFor(() -> user("Tester").MonitorMask == 1);
        assertEquals(1, received(HubV3.VIEWER_START).size());
        // The screen changes: the capture's image reader gets a frame.
        ImageReader reader = ReflectionHelpers.getField(s._clientService._screenCapture, "_imageReader");
        Surface surface = reader.getSurface();
        // Posting an empty canvas queues one frame on the reader. ScreenPixels then supplies that
        // frame's pixels as solid blue.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        waitFor(() -> !received(HubV3.VIEWER_DATA).isEmpty());
        byte[] block = (byte[]) received(HubV3.VIEWER_DATA).get(0).body;
        // Bytes from offset 8 onward are decoded as an image, and its width must equal the capture
        // reader's width.
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(block, 8, block.length)));
        assertEquals(reader.getWidth(), frame.getWidth());
        int rgb = frame.getRGB(1, 1);
        // Pixel (1,1) must be blue above 200 (low byte) and red below 50 (bits 16–23). The
        // thresholds allow for JPEG loss; pure blue 0x0000FF gives blue 255 and red 0.
        assertTrue((rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 50);
        // Stop.
        s.findViewById(R.id.present_button).performClick();
        waitFor(() -> user("Tester").MonitorMask == 0);
    }

    /** While sharing, a tap on the floating sharing head stops the share. */
    @Test
    public void sharingHeadTapStopsTheShare() throws Exception {
        ActiveSessionActivity s = connect();
        ShadowSettings.setCanDrawOverlays(true);
        s.findViewById(R.id.present_button).performClick();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        waitFor(() -> user("Tester").MonitorMask == 1);
        // the head, as the system starts it; it binds the client service
        SharingHeadService head = Robolectric.buildService(SharingHeadService.class).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        // Two reflective hops reach the head's private layer and its FrameLayout, then the head
        // view inside it.
        View headView = ((View) ReflectionHelpers.getField(ReflectionHelpers.getField(head, "mHeadLayer"), "mFrameLayout")).findViewById(R.id.headView);
        // A down at (10,10) at time 0 and an up at the same point 10 ms later make a tap with no
        // movement.
        headView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        headView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> user("Tester").MonitorMask == 0);
    }

    @Test
    public void shareTakingOverTheDisplay() throws Exception {
        ActiveSessionActivity s = connect();
        room.presentPicture("Alice", jpeg(8, 8), 8, 8);
        waitFor(() -> users(s).equals("2"));
        ShadowSettings.setCanDrawOverlays(true);
        s.findViewById(R.id.present_button).performClick();
        // One display, someone on it: take it over or share it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the app act on the positive answer and start the capture-consent request that is
        // answered next.
        ShadowLooper.idleMainLooper();
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        // A takeover means Tester is now on the display and Alice is off it, both according to the
        // hub.
        waitFor(() -> user("Tester").MonitorMask == 1 && user("Alice").MonitorMask == 0);
    }

    @Test
    public void participants() throws Exception {
        ActiveSessionActivity s = connect();
        room.presentPicture("Alice", jpeg(8, 8), 8, 8);
        waitFor(() -> users(s).equals("2"));
        GridView grid = participantsPanel(s).findViewById(R.id.participants_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(row(grid, "Alice"));
        assertNotNull(row(grid, "Tester"));
    }

    @Test
    public void moderation() throws Exception {
        // Strict moderation and a registered moderator email are set up before the client
        // connects.
        room.setModeratedMode(ModeratedMode.Strict);
        soap.addModerator("boss@example.com");
        ActiveSessionActivity s = connect();
        room.presentPicture("Alice", jpeg(8, 8), 8, 8);
        waitFor(() -> users(s).equals("2"));
        View panel = participantsPanel(s);
        // No token yet: the request asks for an email, and the server mails a token to it.
        panel.findViewById(R.id.request_to_moderate_button).performClick();
        answerDialog("boss@example.com");
        waitFor(() -> s.getString(R.string.email_request_alert_v3).equals(lastToast()));
        // The mailed token, entered, makes this user moderator.
        panel.findViewById(R.id.enter_token_button).performClick();
        // The token the server generated for that email, as if read from the mail.
        answerDialog(soap.getModeratorToken("boss@example.com"));
        // The hub must list Tester with Role.Id 2, and the app must also report itself as
        // moderator.
        waitFor(() -> user("Tester").Role.Id == 2 && s.currentlyAModerator());
        // Set Alice's role, then drop her.
        GridView grid = panel.findViewById(R.id.participants_grid);
        // row rebuilds Alice's row each time, so the switch and, later, the disconnect button come
        // from separately built rows.
        row(grid, "Alice").findViewById(R.id.moderator_role_switch).performClick();
        waitFor(() -> user("Alice").Role.Id == 2);
        row(grid, "Alice").findViewById(R.id.button_disconnect).performClick();
        // Done only when the hub no longer lists Alice and the grid has shrunk to Tester alone.
        waitFor(() -> user("Alice") == null && grid.getAdapter().getCount() == 1);
    }

    @Test
    public void lockStatusNotices() throws Exception {
        ActiveSessionActivity s = connect();
        room.lock(true);
        waitFor(() -> s.getString(R.string.session_locked_alert_v3).equals(lastToast()));
        room.lock(false);
        waitFor(() -> s.getString(R.string.session_unlocked_alert_v3).equals(lastToast()));
    }

    @Test
    public void connectionPanel() throws Exception {
        // Delays the hub's echoes by 300 ms, after which the panel's strength text is expected to
        // settle on the poor label.
        room.echoDelayMillis = 300;
        ActiveSessionActivity s = connect();
        s.findViewById(R.id.menu_connection_v3).performClick();
        ShadowLooper.idleMainLooper();
        View panel = s.connectionFragment.getView();
        // Because texts appends " | " after each text, this checks that some visible TextView's
        // text ends with "Room V3".
        assertTrue(texts(panel).contains("Room V3 | "));
        TextView quality = panel.findViewById(R.id.connection_strength);
        // contentEquals compares the string with the CharSequence that getText returns, whatever
        // its class.
        waitFor(() -> s.getString(R.string.connection_poor_v3).contentEquals(quality.getText()));
    }

    @Test
    public void settingsProfileName() throws Exception {
        ActiveSessionActivity s = connect();
        GridView grid = participantsPanel(s).findViewById(R.id.participants_grid);
        // Tester disconnects through its own participants row. The test then waits for the app to
        // start SettingsActivity.
        row(grid, "Tester").findViewById(R.id.button_disconnect).performClick();
        SettingsActivity settings = launch(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.config_profile_name)).setText("Renamed");
        settings.findViewById(R.id.save_button).performClick();
        assertEquals("Renamed", new UserConfig(app).getProfileName());
        assertEquals(s.getString(R.string.profile_edit_name_save_message_v3), lastToast());
        // Saving finishes the settings screen after storing the name and showing its toast.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void disconnectBackToPinEntry() throws Exception {
        ActiveSessionActivity s = connect();
        s.findViewById(R.id.menu_connection_v3).performClick();
        ShadowLooper.idleMainLooper();
        s.connectionFragment.getView().findViewById(R.id.disconnect_button).performClick();
        // Leaving through the connection panel returns the user to the version-4 PIN entry, and
        // the hub then empties.
        assertNotNull(launch(com.intel.unite.unite4.PinEntryActivity.class));
        waitFor(() -> room.users().isEmpty());
    }

    @Test
    public void droppedByTheModerator() throws Exception {
        ActiveSessionActivity s = connect();
        // The hub drops the client by the UUID that the app's service reports.
        room.drop(s._clientService.currentClientUUID());
        waitFor(() -> s.getString(R.string.dropped_by_user_message_v3).equals(lastToast()));
        assertNotNull(launch(com.intel.unite.unite4.PinEntryActivity.class));
    }

    @Test
    public void disconnectLinkEndsTheSession() throws Exception {
        connect();
        // The disconnect link is opened as a deep link to the version-3 LaunchActivity while the
        // session is live.
        build(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("intelunite://localhost/disconnect"))
                .setClass(app, LaunchActivity.class));
        waitFor(() -> room.users().isEmpty());
    }

    /** The screen-capture consent as the device's projection service grants it. */
    private static Intent consent() {
        // attachInterface makes this Binder's queryLocalInterface return the proxy, so the app's
        // MediaProjection calls the proxy in-process.
        Binder token = new Binder();
        // A one-element array lets the lambda keep the callback that start passes in.
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "asBinder": return token;
                        // Keeps the callback that start registers, so that a later stop can call
                        // its onStop.
                        case "start": callback[0] = (IMediaProjectionCallback) a[0]; return null;
                        case "stop": callback[0].onStop(); return null;
                        case "isValid": return true;
                        // Any other method returns the default of its primitive return type (0 or
                        // false), read from a new one-element array. Object-returning and void
                        // methods return null.
                        default: return m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                                ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The key under which a consent result carries the projection binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /**
     * Android 14 makes apps targeting it register a projection callback before capturing; Robolectric
     * enables that change whatever the target, a device only from target SDK 34 (this app targets 30).
     */
    @Implements(value = MediaProjection.class, isInAndroidSdk = false)
    public static class ProjectionCompat {
        @Implementation
        protected boolean shouldMediaProjectionRequireCallback() {
            // Requires the callback only for targets of 34 or above, so an app with a lower target
            // behaves as it would on a device.
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
        }
    }

    /** The pixels the device's screen capture puts in an image reader's images: a blue screen. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ScreenPixels extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Fills a w×h ARGB_8888 bitmap with blue and copies it into a buffer of 4 bytes per
            // pixel. Rewinding puts the buffer's position back to 0 so readers start at the first
            // pixel.
            int w = getWidth(), h = getHeight();
            Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.BLUE);
            ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
            screen.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    // Rows have no padding: a 1080-pixel-wide frame has a row stride of 4320
                    // bytes.
                    return w * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }
}

/*
 * Drives the app's screen sharing against the test hub. connect() pairs with the enterprise server
 * and enters the session by the hub's PIN; each test then opens the share list, picks displays,
 * answers the capture consent and feeds pictures to the device through ScreenDevice. Results are
 * read from two lists on the hub that every test empties first: received holds each message the
 * hub got, matched by prefix such as "SS:3 " for start requests, and tiles holds one tile count
 * per data block. While nothing is shared, show() waits two seconds and returns 0.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.unite.AppTestBase;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.R;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Libs.Models.Ranger;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/** Sharing the own screen against the hub stand-in, the device's capture given by ScreenDevice. */
@Config(shadows = {ScreenDevice.class, DeviceCanvas.class})
public class ShareScreenTest extends AppTestBase {
    // Hub display ids; choosing list item 1 is expected to put DISPLAY_2 in the start request, and
    // choosing 0 then 1 names both.
    static final String DISPLAY_1 = "0c9b8e3a-1f52-4d7e-a6b1-3e5f7a9c2d41", DISPLAY_2 = "7d2e4f6a-8b1c-4a3d-9e5f-6a7b8c9d0e12";
    ActiveSessionActivity session;

    /** Pairs with the enterprise stand-in and connects by the hub's PIN, as PinEntryActivity does. */
    @Before
    public void connect() throws Exception {
        hub.drop(null); // the clients of earlier tests leave
        // Emptied so that received(), last() and show() see only this test's messages and tile
        // blocks.
        hub.received.clear();
        hub.tiles.clear();
        open(LaunchActivity.class, null);
        // The ranger client appears asynchronously after launch, and the pairing below needs it.
        waitFor(() -> service.getRangerClient() != null, 10000);
        RangerV4Client rc = service.getRangerClient();
        Ranger r = new Ranger(enterprise.getUrl(), enterprise.getOrgId(), 4);
        // The ranger is added and selected before the token request, which uses a fresh one-time
        // code from the enterprise server.
        rc.addRanger(r);
        rc.useRanger(r);
        AuthToken t = rc.getAuthorizationToken("me@example.com", enterprise.newOneTimeCode(), "Robolectric");
        service.setAuthenticationToken(t);
        service.setPin(hub.getPin());
        ShadowSettings.setCanDrawOverlays(true);
        // the connection arrives before onStart binds again, as on a device (Robolectric delivers one
        // per bind, and each connects with the PIN: two connections, the hub's user not the service's)
        org.robolectric.android.controller.ActivityController<PinEntryActivity> pinEntry =
                org.robolectric.Robolectric.buildActivity(PinEntryActivity.class, new Intent(app, PinEntryActivity.class)).create();
        settle(100);
        pinEntry.start().postCreate(null).resume().visible();
        // Waits up to 20 s for the session screen that the PIN entry opens once connected.
        session = follow(ActiveSessionActivity.class, 20000);
        // Tests start only after the hub state holds codecs and at least one display.
        waitFor(() -> service.getHubState().hasAnyCodecs() && !service.getHubState().getDisplays().isEmpty(), 10000);
    }

    // Checks the condition first, then settles 50 ms per round and fails with "timed out" once
    // millis have passed; a condition already true returns without settling.
    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(50);
        }
    }

    // Counts the hub's messages beginning with prefix, reading the list while holding its lock.
    int received(String prefix) {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(s -> s.startsWith(prefix)).count();
        }
    }

    // The latest matching message, or "" when there is none, so contains() checks on it fail
    // instead of throwing.
    String last(String prefix) {
        synchronized (hub.received) {
            return hub.received.stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).orElse("");
        }
    }

    /** Chooses the displays in the share list and presses the given button, then grants capture. */
    void choose(int button, int... displays) throws InterruptedException {
        ListView list = session.findViewById(R.id.display_list);
        for (int d : displays) list.performItemClick(list.getAdapter().getView(d, null, list), d, d);
        // Taken before the click, so the wait below needs a new start request rather than one left
        // from an earlier share in the same test.
        int starts = received("SS:3 ");
        session.findViewById(button).performClick();
        settle(300);
        // The start button asks the system for capture consent; it is answered after the click has
        // settled.
        grantCapture();
        // Done only when the hub has a new start request and the service holds a share session id.
        waitFor(() -> received("SS:3 ") > starts && service.getCurrentScreenShareState().getSessionId() != null, 10000);
    }

    /** The system's screen-capture consent, answered with "Start now". */
    void grantCapture() throws InterruptedException {
        Intent consent = null;
        for (long end = System.currentTimeMillis() + 5000; consent == null && System.currentTimeMillis() < end; settle(50)) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(session).getNextStartedActivityForResult();
            consent = r == null ? null : r.intent;
        }
        // Answers RESULT_OK with the consent data ScreenDevice gives, as if the user had accepted.
        shadowOf(session).receiveResult(consent, Activity.RESULT_OK, ScreenDevice.consent());
    }

    void present(int... displays) throws InterruptedException {
        session.findViewById(R.id.menu_present).performClick();
        choose(R.id.start_sharing_button, displays);
    }

    /** Shows a picture on the device; returns the tiles of the data block the hub gets for it, or 0. */
    int show(int color, int cornerColor) throws InterruptedException {
        Bitmap b = Bitmap.createBitmap(ScreenDevice.reader.getWidth(), ScreenDevice.reader.getHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Only pixel (1,1) can differ from the base colour, so show(RED, BLUE) right after
        // show(RED, RED) changes just the tile holding that corner, and the tests expect one tile
        // for it.
        b.setPixel(1, 1, cornerColor);
        int before = hub.tiles.size();
        ScreenDevice.show(b);
        // Polls up to 2 s for a new tile block; none means nothing was sent.
        for (long end = System.currentTimeMillis() + 2000; hub.tiles.size() == before && System.currentTimeMillis() < end; ) settle(50);
        return hub.tiles.size() > before ? hub.tiles.get(hub.tiles.size() - 1) : 0;
    }

    static boolean near(int rgb, int color) {
        // Compares blue, green and red (shifts 0, 8, 16) and ignores alpha; each may differ by up
        // to 40, e.g. 0xF00A05 is near 0xFF0000, being 15, 10 and 5 apart.
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((rgb >> shift & 255) - (color >> shift & 255)) > 40) return false;
        return true;
    }

    /** Waits until the app has released the capture and told the hub. */
    void waitStopped() throws InterruptedException {
        // All four must hold: projection released on the device, no presenting capture, no share
        // session id and the service not presenting.
        waitFor(() -> ScreenDevice.projectionStopped && (service.getScreenCapture() == null || !service.getScreenCapture().isPresenting())
                && service.getCurrentScreenShareState().getSessionId() == null && !service.isPresenting(), 5000);
    }

    @Test
    public void sharesToTheChosenDisplayAsTiles() throws Exception {
        present(1);
        assertTrue(last("SS:3 "), last("SS:3 ").contains(DISPLAY_2) && !last("SS:3 ").contains(DISPLAY_1));
        // The first frame arrives as one block of one tile, and the hub's rendered frame shows it.
        assertEquals("whole first frame", 1, show(Color.RED, Color.RED));
        assertTrue("the hub shows the frame", near(hub.lastFrame().getRGB(100, 100), Color.RED));
        for (int i = 1; i < 10; i++) assertEquals("the changed tile", 1, show(Color.RED, Color.BLUE));
        // The eleventh block, after ten one-tile blocks, must carry all 20 tiles.
        assertEquals("a full set every tenth frame", 20, show(Color.RED, Color.BLUE));
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 20), hub.tiles);
        assertEquals("Stop presenting", ((TextView) session.findViewById(R.id.menu_present_text)).getText().toString());
    }

    @Test
    public void modifiesTheDisplaysSharedTo() throws Exception {
        present(0);
        show(Color.GREEN, Color.GREEN);
        // Modifying reopens the share list; display 0 stays chosen and 1 is added.
        session.findViewById(R.id.menu_modify_presentation).performClick();
        choose(R.id.start_sharing_button, 1);
        assertTrue(last("SS:3 "), last("SS:3 ").contains(DISPLAY_1) && last("SS:3 ").contains(DISPLAY_2));
        assertTrue("the first share was stopped", received("SS:8 ") > 0);
        // The new share sends all 20 tiles although the picture has not changed.
        assertEquals("a full set of tiles starts the new share", 20, show(Color.GREEN, Color.GREEN));
        assertTrue(near(hub.lastFrame().getRGB(100, 100), Color.GREEN));
    }

    @Test
    public void takesOverAnOccupiedDisplay() throws Exception {
        // Another user's picture occupies the display first, so the take-over button is used.
        hub.presentPicture("Alice");
        waitFor(() -> service.getHubState().getPresentations().size() == 1, 5000);
        session.findViewById(R.id.menu_present).performClick();
        choose(R.id.take_over_button, 0);
        assertTrue("start request carries the hub's token", last("SS:3 ").contains("TakeOverToken"));
        waitFor(() -> received("SS:24 ") == 1 && service.getHubState().getPresentations().size() == 1, 5000);
        assertEquals(service.currentClientUUID(), service.getHubState().getPresentations().get(0).UserInfo.Id);
    }

    @Test
    public void stopsByTheUserAndByTheHub() throws Exception {
        present(0);
        show(Color.RED, Color.RED);
        // Pressing the present item again while sharing stops the share.
        session.findViewById(R.id.menu_present).performClick();
        waitStopped();
        assertEquals("Present", ((TextView) session.findViewById(R.id.menu_present_text)).getText().toString());
        // Once stopped, no block reaches the hub within show's 2 s.
        assertEquals("nothing is sent once stopped", 0, show(Color.BLUE, Color.BLUE));

        present(0);
        assertEquals("a full set of tiles starts the new share", 20, show(Color.RED, Color.RED));
        // The hub ends the share itself; the app must release capture as for a user stop.
        hub.imposeStop();
        waitStopped();
        assertEquals(0, show(Color.BLUE, Color.BLUE));
    }

    @Test
    public void hubImposedStops() throws Exception {
        present(0);
        hub.takeOverPicture("Alice");
        waitStopped();
        waitFor(() -> "Another participant took over the display.".equals(lastToast()), 5000);

        present(1);
        // Locking and then unlocking the hub also ends a running share.
        hub.lock(true);
        hub.lock(false);
        waitStopped();
    }

    @Test
    public void demotionToViewerStopsSharing() throws Exception {
        present(0);
        hub.setRole("Android Device", 1);
        waitStopped();
    }

    @Test
    public void hubStrokesShowOnSharedFramesAndLocalAnnotationSendsStrokes() throws Exception {
        present(0);
        show(Color.WHITE, Color.WHITE);
        hub.sendAnnotationStroke(0xFF0000FFL, 12, 0.1, 0.5, 0.9, 0.5);
        // The stroke may land on a later frame, so up to five more frames are shown until the
        // pixel at (160, 235) turns blue.
        for (int i = 0; i < 5 && !near(hub.lastFrame().getRGB(160, 235), Color.BLUE); i++) show(Color.WHITE, Color.WHITE);
        assertTrue("the stroke shows on the frame", near(hub.lastFrame().getRGB(160, 235), Color.BLUE));
        // The pixel at (10, 10) stays white, so the stroke is drawn over the frame rather than
        // replacing it.
        assertTrue("the frame around the stroke stays", near(hub.lastFrame().getRGB(10, 10), Color.WHITE));

        // the notification's "annotate" action opens the shared frame for drawing; a stroke goes to the hub
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification.Action annotate = null;
        // Takes the first action of the last notification that has actions.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) if (n.actions != null) annotate = n.actions[0];
        // Delivers the action's saved intent to LaunchActivity, as tapping the action would.
        open(LaunchActivity.class, shadowOf(annotate.actionIntent).getSavedIntent());
        settle(600);
        android.view.View pen = session.findViewById(R.id.open_annotation_menu);
        assertTrue("the pen menu shows", pen.isShown());
        pen.performClick();
        android.widget.GridView colors = session.findViewById(R.id.available_colors);
        assertTrue("the colours show", colors.isShown());
        colors.performItemClick(colors.getAdapter().getView(5, null, colors), 5, 5);
        settle(100);
        // A fixed 320x470 layout gives the canvas a known size: over a 320 px width, touch x
        // values 20, 60 and 100 give 0.06, 0.19 and 0.31, matching the 0.0, 0.1 and 0.3 prefixes
        // the pattern below expects.
        session.getWindow().getDecorView().measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(470, android.view.View.MeasureSpec.EXACTLY));
        session.getWindow().getDecorView().layout(0, 0, 320, 470);
        android.view.View canvas = session.findViewById(R.id.annotation);
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 15, android.view.MotionEvent.ACTION_MOVE, 100, 80, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 100, 80, 0));
        waitFor(() -> received("SS:22 ") > 0, 5000);
        // Another 300 ms pass so that a duplicate send would be counted before asserting exactly
        // one.
        settle(300);
        assertEquals("one stroke, sent once", 1, received("SS:22 "));
        assertTrue("each touch point once, in order", last("SS:22 ").matches(".*\"ArgbColor\":4278190334,\"Points\":\\[\"0\\.0\\d*,0\\.\\d+\",\"0\\.1\\d*,0\\.\\d+\",\"0\\.3\\d*,0\\.\\d+\"].*"));
    }

    @Test
    public void unchangedFramesAreNotSentAndUnacknowledgedBlocksHoldFramesBack() throws Exception {
        present(0);
        assertEquals(1, show(Color.RED, Color.RED));
        // An identical frame changes no tile, so no block is sent.
        assertEquals("no changed tile, nothing sent", 0, show(Color.RED, Color.RED));
        hub.acknowledgeFrames = false;
        assertEquals(1, show(Color.RED, Color.BLUE));
        assertEquals(1, show(Color.RED, Color.GREEN));
        // With three blocks awaiting acknowledgement, the next changed frame is held back.
        assertEquals("three blocks unacknowledged", 0, show(Color.RED, Color.BLUE));
        hub.releaseAcks();
        // After the acknowledgements are released, the frame limit clears and changed frames are
        // sent again.
        waitFor(() -> !service.getCurrentScreenShareState().frameLimitExceeded(), 5000);
        assertEquals(1, show(Color.RED, Color.GREEN));
    }
}

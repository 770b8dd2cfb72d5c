package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Sharing the own screen (jobs 19-23) against the hub stand-in, the device's capture given by ScreenDevice. */
@Config(shadows = ScreenDevice.class)
public class ShareScreenTest extends AppTestBase {
    static final String DISPLAY_1 = "0c9b8e3a-1f52-4d7e-a6b1-3e5f7a9c2d41", DISPLAY_2 = "7d2e4f6a-8b1c-4a3d-9e5f-6a7b8c9d0e12";
    ActiveSessionActivity session;

    /** Pairs with the enterprise stand-in and connects by the hub's PIN, as PinEntryActivity does. */
    @Before
    public void connect() throws Exception {
        hub.received.clear();
        hub.tiles.clear();
        open(LaunchActivity.class, null);
        waitFor(() -> service.getRangerClient() != null, 10000);
        RangerV4Client rc = service.getRangerClient();
        Ranger r = new Ranger(enterprise.getUrl(), enterprise.getOrgId(), 4);
        rc.addRanger(r);
        rc.useRanger(r);
        AuthToken t = rc.getAuthorizationToken("me@example.com", enterprise.newOneTimeCode(), "Robolectric");
        service.setAuthenticationToken(t);
        service.setPin(hub.getPin());
        ShadowSettings.setCanDrawOverlays(true);
        open(PinEntryActivity.class, null);
        session = follow(ActiveSessionActivity.class, 20000);
        waitFor(() -> received("SS:1 ") > 0 && !service.getHubState().getDisplays().isEmpty(), 10000);
    }

    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(50);
        }
    }

    int received(String prefix) {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(s -> s.startsWith(prefix)).count();
        }
    }

    String last(String prefix) {
        synchronized (hub.received) {
            return hub.received.stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).orElse("");
        }
    }

    /** Chooses the displays in the share list and presses the given button, then grants capture. */
    void choose(int button, int... displays) throws InterruptedException {
        ListView list = session.findViewById(R.id.display_list);
        for (int d : displays) list.performItemClick(list.getAdapter().getView(d, null, list), d, d);
        int starts = received("SS:3 ");
        session.findViewById(button).performClick();
        settle(300);
        grantCapture();
        waitFor(() -> received("SS:3 ") > starts && service.getCurrentScreenShareState().getSessionId() != null, 10000);
    }

    /** The system's screen-capture consent, answered with "Start now". */
    void grantCapture() throws InterruptedException {
        Intent consent = null;
        for (long end = System.currentTimeMillis() + 5000; consent == null && System.currentTimeMillis() < end; settle(50)) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(session).getNextStartedActivityForResult();
            consent = r == null ? null : r.intent;
        }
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
        b.setPixel(1, 1, cornerColor);
        int before = hub.tiles.size();
        ScreenDevice.show(b);
        for (long end = System.currentTimeMillis() + 2000; hub.tiles.size() == before && System.currentTimeMillis() < end; ) settle(50);
        return hub.tiles.size() > before ? hub.tiles.get(hub.tiles.size() - 1) : 0;
    }

    static boolean near(int rgb, int color) {
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((rgb >> shift & 255) - (color >> shift & 255)) > 40) return false;
        return true;
    }

    boolean sharing() {
        return service.getScreenCapture() != null && service.getScreenCapture().isPresenting();
    }

    @Test
    public void sharesToTheChosenDisplayAsTiles() throws Exception {
        present(1);
        assertTrue(last("SS:3 "), last("SS:3 ").contains(DISPLAY_2) && !last("SS:3 ").contains(DISPLAY_1));
        assertEquals("whole first frame", 1, show(Color.RED, Color.RED));
        assertTrue("the hub shows the frame", near(hub.lastFrame().getRGB(100, 100), Color.RED));
        for (int i = 1; i < 10; i++) assertEquals("the changed tile", 1, show(Color.RED, Color.BLUE));
        assertEquals("a full set every tenth frame", 20, show(Color.RED, Color.BLUE));
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 20), hub.tiles);
        assertEquals("Stop presenting", ((TextView) session.findViewById(R.id.menu_present_text)).getText().toString());
    }
}

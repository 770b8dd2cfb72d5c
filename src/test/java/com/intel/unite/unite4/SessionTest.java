/*
 * Runs each job of the session screen against the test hub from SessionTestBase. The jobs are
 * listing participants, viewing, zooming and annotating presentations, locking, moderation, hub
 * apps, previews and the ways a session ends. Tests set hub and enterprise options first, then
 * call join, then drive views by clicks, key events and synthetic touches, and poll with waitFor
 * because hub replies arrive on other threads. Helpers lay out RecyclerViews at fixed sizes so
 * their rows exist. They count the hub's received messages by prefix, holding the hub.received
 * lock while they read. Tests that change the enterprise configuration put back its prior values
 * in finally.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.intel.unite.Libs.AppMonitorService;
import com.intel.unite.R;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommandSender;
import com.intel.unite.unite4.Commands.CommandPriority;
import com.intel.unite.unite4.Fragments.PreviewScreenFragment;
import com.intel.unite.unite4.Libs.Models.RatioPoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the session screen, each run against the stand-in hub. */
public class SessionTest extends SessionTestBase {

    @Test
    public void mediumCommandGetsThroughSteadyHighTraffic() throws Exception {
        CFCCommandSender sender = new CFCCommandSender();
        // Eight HIGH commands are queued ahead of a single MEDIUM one.
        for (int i = 0; i < 8; i++) {
            CFCCommand high = new CFCCommand();
            high.setPriority(CommandPriority.HIGH);
            assertTrue(sender.addMessageToQueue(high));
        }
        CFCCommand medium = new CFCCommand();
        medium.setPriority(CommandPriority.MEDIUM);
        assertTrue(sender.addMessageToQueue(medium));
        List<Integer> sent = new ArrayList<>();
        // Sends five commands and records each one's first byte, where HIGH is 2 and MEDIUM is 1.
        for (int i = 0; i < 5; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(sender.sendNextQueuedMessage(out));
            sent.add((int) out.toByteArray()[0]); // each command's header starts with its priority
        }
        // Four HIGH commands are still queued when the MEDIUM one goes out fifth, so a run of HIGH
        // sends may not starve a waiting MEDIUM.
        assertEquals("four HIGH, then the waiting MEDIUM", Arrays.asList(2, 2, 2, 2, 1), sent);
    }

    @Test
    public void participantsGridFiltersAndCounts() throws Exception {
        join("Carol");
        hub.presentPicture("Alice");
        hub.presentPicture("Bob");
        // The hub state holds four users while the panel and the count badge show three, so one
        // listed user is left out of the display.
        waitFor(() -> service.getHubState().getUsers().size() == 4, 5000);
        session.findViewById(R.id.menu_participants).performClick();
        settle(100);
        View grid = session.participantsFragment.getView();
        String shown = texts(grid);
        assertTrue(shown, shown.contains("Participants (3)") && shown.contains("Alice") && shown.contains("Bob") && shown.contains("Carol"));
        assertEquals("3", ((TextView) session.findViewById(R.id.participant_count)).getText().toString());
        ((EditText) grid.findViewById(R.id.participant_search)).setText("ALI");
        settle(100);
        shown = texts(grid);
        assertTrue(shown, shown.contains("Participants (1)") && shown.contains("Alice"));
        assertFalse(shown, shown.contains("Bob"));
        // participants joining back to back while the screen counts them
        Thread joins = new Thread(() -> { for (int i = 0; i < 300; i++) hub.addParticipant("Guest " + i); });
        joins.start();
        while (joins.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> "303".equals(((TextView) session.findViewById(R.id.participant_count)).getText().toString()), 5000);
    }

    @Test
    public void viewingAPresentationShowsItsFramesUntilClosed() throws Exception {
        hub.presentPicture("Alice"); // listed by the get-all answer
        join("Carol");
        String bob = hub.presentPicture("Bob"); // announced as started
        RecyclerView tray = session.findViewById(R.id.display_screens);
        // The tray must hold both presentations: one from the initial listing and one from the
        // start announcement.
        waitFor(() -> tray.getAdapter().getItemCount() == 2, 5000);
        assertEquals(View.VISIBLE, session.findViewById(R.id.display_view_container).getVisibility());
        tapTray(tray, 0);
        ImageView frame = session.viewerFragment.getView().findViewById(R.id.preview_image_view);
        waitFor(() -> frame.getDrawable() instanceof BitmapDrawable, 5000);
        Bitmap shown = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        assertEquals(1920, shown.getWidth()); // the hub's 1280 x 720 picture, scaled to 1080 lines
        assertEquals("Alice", service.getCurrentViewing().UserInfo.Name);
        assertEquals(View.VISIBLE, session.findViewById(R.id.preview_stage_area_container).getVisibility());

        session.findViewById(R.id.close_button).performClick();
        settle(100);
        assertEquals(View.GONE, session.findViewById(R.id.preview_stage_area_container).getVisibility());
        // After close, the frame requests (messages starting "RV:6 ") must stop. The count taken
        // now must not change 1.5 s later.
        int requests = frameRequests();
        Thread.sleep(1500);
        assertEquals(requests, frameRequests());

        // Stopping a presentation must remove its tray entry.
        hub.stopPicture(bob);
        waitFor(() -> tray.getAdapter().getItemCount() == 1, 5000);
    }

    /** Shift+1 views the first tray entry; a digit past the tray's end views nothing. */
    @Test
    public void shiftDigitViewsTheTrayEntryAtThatPosition() throws Exception {
        hub.presentPicture("Alice");
        join("Carol");
        RecyclerView tray = session.findViewById(R.id.display_screens);
        waitFor(() -> tray.getAdapter().getItemCount() == 1, 5000);
        // Shift+3 with a single tray entry must leave nothing being viewed. The event is a key-up
        // with META_SHIFT_ON.
        session.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3, 0, KeyEvent.META_SHIFT_ON));
        settle(50);
        assertNull(service.getCurrentViewing());
        session.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0, KeyEvent.META_SHIFT_ON));
        waitFor(() -> service.getCurrentViewing() != null, 5000);
        assertEquals("Alice", service.getCurrentViewing().UserInfo.Name);
    }

    /**
     * Counts frame requests under the hub.received lock, since hub threads append to that list.
     */
    private int frameRequests() {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(r -> r.startsWith("RV:6 ")).count();
        }
    }

    /**
     * A RecyclerView creates view holders only after measure and layout. Without this step,
     * findViewHolderForAdapterPosition would return null and the click would fail.
     */
    private void tapTray(RecyclerView tray, int position) throws Exception {
        // the tray's tiles, laid out as on a screen
        tray.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tray.layout(0, 0, 1000, 200);
        tray.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle(50);
    }

    @Test
    public void fullscreenViewerZoomsByPinch() throws Exception {
        hub.presentPicture("Alice");
        join("Carol");
        // view(0) also waits for the first frame, so the fullscreen view has an image to scale.
        ImageView full = view(0);
        session.findViewById(R.id.turn_on_fullscreen).performClick();
        advance(50);
        assertEquals(View.GONE, session.findViewById(R.id.display_view_container).getVisibility());
        assertEquals(View.VISIBLE, full.getVisibility());
        assertTrue(full.getDrawable() instanceof BitmapDrawable);
        // The fit scale is read before the pinch. Pinching from a 100 px gap out to 400 px must
        // raise it by more than half.
        float fit = scale(full);
        pinch(full, 100, 400);
        assertTrue(scale(full) + " after pinching out from " + fit, scale(full) > fit * 1.5f);
        // Fullscreen off must bring back the tray container and hide the fullscreen image.
        session.viewerFragment.getView().findViewById(R.id.turn_off_fullscreen).performClick();
        advance(50);
        assertEquals(View.VISIBLE, session.findViewById(R.id.display_view_container).getVisibility());
        assertEquals(View.GONE, full.getVisibility());
    }

    /** Taps the tray entry and waits for its first frame; returns the fullscreen image view. */
    private ImageView view(int position) throws Exception {
        RecyclerView tray = session.findViewById(R.id.display_screens);
        waitFor(() -> tray.getAdapter().getItemCount() > position, 5000);
        tapTray(tray, position);
        ImageView frame = session.viewerFragment.getView().findViewById(R.id.preview_image_view);
        waitFor(() -> frame.getDrawable() instanceof BitmapDrawable, 5000);
        advance(50);
        return session.viewerFragment.getView().findViewById(R.id.full_screen_image_view);
    }

    /**
     * Returns the horizontal scale entry of the view's 3x3 image matrix.
     */
    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers moving apart horizontally, from gap to spread pixels. */
    private static void pinch(View v, int gap, int spread) {
        long t = SystemClock.uptimeMillis();
        // Each event places its fingers at cx - d/2 and cx + d/2, so the pinch stays centred on
        // (200, 150).
        float cy = 150, cx = 200;
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx, cy, 1, 0));
        // The second finger goes down as pointer index 1, which is shifted into the action's
        // pointer-index bits.
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - gap / 2f, cy, 2, gap));
        for (int step = 1; step <= 10; step++) {
            // The gap grows linearly over ten moves 20 ms apart. With gap 100 and spread 400, step
            // 5 gives 100 + 300 * 5 / 10 = 250.
            float d = gap + (spread - gap) * step / 10f;
            v.dispatchTouchEvent(touch(t + step * 20, MotionEvent.ACTION_MOVE, cx - d / 2, cy, 2, d));
        }
        // Pointer 1 lifts at full spread, then the first finger lifts alone at 240 ms.
        v.dispatchTouchEvent(touch(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - spread / 2f, cy, 2, spread));
        v.dispatchTouchEvent(touch(t + 240, MotionEvent.ACTION_UP, cx - spread / 2f, cy, 1, 0));
    }

    /**
     * Builds an event whose pointers have ids 0 to n-1 and lie distance pixels apart along x, all
     * at height y and with pressure 1.
     */
    private static MotionEvent touch(long t, int action, float x, float y, int pointers, float distance) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * distance;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void strokeDrawnOnTheViewedPresentationReachesTheHubOnce() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is put back in finally so later tests keep their number formatting.
        Locale.setDefault(Locale.GERMANY); // a comma-decimal locale
        try {
            hub.presentPicture("Alice");
            join("Carol");
            view(0);
            View viewer = session.viewerFragment.getView();
            viewer.findViewById(R.id.open_annotation_menu).performClick();
            GridView colours = viewer.findViewById(R.id.available_colors);
            colours.performItemClick(null, 5, 5); // blue
            advance(50);
            View canvas = viewer.findViewById(R.id.annotation);
            assertEquals(View.VISIBLE, canvas.getVisibility());
            long t = SystemClock.uptimeMillis();
            // The stroke goes from (40, 40) through four moves to (120, 80). The up event repeats
            // the last position, so five distinct points are expected.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
            for (int i = 1; i <= 4; i++) {
                canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 20, 40 + i * 10, 0));
            }
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 120, 80, 0));
            waitFor(() -> !hub.annotations.isEmpty(), 5000);
            // The extra wait gives a duplicate send time to arrive before the count is checked.
            Thread.sleep(500);
            assertEquals(1, hub.annotations.size());
            JSONObject stroke = hub.annotations.get(0).getJSONObject("Stroke");
            // The colour picked at grid position 5 must reach the hub as this ArgbColor value.
            assertEquals(0xFF0000FEL, stroke.getLong("ArgbColor"));
            JSONArray points = stroke.getJSONArray("Points");
            assertEquals("each touch point once", 5, points.length());
            float lastX = 0;
            for (int i = 0; i < points.length(); i++) {
                RatioPoint p = RatioPoint.parse(points.getString(i));
                // Each point must be a ratio strictly inside (0, 1) with x rising. This shows the
                // points are scaled to the view and parse back under a comma-decimal locale.
                assertTrue(points.getString(i), p.x > lastX && p.x < 1 && p.y > 0 && p.y < 1);
                lastX = p.x;
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void lockAndUnlockFromTheMenuAndTheParticipantsSwitch() throws Exception {
        join("Carol");
        TextView label = session.findViewById(R.id.menu_hub_lock_text);
        assertEquals("Session unlocked", label.getText().toString());
        session.findViewById(R.id.menu_hub_lock).performClick();
        waitFor(() -> "Session locked".equals(label.getText().toString()), 5000);
        assertTrue(hub.locked);
        // Locking from the menu must update the label, the hub state and the toast.
        assertEquals("The session was locked.", lastToast());

        session.findViewById(R.id.menu_participants).performClick();
        settle(100);
        Switch lock = session.participantsFragment.getView().findViewById(R.id.lockSessionSwitch);
        // The participants switch must already reflect the lock made from the menu.
        assertTrue(lock.isChecked());
        lock.performClick();
        waitFor(() -> "Session unlocked".equals(label.getText().toString()), 5000);
        assertFalse(hub.locked);
        assertTrue(notices().contains("The session was unlocked."));
        settle(300);
        // Each of the two lock commands must reach the hub exactly once. The session must stay
        // connected and open after both toggles.
        assertEquals(1, received("CORE:5 "));
        assertEquals(1, received("CORE:6 "));
        assertTrue(service.isConnected());
        assertFalse(session.isFinishing());
    }

    /**
     * Counts hub messages that start with the prefix, under the same lock the hub appends with.
     */
    private int received(String prefix) {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }


    @Test
    public void requestingModerationInStrictModeAsksForTheModeratorEmail() throws Exception {
        // With moderated mode 2 and LEGACY pairing, requesting moderation opens a dialog that asks
        // for an email.
        hub.moderatedMode = 2;
        enterprise.configuration.put("pairingMode", "LEGACY");
        try {
            join("Carol");
            View panel = participants();
            assertTrue(texts(panel).contains("Viewer"));
            panel.findViewById(R.id.request_to_moderate_button).performClick();
            settle(100);
            answer("carol@example.com");
            waitFor(() -> texts(panel).contains("Moderator"), 5000);
            // The request must carry a null token and the typed email.
            assertEquals(1, received("CORE:26 {\"ModerationToken\":null,\"Email\":\"carol@example.com\""));
        } finally {
            // Restores the default pairing mode so later tests are not affected.
            enterprise.configuration.put("pairingMode", "ENHANCED");
        }
    }

    @Test
    public void directorySignInGetsTheModeratorEmailFromTheEnterpriseServer() throws Exception {
        hub.moderatedMode = 2;
        enterprise.configuration.put("pairingMode", "LEGACY");
        enterprise.configuration.put("useAdModeration", "true");
        enterprise.configuration.put("adConfigured", "true");
        // Registers a directory user whose sign-in name and password lead the enterprise server to
        // return the email used in the request.
        enterprise.addAdUser("dave", "secret", "dave@corp.example");
        try {
            join("Dave");
            View panel = participants();
            panel.findViewById(R.id.request_to_moderate_button).performClick();
            settle(100);
            answer("dave", "secret");
            waitFor(() -> texts(panel).contains("Moderator"), 5000);
            assertEquals(1, received("CORE:26 {\"ModerationToken\":null,\"Email\":\"dave@corp.example\""));
        } finally {
            enterprise.configuration.put("pairingMode", "ENHANCED");
            // Restores all three changed settings to their defaults.
            enterprise.configuration.put("useAdModeration", "false");
            enterprise.configuration.put("adConfigured", "false");
        }
    }

    /** Opens the participants panel from the menu. */
    private View participants() throws Exception {
        session.findViewById(R.id.menu_participants).performClick();
        settle(100);
        return session.participantsFragment.getView();
    }

    /** Types the texts into the showing dialog's fields, in order, and presses OK. */
    private void answer(String... inputs) throws Exception {
        // Uses the dialog most recently shown, which must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        // Fields are filled in layout order, so the first input goes to the first EditText found.
        for (int i = 0; i < inputs.length; i++) fields.get(i).setText(inputs[i]);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /**
     * Walks the view tree depth-first, adding each view of the type before its children.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    @Test
    public void moderatorSetsRolesDropsAUserAndEndsTheSession() throws Exception {
        hub.moderatedMode = 1; // the first to ask becomes moderator
        hub.presentPicture("Alice");
        hub.presentPicture("Bob");
        join("Carol");
        View panel = participants();
        panel.findViewById(R.id.request_to_moderate_button).performClick();
        // The first to ask becomes moderator in mode 1, so polling ends once the service reports
        // moderator rights.
        waitFor(service::currentlyAModerator, 5000);
        RecyclerView grid = panel.findViewById(R.id.participants_grid);
        waitFor(() -> row(grid, "Carol").contains("Moderator"), 5000);

        option(grid, "Alice", R.id.presenter_user_button);
        waitFor(() -> row(grid, "Alice").contains("Presenter"), 5000);
        option(grid, "Bob", R.id.disconnect_user_button);
        waitFor(() -> !texts(grid).contains("Bob"), 5000);
        // After the drop, the hub must list only the two remaining users.
        assertEquals(Arrays.asList("Alice", "Carol"), sorted(hub.getUserNames()));

        panel.findViewById(R.id.end_session_button).performClick();
        // Ending the session finishes the screen, and the hub then lists no users.
        waitFor(() -> session.isFinishing() && notices().contains("Unable to connect to the server."), 5000);
        assertTrue(hub.getUserNames().isEmpty());
    }

    /**
     * Drops nulls from the given list and sorts it in place, then returns that same list.
     */
    private static List<String> sorted(List<String> names) {
        names.removeIf(Objects::isNull);
        Collections.sort(names);
        return names;
    }

    /** The texts of the grid row that names the user, laid out as on a screen. */
    private static String row(RecyclerView grid, String name) {
        View row = rowView(grid, name);
        return row == null ? "" : texts(row);
    }

    private static View rowView(RecyclerView grid, String name) {
        // Lays the grid out at 700 x 2000 so its rows exist as children. Only laid-out children
        // are searched.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 700, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView shown = grid.getChildAt(i).findViewById(R.id.user_name);
            if (name.equals(shown.getText().toString())) return grid.getChildAt(i);
        }
        // Returns null when no laid-out row shows that name, which row() turns into an empty
        // string.
        return null;
    }

    /** Opens the user's moderator options and presses one. */
    private void option(RecyclerView grid, String name, int button) throws Exception {
        // The row is looked up again after opening the options before the chosen button is
        // pressed.
        rowView(grid, name).findViewById(R.id.handset_moderator_options_button).performClick();
        rowView(grid, name).findViewById(button).performClick();
        settle(100);
    }

    @Test
    public void moderatorTokenLinkPromotesDuringTheSession() throws Exception {
        hub.moderatedMode = 2;
        join("Carol");
        setStatic(AppMonitorService.class, "_didStart", true);
        String token = UUID.randomUUID().toString();
        // Opens the moderation-token link through LaunchActivity with the org id of the enterprise
        // server. The service must then send that token in its moderation request.
        open(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "intelunite://localhost/setmoderationtoken?token=" + token + "&orgid=" + enterprise.getOrgId())));
        waitFor(service::currentlyAModerator, 5000);
        assertTrue(received("CORE:26 {\"ModerationToken\":\"" + token + "\"") > 0);
    }

    @Test
    public void disconnectFromTheMenuLeavesForTheStart() throws Exception {
        join("Carol");
        session.findViewById(R.id.menu_disconnect).performClick();
        settle(100);
        assertTrue(session.isFinishing());
        assertFalse(service.isConnected());
        assertTrue(started(SplashScreenActivity.class));
    }

    @Test
    public void droppedByAModeratorElsewhere() throws Exception {
        join("Carol");
        hub.drop("Carol");
        waitFor(() -> session.isFinishing() && notices().contains("A moderator removed you from the session."), 5000);
        assertFalse(service.isConnected());
    }

    @Test
    public void lostHeartbeatsDisconnect() throws Exception {
        join("Carol");
        // The hub stops answering keep-alives. 61 s of advanced time lets about 61 go unanswered,
        // which must end the session.
        hub.echo = false;
        advance(61000); // a keep-alive a second, none answered
        waitFor(() -> session.isFinishing() && notices().contains("The room stopped responding. You were disconnected."), 5000);
        assertFalse(service.isConnected());
    }

    @Test
    public void connectionHealthIconFollowsTheKeepAliveRoundTrip() throws Exception {
        join("Carol");
        View icon = session.findViewById(R.id.connection_strength);
        advance(1000); // the first keep-alive
        // The first round trip must set the icon's description to good health.
        waitFor(() -> "Connection health: good".contentEquals(String.valueOf(icon.getContentDescription())), 5000);
    }

    /** Whether the app has started that screen (others it started are passed over). */
    private boolean started(Class<?> screen) {
        Intent i;
        // Drains the app's queue of started activities, so a later call sees only activities
        // started after this one.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    @Test
    public void hubAppOpensFromTheAppsMenuAndTalksToItsModule() throws Exception {
        join("Carol");
        session.findViewById(R.id.menu_apps).performClick();
        settle(100);
        GridView apps = session.appSelectorFragment.getView().findViewById(R.id.apps_grid);
        assertEquals(1, apps.getAdapter().getCount());
        assertTrue(texts(apps.getAdapter().getView(0, null, apps)).contains("Echo App"));
        apps.performItemClick(null, 0, 0);
        settle(100);
        WebView page = session.findViewById(R.id.app_container);
        assertEquals(View.VISIBLE, ((View) page.getParent()).getVisibility());
        ShadowWebView web = shadowOf(page);
        // The page is loaded as base64 data, so it is decoded before the bridge call is looked
        // for.
        String html = new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("jsInterface.sendMessage"));

        // what the page's button does: the bridge sends a module message, the module answers
        Object bridge = web.getJavascriptInterface("jsInterface");
        java.lang.reflect.Method send = bridge.getClass().getDeclaredMethod("sendMessage", String.class, String.class, String.class);
        send.setAccessible(true);
        send.invoke(bridge, "1", Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP), "HIGH");
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("onMessage"), 5000);
        // The module's answer must be handed back to the page's onMessage with the same base64
        // payload.
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("aGVsbG8="));
        assertEquals(1, received("5a1d0c3e-7b2f-4e61-9d84-2c6f0b7a9e15:1 hello")); // the stand-in's app module
    }

    /** A moderator steps down with a hub app open; the hub then blocks the app, and it closes. */
    @Test
    public void hubAppBlockedForAFormerModeratorCloses() throws Exception {
        hub.moderatedMode = 1;
        join("Carol");
        participants().findViewById(R.id.request_to_moderate_button).performClick();
        waitFor(service::currentlyAModerator, 5000);
        session.findViewById(R.id.menu_apps).performClick();
        settle(100);
        ((GridView) session.appSelectorFragment.getView().findViewById(R.id.apps_grid)).performItemClick(null, 0, 0);
        settle(100);
        assertEquals(View.VISIBLE, ((View) session.findViewById(R.id.app_container).getParent()).getVisibility());
        hub.setRole("Carol", 2); // presenter
        waitFor(() -> !service.currentlyAModerator(), 5000);
        // Once the user is no longer a moderator, blocking the app module must remove the app
        // container from the view tree.
        hub.blockAppModule(true);
        waitFor(() -> session.findViewById(R.id.app_container) == null, 5000);
    }

    /** Carol joins a moderated room with the participant, becomes its moderator, and gets the participant's preview button. */
    private View previewButtonAsModerator(String participant) throws Exception {
        hub.moderatedMode = 1;
        hub.addParticipant(participant);
        join("Carol");
        View panel = participants();
        panel.findViewById(R.id.request_to_moderate_button).performClick();
        waitFor(service::currentlyAModerator, 5000);
        RecyclerView grid = panel.findViewById(R.id.participants_grid);
        // The preview button appears on the row only once the user holds moderator rights.
        waitFor(() -> rowView(grid, participant).findViewById(R.id.preview_user_button).getVisibility() == View.VISIBLE, 5000);
        return rowView(grid, participant).findViewById(R.id.preview_user_button);
    }

    @Test
    public void moderatorPreviewsAParticipantsScreenAndSharesItInTheRoom() throws Exception {
        previewButtonAsModerator("Erin").performClick();
        settle(50);
        View preview = null;
        // Finds the preview screen among the fragments. If more than one is present, the last one
        // found is used.
        for (Fragment f : session.getFragmentManager().getFragments()) {
            if (f instanceof PreviewScreenFragment) preview = f.getView();
        }
        // The frame width of 640 shown in the preview must come from the previewed participant's
        // screen.
        ImageView screen = preview.findViewById(R.id.preview_image);
        waitFor(() -> screen.getVisibility() == View.VISIBLE, 5000);
        assertEquals(640, ((BitmapDrawable) screen.getDrawable()).getBitmap().getWidth());
        assertTrue(texts(preview).contains("Previewing Erin"));

        preview.findViewById(R.id.share_in_room).performClick();
        RecyclerView tray = session.findViewById(R.id.display_screens);
        waitFor(() -> tray.getAdapter().getItemCount() == 1, 5000);
        assertEquals("Erin", service.getHubState().getPresentations().get(0).UserInfo.Name);
        // Sharing must send exactly one CORE:83 message and add the participant's presentation to
        // the tray.
        assertEquals(1, received("CORE:83 "));
    }

    /** A preview frame that arrives after the participants panel was closed is dropped. */
    @Test
    public void previewFrameArrivingWithTheParticipantsPanelClosedIsDropped() throws Exception {
        View preview = previewButtonAsModerator("Erin");
        // Takes the count before the click, so the wait below sees exactly one new preview
        // request.
        int asked = received("CORE:81 ");
        preview.performClick();
        // Switching to the apps menu closes the participants panel while the preview request is
        // still out.
        session.findViewById(R.id.menu_apps).performClick();
        waitFor(() -> received("CORE:81 ") == asked + 1, 5000);
        // The pause gives the late frame time to arrive. The panel must stay closed and the screen
        // must not fail.
        settle(500);
        assertNull(session.participantsFragment);
    }
}

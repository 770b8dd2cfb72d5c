package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.unite.R;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The jobs of the session screen, each run against the stand-in hub. */
public class SessionTest extends SessionTestBase {

    @Test
    public void participantsGridFiltersAndCounts() throws Exception {
        join("Carol");
        hub.presentPicture("Alice");
        hub.presentPicture("Bob");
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
    }

    @Test
    public void viewingAPresentationShowsItsFramesUntilClosed() throws Exception {
        hub.presentPicture("Alice"); // listed by the get-all answer
        join("Carol");
        String bob = hub.presentPicture("Bob"); // announced as started
        RecyclerView tray = session.findViewById(R.id.display_screens);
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
        int requests = frameRequests();
        Thread.sleep(1500);
        assertEquals(requests, frameRequests());

        hub.stopPicture(bob);
        waitFor(() -> tray.getAdapter().getItemCount() == 1, 5000);
    }

    private int frameRequests() {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(r -> r.startsWith("RV:6 ")).count();
        }
    }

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
        ImageView full = view(0);
        session.findViewById(R.id.turn_on_fullscreen).performClick();
        advance(50);
        assertEquals(View.GONE, session.findViewById(R.id.display_view_container).getVisibility());
        assertEquals(View.VISIBLE, full.getVisibility());
        assertTrue(full.getDrawable() instanceof BitmapDrawable);
        float fit = scale(full);
        pinch(full, 100, 400);
        assertTrue(scale(full) + " after pinching out from " + fit, scale(full) > fit * 1.5f);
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

    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[android.graphics.Matrix.MSCALE_X];
    }

    /** Two fingers moving apart horizontally, from gap to spread pixels. */
    private static void pinch(View v, int gap, int spread) {
        long t = android.os.SystemClock.uptimeMillis();
        float cy = 150, cx = 200;
        v.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_DOWN, cx, cy, 1, 0));
        v.dispatchTouchEvent(touch(t, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - gap / 2f, cy, 2, gap));
        for (int step = 1; step <= 10; step++) {
            float d = gap + (spread - gap) * step / 10f;
            v.dispatchTouchEvent(touch(t + step * 20, android.view.MotionEvent.ACTION_MOVE, cx - d / 2, cy, 2, d));
        }
        v.dispatchTouchEvent(touch(t + 220, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - spread / 2f, cy, 2, spread));
        v.dispatchTouchEvent(touch(t + 240, android.view.MotionEvent.ACTION_UP, cx - spread / 2f, cy, 1, 0));
    }

    private static android.view.MotionEvent touch(long t, int action, float x, float y, int pointers, float distance) {
        android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[pointers];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new android.view.MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = x + i * distance;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        return android.view.MotionEvent.obtain(t, t, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void strokeDrawnOnTheViewedPresentationReachesTheHubOnce() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a comma-decimal locale
        try {
            hub.presentPicture("Alice");
            join("Carol");
            view(0);
            View viewer = session.viewerFragment.getView();
            viewer.findViewById(R.id.open_annotation_menu).performClick();
            android.widget.GridView colours = viewer.findViewById(R.id.available_colors);
            colours.performItemClick(null, 5, 5); // blue
            advance(50);
            View canvas = viewer.findViewById(R.id.annotation);
            assertEquals(View.VISIBLE, canvas.getVisibility());
            long t = android.os.SystemClock.uptimeMillis();
            canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 40, 40, 0));
            for (int i = 1; i <= 4; i++) {
                canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 40 + i * 20, 40 + i * 10, 0));
            }
            canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 120, 80, 0));
            waitFor(() -> !hub.annotations.isEmpty(), 5000);
            Thread.sleep(500);
            assertEquals(1, hub.annotations.size());
            org.json.JSONObject stroke = hub.annotations.get(0).getJSONObject("Stroke");
            assertEquals(0xFF0000FEL, stroke.getLong("ArgbColor"));
            org.json.JSONArray points = stroke.getJSONArray("Points");
            assertTrue(points.length() > 0);
            for (int i = 0; i < points.length(); i++) {
                com.intel.unite.unite4.Libs.Models.RatioPoint p = com.intel.unite.unite4.Libs.Models.RatioPoint.parse(points.getString(i));
                assertTrue(points.getString(i), p.x > 0 && p.x < 1 && p.y > 0 && p.y < 1);
            }
        } finally {
            java.util.Locale.setDefault(locale);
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
        assertEquals("The session was locked.", lastToast());

        session.findViewById(R.id.menu_participants).performClick();
        settle(100);
        android.widget.Switch lock = session.participantsFragment.getView().findViewById(R.id.lockSessionSwitch);
        assertTrue(lock.isChecked());
        lock.performClick();
        waitFor(() -> "Session unlocked".equals(label.getText().toString()), 5000);
        assertFalse(hub.locked);
        assertTrue(notices().contains("The session was unlocked."));
        settle(300);
        assertEquals(1, received("CORE:5 "));
        assertEquals(1, received("CORE:6 "));
        assertTrue(service.isConnected());
        assertFalse(session.isFinishing());
    }

    private int received(String prefix) {
        synchronized (hub.received) {
            return (int) hub.received.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }


    @Test
    public void requestingModerationInStrictModeAsksForTheModeratorEmail() throws Exception {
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
            assertEquals(1, received("CORE:26 {\"ModerationToken\":null,\"Email\":\"carol@example.com\""));
        } finally {
            enterprise.configuration.put("pairingMode", "ENHANCED");
        }
    }

    @Test
    public void directorySignInGetsTheModeratorEmailFromTheEnterpriseServer() throws Exception {
        hub.moderatedMode = 2;
        enterprise.configuration.put("pairingMode", "LEGACY");
        enterprise.configuration.put("useAdModeration", "true");
        enterprise.configuration.put("adConfigured", "true");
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
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < inputs.length; i++) fields.get(i).setText(inputs[i]);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), type, found);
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
        waitFor(service::currentlyAModerator, 5000);
        RecyclerView grid = panel.findViewById(R.id.participants_grid);
        waitFor(() -> row(grid, "Carol").contains("Moderator"), 5000);

        option(grid, "Alice", R.id.presenter_user_button);
        waitFor(() -> row(grid, "Alice").contains("Presenter"), 5000);
        option(grid, "Bob", R.id.disconnect_user_button);
        waitFor(() -> !texts(grid).contains("Bob"), 5000);
        assertEquals(java.util.Arrays.asList("Alice", "Carol"), sorted(hub.getUserNames()));

        panel.findViewById(R.id.end_session_button).performClick();
        waitFor(() -> session.isFinishing() && notices().contains("Unable to connect to the server."), 5000);
        assertTrue(hub.getUserNames().isEmpty());
    }

    private static java.util.List<String> sorted(java.util.List<String> names) {
        names.removeIf(java.util.Objects::isNull);
        java.util.Collections.sort(names);
        return names;
    }

    /** The texts of the grid row that names the user, laid out as on a screen. */
    private static String row(RecyclerView grid, String name) {
        View row = rowView(grid, name);
        return row == null ? "" : texts(row);
    }

    private static View rowView(RecyclerView grid, String name) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 700, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView shown = grid.getChildAt(i).findViewById(R.id.user_name);
            if (name.equals(shown.getText().toString())) return grid.getChildAt(i);
        }
        return null;
    }

    /** Opens the user's moderator options and presses one. */
    private void option(RecyclerView grid, String name, int button) throws Exception {
        rowView(grid, name).findViewById(R.id.handset_moderator_options_button).performClick();
        rowView(grid, name).findViewById(button).performClick();
        settle(100);
    }

    @Test
    public void moderatorTokenLinkPromotesDuringTheSession() throws Exception {
        hub.moderatedMode = 2;
        join("Carol");
        setStatic(com.intel.unite.Libs.AppMonitorService.class, "_didStart", true);
        String token = java.util.UUID.randomUUID().toString();
        open(LaunchActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(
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
        waitFor(() -> "Connection health: good".contentEquals(String.valueOf(icon.getContentDescription())), 5000);
    }

    /** Whether the app has started that screen (others it started are passed over). */
    private boolean started(Class<?> screen) {
        android.content.Intent i;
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
        android.widget.GridView apps = session.appSelectorFragment.getView().findViewById(R.id.apps_grid);
        assertEquals(1, apps.getAdapter().getCount());
        assertTrue(texts(apps.getAdapter().getView(0, null, apps)).contains("Echo App"));
        apps.performItemClick(null, 0, 0);
        settle(100);
        android.webkit.WebView page = session.findViewById(R.id.app_container);
        assertEquals(View.VISIBLE, ((View) page.getParent()).getVisibility());
        org.robolectric.shadows.ShadowWebView web = shadowOf(page);
        String html = new String(android.util.Base64.decode(web.getLastLoadData().data, android.util.Base64.DEFAULT));
        assertTrue(html, html.contains("jsInterface.sendMessage"));

        // what the page's button does: the bridge sends a module message, the module answers
        Object bridge = web.getJavascriptInterface("jsInterface");
        java.lang.reflect.Method send = bridge.getClass().getDeclaredMethod("sendMessage", String.class, String.class, String.class);
        send.setAccessible(true);
        send.invoke(bridge, "1", android.util.Base64.encodeToString("hello".getBytes(), android.util.Base64.NO_WRAP), "HIGH");
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("onMessage"), 5000);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("aGVsbG8="));
        assertEquals(1, received("5a1d0c3e-7b2f-4e61-9d84-2c6f0b7a9e15:1 hello")); // the stand-in's app module
    }

    @Test
    public void moderatorPreviewsAParticipantsScreenAndSharesItInTheRoom() throws Exception {
        hub.moderatedMode = 1;
        hub.addParticipant("Erin");
        join("Carol");
        View panel = participants();
        panel.findViewById(R.id.request_to_moderate_button).performClick();
        waitFor(service::currentlyAModerator, 5000);
        RecyclerView grid = panel.findViewById(R.id.participants_grid);
        waitFor(() -> rowView(grid, "Erin").findViewById(R.id.preview_user_button).getVisibility() == View.VISIBLE, 5000);
        rowView(grid, "Erin").findViewById(R.id.preview_user_button).performClick();
        settle(50);
        View preview = null;
        for (android.app.Fragment f : session.getFragmentManager().getFragments()) {
            if (f instanceof com.intel.unite.unite4.Fragments.PreviewScreenFragment) preview = f.getView();
        }
        ImageView screen = preview.findViewById(R.id.preview_image);
        waitFor(() -> screen.getVisibility() == View.VISIBLE, 5000);
        assertEquals(640, ((BitmapDrawable) screen.getDrawable()).getBitmap().getWidth());
        assertTrue(texts(preview).contains("Previewing Erin"));

        preview.findViewById(R.id.share_in_room).performClick();
        RecyclerView tray = session.findViewById(R.id.display_screens);
        waitFor(() -> tray.getAdapter().getItemCount() == 1, 5000);
        assertEquals("Erin", service.getHubState().getPresentations().get(0).UserInfo.Name);
        assertEquals(1, received("CORE:83 "));
    }
}

/*
 * Drives the app's version-4 screens end to end under Robolectric, each test walking the screens
 * in the order the app starts them and asserting what reaches the enterprise server, the hub, the
 * service and stored preferences. A test opens LaunchActivity with an intelunite link or with no
 * data, then takes each started screen in turn through follow, polling with until wherever the
 * next step depends on a background reply. Pairing and sessions complete through the enterprise
 * and hub fields, while the telemetry tests write Room databases off the main thread and check the
 * JSON a stored log produces. Organizations written by stored must exist before the launcher
 * opens, and answered must return before a test disconnects.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.room.Room;

import com.intel.unite.AppTestBase;
import com.intel.unite.Libs.AppMonitorService;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Libs.Models.TelemetryLogging;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbTelemetryLoggingEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The version-4 jobs around a session, each run from the launcher or its link against the stand-ins. */
public class AroundSessionTest extends AppTestBase {
    /**
     * Indexed by digit, so connected turns each PIN character c into KEYS[c - '0']: '7' gives
     * index 7, pinSevenKey. A character outside '0' to '9' would index outside the array and
     * throw.
     */
    private static final int[] KEYS = {R.id.pinZeroKey, R.id.pinOneKey, R.id.pinTwoKey, R.id.pinThreeKey, R.id.pinFourKey,
            R.id.pinFiveKey, R.id.pinSixKey, R.id.pinSevenKey, R.id.pinEightKey, R.id.pinNineKey};
    /**
     * The nanosecond clock makes the address differ per test instance, so confirmPairing(email)
     * only sees the pairing request this test made.
     */
    private final String email = "user" + System.nanoTime() + "@example.org";

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("intelunite://localhost/" + path));
    }

    /**
     * Returns only the query part, with no leading separator, so callers join it after '?' or '&',
     * as in "pair?otp=…&email=…&" + org().
     */
    private static String org() {
        return "serverurl=" + enterprise.getUrl() + "&orgid=" + enterprise.getOrgId() + "&orgname=Demo";
    }

    /**
     * The condition is checked before the clock, so a condition that already holds returns at once
     * without settling. Each failed check lets pending work run for 50 ms through settle. The
     * error names what, so a timeout says which step never happened.
     */
    private void until(String what, BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            settle(50);
        }
    }

    /** Organizations an earlier run stored; the first is the one in use when used is set. */
    private void stored(boolean used, Ranger... rangers) throws Exception {
        // The database is built with the name unite_db, and each saved organization stays there
        // for the launcher to read.
        UserConfig uc = new UserConfig(app);
        AppDatabase db = Room.databaseBuilder(app, AppDatabase.class, "unite_db").build();
        RangerV4Client client = new RangerV4Client(uc, db, false);
        // Room rejects queries on the main thread by default, so the saves run on their own
        // thread, and get() blocks until all are written. A failed save comes back as an
        // ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> { for (Ranger r : rangers) client.saveRanger(r); }).get();
        db.close();
        // Only the first organization is marked as in use. With used set and no rangers given,
        // rangers[0] would throw.
        if (used) uc.setOrgId(4, rangers[0].getOrgId());
    }

    /**
     * Every organization built here points at the enterprise URL with version 4. The token is
     * stored as given, null included, which the chooser tests rely on to tell the rows apart.
     */
    private static Ranger ranger(String orgId, String name, String token) {
        Ranger r = new Ranger(enterprise.getUrl(), orgId, 4);
        r.setOrgName(name);
        r.setAuthToken(token);
        return r;
    }

    /** From the organization link to the welcome screen's email entry, consent answered. */
    private WelcomeActivity welcome(boolean consent) throws Exception {
        // The link carries the organization, so the app goes from Splash to the consent screen,
        // and the answer chosen there is stored before Welcome opens.
        open(LaunchActivity.class, link("register?" + org()));
        follow(SplashScreenActivity.class, 10000);
        follow(PrivacyPolicyActivity.class, 15000).findViewById(consent ? R.id.yes_button : R.id.no_button).performClick();
        WelcomeActivity welcome = follow(WelcomeActivity.class, 10000);
        // Welcome shows its email layout only after its own work finishes, so the test waits for
        // visibility instead of acting on the freshly created screen.
        until("email entry", () -> welcome.findViewById(R.id.welcome_layout).getVisibility() == View.VISIBLE, 15000);
        return welcome;
    }

    /** From the organization link to the PIN screen: consent answered, device paired by email. */
    private PinEntryActivity paired(boolean consent) throws Exception {
        // Consent is answered inside welcome, then the email is submitted to ask for pairing.
        WelcomeActivity welcome = welcome(consent);
        ((EditText) welcome.findViewById(R.id.email_entry_box)).setText(email);
        welcome.findViewById(R.id.submit_email_button).performClick();
        // Polls the enterprise until it reports a positive count for this email. A count above
        // zero means the request arrived and was confirmed, which lets the app move on to PIN
        // entry.
        until("pairing request", () -> enterprise.confirmPairing(email) > 0, 10000);
        return follow(PinEntryActivity.class, 15000);
    }

    private ActiveSessionActivity connected(PinEntryActivity pinEntry) throws Exception {
        // Presses the hub's current PIN one key at a time on the keypad, as a user would.
        for (char c : hub.getPin().toCharArray()) pinEntry.findViewById(KEYS[c - '0']).performClick();
        ActiveSessionActivity session = follow(ActiveSessionActivity.class, 15000);
        // The screen keeps asking the hub for things after it opens, so the session is only handed
        // back once those replies are in.
        answered();
        return session;
    }

    /**
     * Waits until the hub has answered what the session screen asks for once bound (modules,
     * presentations, then sharing capabilities): an answer that arrives after the test disconnects
     * would reach the screen with the session gone.
     */
    private void answered() throws InterruptedException {
        // The sharing-capabilities reply is the last of the three requests, so its flag stands for
        // all of them. The 100 ms settle afterwards lets the screen handle that final reply.
        until("the screen's requests answered", () -> service.getHubState() != null
                && service.getHubState().getScreenSharingCapabilitiesResponseReceived(), 5000);
        settle(100);
    }

    /** Starts the services the app asked for, as the device would. */
    private AppMonitorService startRequestedMonitor() {
        Intent i;
        // Takes started service intents off the queue until it meets the monitor. Any other
        // intents are dropped, so later calls no longer see them.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(AppMonitorService.class.getName())) {
                // Runs the service's lifecycle up to onStartCommand with flags 0 and start id 1,
                // and returns the live instance so a test can call it directly.
                return Robolectric.buildService(AppMonitorService.class, i).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("the app did not start AppMonitorService");
    }

    /**
     * As follow, but the screen's service connection arrives before onStart binds again: a device
     * delivers one connection for both binds, Robolectric one per bind, which would send a
     * one-time code twice.
     */
    private <T extends Activity> T followBoundOnce(Class<T> screen, long millis) throws InterruptedException {
        // The deadline is shared by every wait in the loop, so each nextStarted call gets only the
        // time that remains.
        long end = System.currentTimeMillis() + millis;
        Intent i;
        while ((i = nextStarted(end - System.currentTimeMillis())) != null) {
            if (i.getComponent().getClassName().equals(screen.getName())) {
                // Only onCreate runs at first, then 100 ms of settling lets the bind made during
                // create deliver its connection. Only then does start bind a second time.
                ActivityController<T> controller = Robolectric.buildActivity(screen, i).create();
                settle(100);
                return controller.start().postCreate(null).resume().visible().get();
            }
        }
        throw new AssertionError("the app did not start " + screen.getSimpleName());
    }

    /**
     * Clicks the given settings button on any screen and returns the SettingsActivity it starts.
     * Callers use it on the session, PIN and Welcome screens.
     */
    private SettingsActivity settings(Activity from, int button) throws InterruptedException {
        from.findViewById(button).performClick();
        return follow(SettingsActivity.class, 5000);
    }

    private static int background(View v) {
        // Only works when the background is a plain ColorDrawable; any other drawable throws
        // ClassCastException. The result is compared against R.color values.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** The organization in use and the consent: consent is asked once, later starts go to Welcome; no Google sign-in. */
    @Test
    public void storedOrganizationRoutesThroughConsentOnceThenToWelcome() throws Exception {
        // With the organization stored and in use but no consent yet, the first start still shows
        // the consent screen.
        stored(true, ranger(enterprise.getOrgId(), enterprise.getOrgName(), null));
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 10000);
        follow(PrivacyPolicyActivity.class, 15000).findViewById(R.id.no_button).performClick();
        follow(WelcomeActivity.class, 5000);
        // The second start skips the consent screen and goes straight to Welcome, because the
        // earlier "no" answer was stored.
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 10000);
        follow(WelcomeActivity.class, 15000);
        assertFalse("Google can't be reached, so sign-in is not offered", new UserConfig(app).getGoogleSignInAsked());
    }

    /** Starts with this organization and Beta paired, neither in use: the chooser opens. */
    RangerChooserActivity startWithTwoOrganizations(String beta) throws Exception {
        // This organization has a token and Beta has none, and neither is marked in use. The
        // chooser is allowed up to 30 s to open.
        stored(false, ranger(enterprise.getOrgId(), enterprise.getOrgName(), "earlier-token"), ranger(beta, "Beta", null));
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 10000);
        return follow(RangerChooserActivity.class, 30000);
    }

    /** Several organizations and none in use open the chooser; unpair one, pick the other. */
    @Test
    public void chooserUnpairsOneOrganizationAndPicksAnother() throws Exception {
        // The list is sorted by name, so Beta comes before the enterprise's own organization. That
        // puts this organization at row 1, which the next test also relies on.
        String beta = enterprise.addOrganization("Beta");
        RangerChooserActivity chooser = startWithTwoOrganizations(beta);
        ListView list = chooser.findViewById(R.id.ranger_list);
        // sorted by name
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Beta", ((Button) first.findViewById(R.id.ranger_chooser_button)).getText().toString());
        assertEquals(enterprise.getOrgName(), ((Button) second.findViewById(R.id.ranger_chooser_button)).getText().toString());
        // Beta was stored without a token and its row shows no unpair control. The row with
        // "earlier-token" shows one and is the row unpaired here.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.unpair_auth).getVisibility());
        second.findViewById(R.id.unpair_auth).performClick();
        // The adapter drops the unpaired row at once. Nothing is picked yet, so Connect stays
        // disabled until the remaining row is pressed.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(chooser.findViewById(R.id.connect).isEnabled());
        list.getAdapter().getView(0, null, list).findViewById(R.id.ranger_chooser_button).performClick();
        chooser.findViewById(R.id.connect).performClick();
        follow(WelcomeActivity.class, 10000);
        // After Connect, the Beta organization left in the list becomes the organization the
        // service uses.
        assertEquals(beta, service.getUsedRanger().getOrgId());
    }

    @Test
    public void unpairingThePickedOrganizationClearsThePick() throws Exception {
        String beta = enterprise.addOrganization("Beta");
        RangerChooserActivity chooser = startWithTwoOrganizations(beta);
        ListView list = chooser.findViewById(R.id.ranger_list);
        // Row 1 is this organization under the name order. Picking it enables Connect, and
        // unpairing that same row has to disable Connect again.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ranger_chooser_button).performClick();
        assertTrue(chooser.findViewById(R.id.connect).isEnabled());
        list.getAdapter().getView(1, null, list).findViewById(R.id.unpair_auth).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse("the picked row is gone", chooser.findViewById(R.id.connect).isEnabled());
    }

    @Test
    public void welcomeDoesNotLeaveTheSettingsScreenWhenPairingCompletes() throws Exception {
        WelcomeActivity welcome = welcome(true);
        ((EditText) welcome.findViewById(R.id.email_entry_box)).setText(email);
        welcome.findViewById(R.id.submit_email_button).performClick();
        // Settings opens while pairing is still pending, so the confirmation arrives while Welcome
        // sits behind the settings screen.
        welcome.findViewById(R.id.config_button).performClick();
        follow(SettingsActivity.class, 5000);
        until("pairing request", () -> enterprise.confirmPairing(email) > 0, 10000);
        Intent next;
        // Takes every screen started in the next 15 s and fails if PIN entry is among them. The
        // loop ends when nextStarted returns null.
        while ((next = nextStarted(15000)) != null) {
            assertFalse("pin entry opened over the settings", PinEntryActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        // Calling onResume directly acts as the user coming back to Welcome. Only then may the
        // deferred PIN screen open.
        welcome.onResume();
        follow(PinEntryActivity.class, 15000);
    }

    /** After consent, presenting and hub-app events are stored and sent, remote logs too. */
    @Test
    public void consentedSessionSendsItsEventsAndLogs() throws Exception {
        // Counts the entries already at the enterprise, so the later checks skip them and only
        // look at what this session sent.
        int metrics = enterprise.logs("metrics").size(), logs = enterprise.logs("logs").size();
        ActiveSessionActivity session = connected(paired(true));
        until("session", () -> service.currentClientUUID() != null, 5000);
        // as the sharing and the hub-app bridge call them, off the main thread
        Executors.newSingleThreadExecutor().submit(() -> {
            service.logStartPresent();
            Thread.sleep(20);
            service.logEndPresent();
            service.submitLogEvent("app", new JSONObject().put("whiteboard", "opened"));
            service.submitLogEvent("main", new JSONObject().put("event", "Plugin-defined").put("severity", 4)
                    .put("source", "whiteboard").put("message", "hello from the app"));
            return null;
        }).get();
        // Disconnecting is what makes the stored events go out, so each check below waits for, or
        // inspects, entries sent after it.
        session.findViewById(R.id.menu_disconnect).performClick();
        // The match needs both a Duration entry and the whiteboard key, because the presenting
        // time and the app event may arrive in separate posts.
        until("stored events sent", () -> enterprise.logs("metrics").stream().skip(metrics)
                .anyMatch(s -> s.contains("Duration") && s.contains("\"key\":\"whiteboard\"")), 10000);
        assertTrue(enterprise.logs("metrics").stream().skip(metrics).anyMatch(s -> s.contains("OS Language")));
        assertTrue(enterprise.logs("metrics").stream().skip(metrics).anyMatch(s -> s.contains("\"key\":\"App Version\",\"value\":\"4.2.7\"")));
        assertTrue(enterprise.logs("logs").stream().skip(logs).anyMatch(s -> s.contains("hello from the app")));
    }

    /** A meeting link is parsed and stored; the lobby waits until the meeting runs, then connects. */
    @Test
    public void meetingLinkWaitsInTheLobbyUntilTheMeetingStarts() throws Exception {
        String meeting = UUID.randomUUID().toString();
        // The meeting is registered with the hub's PIN but not in progress. setMeetingInProgress
        // later is the step that lets the lobby connect.
        enterprise.addMeeting(meeting, hub.getPin(), false);
        paired(false).findViewById(R.id.meeting_link).performClick();
        MeetingUrlActivity meetingUrl = follow(MeetingUrlActivity.class, 5000);
        // Alpha 255 means the header behind the profile photo is fully opaque, while the Connect
        // button is drawn pale.
        assertEquals("the header keeps its colour while Connect is pale", 255,
                ((View) meetingUrl.findViewById(R.id.user_profile_photo).getParent()).getBackground().getAlpha());
        ((EditText) meetingUrl.findViewById(R.id.meeting_link)).setText("nonsense");
        meetingUrl.findViewById(R.id.connect_button).performClick();
        assertTrue(meetingUrl.findViewById(R.id.invalid_url).isShown());
        ((EditText) meetingUrl.findViewById(R.id.meeting_link)).setText("intelunite://localhost/connect?meetingId=" + meeting);
        meetingUrl.findViewById(R.id.connect_button).performClick();
        // The meeting id parsed from the link is kept in the service's URL data before the lobby
        // opens.
        assertEquals(meeting, service.getUrlData().get("meetingId"));
        follow(VirtualLobbyActivity.class, 5000);
        // nextStarted(3000) returning null means no screen started in those 3 s while the meeting
        // was not running.
        assertNull("the lobby waits while the meeting has not started", nextStarted(3000));
        enterprise.setMeetingInProgress(meeting, true);
        follow(ActiveSessionActivity.class, 15000);
    }

    /** Pair by link (one-time code), set a moderation token, connect by PIN link, disconnect by link. */
    @Test
    public void deepLinksPairSetTheModerationTokenConnectAndDisconnect() throws Exception {
        // The pair link carries a fresh one-time code, the email and the organization, so no
        // pairing has to be confirmed by email as paired() does.
        open(LaunchActivity.class, link("pair?otp=" + enterprise.newOneTimeCode() + "&email=" + email + "&" + org()));
        follow(SplashScreenActivity.class, 10000);
        follow(PrivacyPolicyActivity.class, 15000).findViewById(R.id.no_button).performClick();
        // Welcome sends the one-time code once it is bound. followBoundOnce gives it one
        // connection, so the code reaches the enterprise once.
        followBoundOnce(WelcomeActivity.class, 10000);
        follow(PinEntryActivity.class, 15000);
        // The monitor the app requested is started here so it is running for the rest of the test.
        // Its returned instance is not needed.
        startRequestedMonitor();
        String token = UUID.randomUUID().toString();
        // The moderation token goes to the organization named by orgid, and the test waits until
        // the service's organization holds it.
        open(LaunchActivity.class, link("setmoderationtoken?token=" + token + "&orgid=" + enterprise.getOrgId()));
        until("moderation token", () -> token.equals(service.getUsedRanger().getModeratorToken()), 5000);
        // Changed only for this connection and reset in finally, so the hub is left at 0 even when
        // a step below fails.
        hub.moderatedMode = 1;
        try {
            open(LaunchActivity.class, link("connect?pin=" + hub.getPin()));
            follow(SplashScreenActivity.class, 10000);
            follow(WelcomeActivity.class, 10000);
            followBoundOnce(PinEntryActivity.class, 15000);
            follow(ActiveSessionActivity.class, 15000);
            // Waiting until the modules list is non-empty confirms the session state has filled in
            // before answered checks the remaining replies.
            until("session and its modules", () -> service.getHubState() != null && !service.getHubState().getModules().isEmpty(), 5000);
            answered();
        } finally {
            hub.moderatedMode = 0;
        }
        assertEquals("the token made this user a moderator", ModerationRole.MODERATOR, service.getHubState().getCurrentUser().ModeratorRole);
        // The disconnect link ends the session without any button, and the service then drops its
        // hub state.
        open(LaunchActivity.class, link("disconnect"));
        until("disconnected", () -> service.getHubState() == null, 5000);
    }

    /** WelcomeActivity: the one-time-code field opens from its button and pairs without the email link. */
    @Test
    public void oneTimeCodePairsAtOnce() throws Exception {
        WelcomeActivity welcome = welcome(false);
        // The code field is hidden until its toggle is pressed, and isShown checks that it and its
        // parents are visible.
        welcome.findViewById(R.id.otp_toggle_button).performClick();
        assertTrue(welcome.findViewById(R.id.otp_container).isShown());
        ((EditText) welcome.findViewById(R.id.email_entry_box)).setText(email);
        ((EditText) welcome.findViewById(R.id.auto_pairing_box)).setText(enterprise.newOneTimeCode());
        welcome.findViewById(R.id.submit_email_button).performClick();
        follow(PinEntryActivity.class, 15000);
    }

    /** A WebView whose local page finishes loading at once, as on a device. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Reports the page as finished right after loading, and only when a client is set.
            // Screens that wait for onPageFinished can then go on under Robolectric.
            if (getWebViewClient() != null) getWebViewClient().onPageFinished((WebView) realView, url);
        }
    }

    /** Settings are stored and applied; the profile reaches the hub while connected. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = LoadingWebView.class)
    public void settingsAreStoredAndTheProfileReachesTheHub() throws Exception {
        UserConfig uc = new UserConfig(app);
        // The support link is set only while connecting and removed in finally, so other tests
        // never see it. The settings screen later opens this address.
        enterprise.configuration.put("supportLink", "https://support.example.org/help");
        ActiveSessionActivity session;
        try {
            session = connected(paired(true));
        } finally {
            enterprise.configuration.remove("supportLink");
        }
        SettingsActivity settings = settings(session, R.id.menu_settings);
        ((EditText) settings.findViewById(R.id.config_profile_name)).setText("Renamed Tester");
        ((EditText) settings.findViewById(R.id.config_profile_initials)).setText("RT");
        settings.findViewById(R.id.config_photo_update_button).performClick();
        File photo = File.createTempFile("photo", ".png");
        // Writes a real 64 by 32 PNG to a temporary file and returns its URI as the result of the
        // photo picker the settings started.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        settings.findViewById(R.id.save_button).performClick();
        until("the new name at the hub", () -> hub.getUserNames().contains("Renamed Tester"), 5000);
        assertEquals("RT", uc.getInitials());
        // The stored picture is 512 wide, though the chosen image is 64 wide, so the photo is
        // rescaled when saved. Native graphics mode lets the PNG actually be decoded.
        assertEquals(512, uc.getProfilePic().getWidth());
        session.findViewById(R.id.menu_disconnect).performClick();
        // After disconnecting, the app goes back through Splash and Welcome to PIN entry, where
        // the renamed profile has to show.
        follow(SplashScreenActivity.class, 5000);
        follow(WelcomeActivity.class, 10000);
        PinEntryActivity pinEntry = follow(PinEntryActivity.class, 15000);

        settings = settings(pinEntry, R.id.config_button);
        assertEquals("Renamed Tester", ((TextView) pinEntry.findViewById(R.id.user_profile_name)).getText().toString());
        assertEquals("the tab's label on one line", 1, ((TextView) settings.findViewById(R.id.settings_tab_configuration_v4)).getLineCount());
        settings.findViewById(R.id.about_app).performClick();
        assertEquals("Version 4.2.7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Button automatic = settings.findViewById(R.id.server_config_automatic_button_4), manual = settings.findViewById(R.id.server_config_manual_button_4);
        assertEquals("Automatic", automatic.getText().toString());
        assertEquals("Manual", manual.getText().toString());
        settings.findViewById(R.id.settings_tab_legacy_v4).performClick();
        // Switches the legacy tab to automatic, then gives a version-3 address.
        settings.findViewById(R.id.legacy_v3_automatic).performClick();
        ((EditText) settings.findViewById(R.id.config_server_address_3)).setText("localhost:1");
        settings.findViewById(R.id.av_mode).performClick();
        // The usage box starts visible and checked because consent was given, and the click
        // unchecks it before saving.
        CheckBox usage = settings.findViewById(R.id.collect_usage_data_box);
        assertTrue(usage.getVisibility() == View.VISIBLE && usage.isChecked());
        usage.performClick();
        settings.findViewById(R.id.save_button).performClick();
        assertEquals("localhost:1", uc.getServerLink(3));
        assertEquals("https://localhost:1/", service.getRangerClient().getRangerV3().getUrl());
        assertFalse(uc.getUseWebRtc());
        // With usage data turned off, the organization keeps no time of a last sent metric.
        assertNull(service.getUsedRanger().getLastMetricSent());

        // The highlight colour is the same for both server buttons, so one value checks whichever
        // choice was stored.
        int selected = ContextCompat.getColor(app, R.color.RedesignIntelBlue);
        settings = settings(pinEntry, R.id.config_button);
        assertEquals("the stored choice is highlighted", selected, background(settings.findViewById(R.id.server_config_automatic_button_4)));
        // Saving with no change keeps automatic discovery, and then choosing Manual and saving
        // turns it off.
        settings.findViewById(R.id.save_button).performClick();
        assertTrue("the version-4 choice is kept", uc.getServerDiscovery(4));
        settings = settings(pinEntry, R.id.config_button);
        settings.findViewById(R.id.server_config_manual_button_4).performClick();
        assertEquals(selected, background(settings.findViewById(R.id.server_config_manual_button_4)));
        settings.findViewById(R.id.save_button).performClick();
        assertFalse(uc.getServerDiscovery(4));
        settings = settings(pinEntry, R.id.config_button);
        assertEquals(selected, background(settings.findViewById(R.id.server_config_manual_button_4)));
        settings.findViewById(R.id.eula).performClick();
        assertEquals(settings.getString(R.string.eula_link_v4), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        settings.findViewById(R.id.support_link).performClick();
        // The support button opens the address given by the enterprise configuration at connect
        // time.
        assertEquals("https://support.example.org/help", nextStarted(1000).getDataString());
        settings(pinEntry, R.id.config_button).findViewById(R.id.privacy_notice).performClick();
        assertEquals(settings.getString(R.string.url_privacy_policy_v4), nextStarted(1000).getDataString());
        settings(pinEntry, R.id.config_button).findViewById(R.id.log_button).performClick();
        LogViewerActivity logViewer = follow(LogViewerActivity.class, 5000);
        // Waits for the viewer's text to be filled, since its rows are loaded after the screen
        // opens.
        until("stored log rows", () -> ((TextView) logViewer.findViewById(R.id.log_view)).getText().length() > 0, 5000);

        settings = settings(pinEntry, R.id.config_button);
        // Clearing the token and unpairing everything, then saving, restarts at Splash with no
        // authorized organizations left.
        settings.findViewById(R.id.clear_user_token_button).performClick();
        settings.findViewById(R.id.unpair_all).performClick();
        settings.findViewById(R.id.save_button).performClick();
        follow(SplashScreenActivity.class, 5000);
        assertTrue(service.getRangerClient().getAuthedRangers().isEmpty());

        String second = enterprise.addOrganization("Second");
        settings = settings(pinEntry, R.id.config_button);
        settings.findViewById(R.id.add_organization).performClick();
        ((EditText) settings.findViewById(R.id.provisioning_url)).setText("intelunite://localhost/register?serverurl="
                + enterprise.getUrl() + "&orgid=" + second + "&orgname=Second");
        settings.findViewById(R.id.save_button).performClick();
        follow(SplashScreenActivity.class, 5000);
        until("the added organization in use", () -> service.getUsedRanger() != null && second.equals(service.getUsedRanger().getOrgId()), 5000);
    }

    /** A network change sends the screens that listen, the splash screen among them, back to Splash. */
    @Test
    public void networkChangeSendsTheSplashScreenBackToSplash() throws Exception {
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 10000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds the connectivity broadcast with the current network info, as the platform sends
        // it.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        // delivered with the registering service as its context, as a device does (Robolectric passes its ContextImpl)
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(change)) receiver.onReceive(service, change);
        follow(SplashScreenActivity.class, 5000);
    }

    /** Removing the app's task disconnects the session. */
    @Test
    public void removingTheTaskDisconnects() throws Exception {
        connected(paired(false));
        until("session", () -> service.currentClientUUID() != null, 5000);
        // The task-removed callback alone must clear the hub state and mark the monitor as no
        // longer started.
        startRequestedMonitor().onTaskRemoved(null);
        assertNull(service.getHubState());
        assertFalse(AppMonitorService.didServiceStart());
    }

    /** Telemetry rule: presenting starts and stops that don't pair still give the presenting time. */
    @Test
    public void unpairedPresentingStartsAndStopsStillGiveTheirTime() throws Exception {
        // An in-memory database is used, so the events written here stay out of unite_db. The work
        // runs on its own thread because Room rejects main-thread queries.
        AppDatabase db = Room.inMemoryDatabaseBuilder(app, AppDatabase.class).build();
        String sent = Executors.newSingleThreadExecutor().submit(() -> {
            new RangerV4Client(new UserConfig(app), db, false).saveRanger(ranger(enterprise.getOrgId(), enterprise.getOrgName(), null));
            TelemetryLogging log = new TelemetryLogging(db);
            log.setLoggingMetaData(UUID.randomUUID(), UUID.randomUUID(), enterprise.getOrgId());
            // For id 0 the opening stop has no start and is skipped, while the start and stop that
            // follow give one duration. Id 2 only starts, so it adds nothing, and one event is
            // left.
            for (String[] event : new String[][]{{"0", "stop"}, {"0", "start"}, {"0", "stop"}, {"2", "start"}}) {
                log.addPartialTelemetryEvent(Integer.valueOf(event[0]), event[1]);
                Thread.sleep(5);
            }
            TelemetryLogging stored = new TelemetryLogging(db);
            // The first logging row is read back into a new TelemetryLogging, so the check covers
            // what a later send would load from the database.
            stored.setLoggingDbId(db.dbTelemetryLoggingDao().loadAll().get(0).getUid());
            stored.loadLogFromDb();
            return stored.toString();
        }).get();
        JSONArray events = new JSONObject(sent).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals(0, events.getJSONObject(0).getInt("id"));
        assertEquals("Duration", events.getJSONObject(0).getJSONArray("metadata").getJSONObject(0).getString("key"));
    }

    /** Telemetry: a presentation still running when the log is sent, or one stopped before the log began, gives no negative time. */
    @Test
    public void presentingTimeCountsEachStartUpToItsOwnStop() throws Exception {
        AppDatabase db = Room.inMemoryDatabaseBuilder(app, AppDatabase.class).build();
        String sent = Executors.newSingleThreadExecutor().submit(() -> {
            new RangerV4Client(new UserConfig(app), db, false).saveRanger(ranger(enterprise.getOrgId(), enterprise.getOrgName(), null));
            TelemetryLogging log = new TelemetryLogging(db);
            log.setLoggingMetaData(UUID.randomUUID(), UUID.randomUUID(), enterprise.getOrgId());
            // Events are inserted with fixed timestamps in milliseconds, so the durations can be
            // worked out exactly.
            long id = db.dbTelemetryLoggingDao().loadAll().get(0).getUid();
            // id 0: start 1 s, stop 3 s, start 5 s (still presenting); id 2: stop 1 s, start 2 s, stop 5 s
            for (Object[] e : new Object[][]{{0, "start", 1000L}, {0, "stop", 3000L}, {0, "start", 5000L},
                    {2, "stop", 1000L}, {2, "start", 2000L}, {2, "stop", 5000L}})
                db.dbTelemetryLoggingEventDao().insert(new DbTelemetryLoggingEvent(null, id, (Integer) e[0], (String) e[1], (Long) e[2]));
            TelemetryLogging stored = new TelemetryLogging(db);
            stored.setLoggingDbId(id);
            stored.loadLogFromDb();
            return stored.toString();
        }).get();
        JSONArray events = new JSONObject(sent).getJSONArray("events");
        assertEquals(2, events.length());
        for (int i = 0; i < events.length(); i++) {
            JSONObject duration = events.getJSONObject(i).getJSONArray("metadata").getJSONObject(0);
            assertEquals("Duration", duration.getString("key"));
            // Durations are strings in whole seconds. For id 0, 3000 − 1000 gives "2", and the
            // start at 5000 has no stop and counts nothing. For id 2, the stop at 1000 comes
            // before any start and is skipped, and 5000 − 2000 gives "3".
            assertEquals(events.getJSONObject(i).getInt("id") == 0 ? "2" : "3", duration.getString("value"));
        }
    }
}

/*
 * Drives the app's connect-by-PIN path under Robolectric. pinEntry() pairs the device with the
 * enterprise server and opens the PIN screen, and type() taps its digit keys. Each test then
 * follows the started activities, dialogs or toasts to check what the app and the hub end up
 * showing. The hub, enterprise and service are shared through AppTestBase, so tests that change
 * hub flags or register extra hubs undo that in finally blocks. Every wait polls with settle()
 * between checks and is bounded by a wall-clock deadline.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.intel.unite.AppTestBase;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite4.Libs.MessageParsing.MessageReceiver;
import com.intel.unite.unite4.Libs.Models.Ranger;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.HubV3;
import standin.HubV4;

/** Connect by PIN: PinEntry -> PIN lookup -> hub handshake -> session screen. */
public class ConnectByPinTest extends AppTestBase {
    /**
     * Indexed by digit value, so KEYS[3] is the key for '3' and type() maps a character c to
     * KEYS[c - '0'].
     */
    static final int[] KEYS = {R.id.pinZeroKey, R.id.pinOneKey, R.id.pinTwoKey, R.id.pinThreeKey, R.id.pinFourKey,
            R.id.pinFiveKey, R.id.pinSixKey, R.id.pinSevenKey, R.id.pinEightKey, R.id.pinNineKey};

    /** Adds the organization and pairs the device as Settings and WelcomeActivity do; opens PinEntry. */
    PinEntryActivity pinEntry() throws Exception {
        UniteApplication.getInstance(app);
        settle(100);
        String email = "pat@example.com";
        new UserConfig(app).setProfileName("Pat Doe");
        // The organization is added and then made the one in use, so the email authentication
        // below goes to this server.
        Ranger ranger = new Ranger(enterprise.getUrl(), enterprise.getOrgId(), 4);
        service.getRangerClient().addRanger(ranger);
        service.getRangerClient().useRanger(ranger);
        service.runClientAuthentication(email);
        // A one-element array lets the worker lambda hand its result back to the test thread.
        String[] status = {null};
        long end = System.currentTimeMillis() + 10000;
        // The polling runs on its own thread so the test thread stays free to call settle() until
        // the thread ends. Pairing counts as done once the service has stopped authenticating and
        // confirmPairing returns nonzero, or after the 10 s deadline.
        Thread t = new Thread(() -> { // as WelcomeActivity's CheckAuthToken, once the mailed link is followed
            while ((service.clientIsAuthenticating() || enterprise.confirmPairing(email) == 0) && System.currentTimeMillis() < end) sleep(50);
            status[0] = service.clientAuthenticated();
        });
        t.start();
        while (t.isAlive()) settle(50);
        // "Active" is the status the service reports once the pairing has gone through.
        assertEquals("Active", status[0]);
        while (shadowOf(app).getNextStartedActivity() != null) continue; // the launch screen the binding starts
        return open(PinEntryActivity.class, null);
    }

    static void type(Activity screen, String digits) {
        // Every character must be '0' to '9'; any other character indexes outside KEYS and throws
        // ArrayIndexOutOfBoundsException.
        for (char c : digits.toCharArray()) screen.findViewById(KEYS[c - '0']).performClick();
    }

    static String wrongPin() {
        // Always differs from the hub's PIN: "000000", unless that is the hub's PIN, in which case
        // "111111".
        return hub.getPin().equals("000000") ? "111111" : "000000";
    }

    static void sleep(long ms) {
        try {
            // The interruption is rethrown unchecked so that sleep() can be called inside a
            // Runnable lambda, which cannot throw InterruptedException.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for a dialog other than the previous one to show. */
    Dialog dialog(Dialog previous, long ms) throws Exception {
        // Passing the dialog that was already handled matters because getLatestDialog keeps
        // returning it after it closes. The isShowing check also skips dialogs that have been
        // dismissed.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != previous && d.isShowing()) return d;
            settle(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void rightPinOpensTheSessionWithTheHubAndItsParticipants() throws Exception {
        // Adds a second participant under that name; the returned handle stops it in the finally
        // block.
        String other = hub.presentPicture("Alice Roe");
        try {
            type(pinEntry(), hub.getPin());
            ActiveSessionActivity session = follow(ActiveSessionActivity.class, 15000);
            assertTrue(texts(session.getWindow().getDecorView()).contains(hub.hostname));
            session.findViewById(R.id.menu_participants).performClick();
            settle(300);
            String shown = texts(session.getWindow().getDecorView());
            // The count is 2 because it holds the presenting participant and this device, which
            // shows under the profile name set in pinEntry().
            assertTrue(shown, shown.contains("Participants (2)") && shown.contains("Alice Roe") && shown.contains("Pat Doe"));
        } finally {
            hub.stopPicture(other);
        }
    }

    @Test
    public void wrongPinShowsInvalidPin() throws Exception {
        type(pinEntry(), wrongPin());
        long end = System.currentTimeMillis() + 10000;
        while (lastToast() == null && System.currentTimeMillis() < end) settle(50);
        assertEquals(app.getString(R.string.pin_entry_invalid_pin_v4), lastToast());
    }

    @Test
    public void pinNamingTwoHubsOffersBothAndConnectsToThePickedOne() throws Exception {
        // The second hub is registered with the same PIN as the shared hub, so the PIN lookup
        // names two hubs and the app shows its chooser instead of connecting.
        HubV4 second = new HubV4();
        second.hostname = "Meeting Room 2";
        second.pin = hub.getPin();
        second.start();
        second.register(enterprise);
        try {
            type(pinEntry(), hub.getPin());
            MultipleHubsFoundActivity choice = follow(MultipleHubsFoundActivity.class, 10000);
            ListView list = choice.findViewById(R.id.hub_list);
            String shown = texts(list);
            assertTrue(shown, shown.contains(hub.hostname + " | ") && shown.contains(second.hostname));
            // The row order is not fixed, so the index is found by text: if row 0 shows the second
            // hub's name, pick 0, otherwise 1.
            int pick = texts(list.getChildAt(0)).contains(second.hostname) ? 0 : 1;
            list.performItemClick(list.getChildAt(pick), pick, pick);
            ActiveSessionActivity session = follow(ActiveSessionActivity.class, 15000);
            assertTrue(texts(session.getWindow().getDecorView()).contains(second.hostname));
        } finally {
            // Before stopping, the second hub's registered PIN is replaced with "-", so the shared
            // enterprise is not left with two hubs for the usual PIN.
            second.pin = "-";
            second.register(enterprise);
            second.stop();
        }
    }

    @Test
    public void lockedAndInMeetingRoomsOfferAResetThatConnects() throws Exception {
        // With the hub locked, the first PIN attempt must raise the unlock dialog. Its negative
        // button declines it, and then the hub is switched to in-meeting for a second attempt on
        // the same screen.
        hub.locked = true;
        try {
            PinEntryActivity screen = pinEntry();
            type(screen, hub.getPin());
            Dialog locked = dialog(null, 10000);
            assertTrue(texts(locked.getWindow().getDecorView()).contains(app.getString(R.string.hub_unlock_title_v4)));
            ((AlertDialog) locked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle(300);
            hub.locked = false;
            hub.inMeeting = true;
            type(screen, hub.getPin());
            // Passing the dismissed locked dialog makes the wait skip it and return only the new
            // in-meeting dialog.
            Dialog inMeeting = dialog(locked, 10000);
            assertTrue(texts(inMeeting.getWindow().getDecorView()).contains(app.getString(R.string.room_in_use_title_v4)));
            settle(300);
            ((AlertDialog) inMeeting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent next = nextStarted(15000);
            assertEquals(ActiveSessionActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(hub.inMeeting); // the hub took the reset
        } finally {
            // Both flags are reset because the hub is shared with later tests.
            hub.locked = false;
            hub.inMeeting = false;
        }
    }

    // ---- rules the path rests on

    @Test
    public void pinEntryTakesNoSeventhDigit() throws Exception {
        PinEntryActivity screen = pinEntry();
        TextView six = screen.findViewById(R.id.pinSix);
        View seven = screen.findViewById(R.id.pinSevenKey);
        type(screen, wrongPin());
        seven.performClick(); // a tap that arrives before the screen switches
        // substring(5) is the sixth typed digit ("000000" gives "0"), so the seventh tap must
        // leave the last box unchanged.
        assertEquals(wrongPin().substring(5), six.getText().toString());
    }

    @Test
    public void receiveEndsAtEndOfStream() throws Exception {
        // An empty stream must end reception with null rather than throw or block.
        assertNull(MessageReceiver.receiveMessage(new ByteArrayInputStream(new byte[0]), true));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        type(pinEntry(), hub.getPin());
        follow(ActiveSessionActivity.class, 15000);
        settle(500); // the answers to the session screen's first requests are in: the hub has nothing to send
        assertTrue(hub.getUserNames().contains("Pat Doe"));
        service.Disconnect();
        // Disconnecting must drop this device's profile name from the hub's user list within 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (hub.getUserNames().contains("Pat Doe") && System.currentTimeMillis() < end) settle(50);
        assertFalse(hub.getUserNames().contains("Pat Doe"));
    }

    @Test
    public void pickedVersion3HubGoesToTheVersion3ClientAtItsAddress() throws Exception {
        // A version-3 hub on a free port, registered with the same PIN and version "3", makes the
        // chooser offer both hubs.
        HubV3 old = new HubV3("Old Room", hub.getPin(), 1);
        old.start(0);
        Map<String, String> row = old.row();
        row.put("version", "3");
        enterprise.registerHub(row, hub.getPin());
        try {
            type(pinEntry(), hub.getPin());
            ListView list = follow(MultipleHubsFoundActivity.class, 10000).findViewById(R.id.hub_list);
            int pick = texts(list.getChildAt(0)).contains("Old Room") ? 0 : 1;
            list.performItemClick(list.getChildAt(pick), pick, pick);
            Intent next = nextStarted(5000);
            assertEquals(com.intel.unite.unite3.LaunchActivity.class.getName(), next.getComponent().getClassName());
            // The version-3 client is started with a data URI whose authority is the old hub's
            // local address and port.
            assertEquals("127.0.0.1:" + old.getPort(), next.getData().getEncodedAuthority());
        } finally {
            // Re-registering the row with PIN "-" takes the old hub off the shared PIN before it
            // stops.
            enterprise.registerHub(row, "-");
            old.stop();
        }
    }
}

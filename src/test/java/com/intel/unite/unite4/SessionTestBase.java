package com.intel.unite.unite4;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.intel.unite.AppTestBase;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Libs.Models.Ranger;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device paired with the enterprise stand-in joins the stand-in hub's session by its PIN, through
 * the service's own lookup and connect, and the session screen opens as the app opens it once the
 * session context has arrived.
 */
public abstract class SessionTestBase extends AppTestBase {
    protected ActiveSessionActivity session;

    @After
    public void leaveHub() {
        hub.reset();
    }

    protected ActiveSessionActivity join(String name) throws Exception {
        UniteApplication.getInstance(app);
        UserConfig config = new UserConfig(app);
        config.setProfileName(name);
        waitFor(() -> service.getRangerClient() != null, 5000);
        // pairing with a one-time code and the used ranger's settings, off the main thread as the app does
        AuthToken token = background(() -> {
            RangerV4Client rangers = service.getRangerClient();
            Ranger ranger = new Ranger(enterprise.getUrl(), enterprise.getOrgId(), 4);
            rangers.useRanger(ranger, false);
            rangers.getServerConfigRetrofit(ranger);
            AuthToken t = rangers.getAuthorizationToken(name.toLowerCase() + "@example.com", enterprise.newOneTimeCode(), "Phone");
            ranger.setAuthToken(t.getAuthorizationToken());
            rangers.useRanger(ranger, true);
            return t;
        });
        service.setAuthenticationToken(token);
        service.setConnectUIHelper(new Connecting());
        service.connectWithPin(hub.getPin());
        waitFor(() -> service.getHubState() != null && service.getHubState().getCurrentUser() != null
                && !service.getHubState().getDisplays().isEmpty() && !service.getHubState().getModules().isEmpty(), 10000);
        session = Robolectric.buildActivity(ActiveSessionActivity.class).setup().get();
        // the screen asks for the modules, presentations and sharing capabilities once bound: until
        // the hub has heard nothing new for a while
        waitFor(() -> service.getHubState().getScreenSharingCapabilitiesResponseReceived(), 5000);
        for (int heard = -1; heard != hub.received.size(); ) {
            heard = hub.received.size();
            settle(400);
        }
        return session;
    }

    /** The texts of the notifications showing. */
    protected java.util.List<String> notices() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Runs the main looper until the condition holds. */
    protected void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (delayed posts such as the heartbeat). */
    protected void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static <T> T background(Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    /** What the PIN screen is to the service while it connects. */
    static class Connecting implements ConnectUIHelper {
        public void StopRemoteView() {}
        public void StopPresenting() {}
        public void UpdatedImage(Bitmap inBitmap) {}
        public void connectingToServer(String serverName) {}
        public void connectedToServer() {}
        public void waitingForMeetingToStart() {}
        public void errorConnectingToServer(UniteError inReason) {}
    }
}

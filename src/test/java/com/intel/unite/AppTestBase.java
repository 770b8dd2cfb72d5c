package com.intel.unite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.intel.unite.Libs.AppMonitorService;
import com.intel.unite.unite3.Libs.ClientV3Service;
import com.intel.unite.unite4.Libs.ClientV4Service;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreProvider;
import standin.EnterpriseServer;
import standin.HubV4;

/**
 * The host side of the app under Robolectric: the stand-in servers on localhost, the services bound
 * as the device binds them, and the screens followed as the user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static EnterpriseServer enterprise;
    protected static HubV4 hub;
    protected Application app;
    protected ClientV4Service service;

    /** Starts the stand-ins once per JVM. */
    public static synchronized void startStandIns() throws Exception {
        AndroidKeyStoreProvider.install();
        if (enterprise == null) {
            enterprise = new EnterpriseServer();
            enterprise.start(0);
            hub = new HubV4();
            hub.start();
            hub.register(enterprise);
        }
    }

    @Before
    public void bindServices() throws Exception {
        startStandIns();
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        ServiceController<ClientV4Service> v4 = Robolectric.buildService(ClientV4Service.class).create();
        service = v4.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClientV4Service.class),
                new ComponentName(app, ClientV4Service.class), service.onBind(new Intent()));
        ClientV3Service v3 = Robolectric.buildService(ClientV3Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClientV3Service.class),
                new ComponentName(app, ClientV3Service.class), v3.onBind(new Intent()));
    }

    /** The test's connection ends before the next test starts, so no late event reaches the next one's screens. */
    @After
    public void disconnect() throws Exception {
        try {
            service.Disconnect();
        } catch (RuntimeException notSetUp) {
            // the service never got its helper
        }
        Thread.sleep(200);
    }

    /** The app keeps singletons in statics; a new test starts as a new process would. */
    private static void resetStatics() throws Exception {
        File root = new File("target/classes/com/intel/unite");
        for (String pkg : new String[]{"unite4/Events", "unite3/Events", "Events", ""}) {
            String[] names = new File(root, pkg).list();
            for (String n : names == null ? new String[0] : names) {
                if (!n.endsWith(".class") || n.contains("$")) continue;
                Class<?> c = Class.forName(("com.intel.unite." + pkg + "." + n.replace(".class", "")).replace("..", ".").replace("/", "."));
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        setStatic(com.intel.unite.unite4.Utils.Log.class, "Instance", null);
        setStatic(AppMonitorService.class, "_didStart", false);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper and waits, until the app starts a screen or the time runs out. */
    protected Intent nextStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits for the app to start the given screen (skipping others) and opens it. */
    protected <T extends Activity> T follow(Class<T> screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent i;
        while ((i = nextStarted(end - System.currentTimeMillis())) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return Robolectric.buildActivity(screen, i).setup().get();
            }
        }
        throw new AssertionError("the app did not start " + screen.getSimpleName());
    }

    /** Opens a screen with an intent, as the launcher or a link opens it. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (intent == null) intent = new Intent(app, screen);
        intent.setClass(app, screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Idles the main looper for a while, letting background work post back. */
    protected void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

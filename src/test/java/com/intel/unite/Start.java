package com.intel.unite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.intel.unite.unite4.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (not part of the test run): `mvn test -Dtest=Start [-Dlink=...]`.
 * Opens LaunchActivity with the stand-ins running, then follows each screen the app opens, printing
 * its texts and saving a PNG under target/screens/. In -Dlink, {url} and {org} stand for the
 * enterprise stand-in's address and organization id.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("Enterprise stand-in " + enterprise.getUrl() + " org " + enterprise.getOrgId() + ", hub PIN " + hub.getPin());
        Intent intent = new Intent(app, LaunchActivity.class);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link.replace("{url}", enterprise.getUrl()).replace("{org}", enterprise.getOrgId())));
        }
        new File("target/screens").mkdirs();
        int n = 0;
        java.util.Set<String> shown = new java.util.HashSet<>();
        while (intent != null) {
            Class<? extends Activity> screen = intent.getComponent() == null ? LaunchActivity.class
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(screen, intent).setup().get();
            settle(1500);
            View root = a.getWindow().getDecorView().getRootView();
            String name = String.format("%02d-%s", ++n, a.getClass().getSimpleName());
            System.out.println("Screen " + name + ": " + texts(root));
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
            }
            shown.add(screen.getName());
            Intent next = nextStarted(Long.getLong("wait", 20000));
            // The app may start a screen it showed before again; one picture of each is enough.
            while (next != null && shown.contains(next.getComponent().getClassName())) {
                next = nextStarted(Long.getLong("wait", 20000));
            }
            intent = next;
        }
    }
}

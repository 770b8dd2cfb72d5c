/*
 * Checks that launching the app goes through the splash screen to NoRangerFoundActivity, and that
 * ACTION_VIEW intents with no URI, or a URI without a host, still reach the splash screen.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.intel.unite.AppTestBase;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launchRoutesThroughSplashToTheFirstScreen() throws Exception {
        open(LaunchActivity.class, null);
        SplashScreenActivity splash = follow(SplashScreenActivity.class, 10000);
        assertNotNull(follow(NoRangerFoundActivity.class, 30000));
    }

    @Test
    public void aViewIntentWithoutALinkOrHostStillRoutesThroughSplash() throws Exception {
        open(LaunchActivity.class, new Intent(Intent.ACTION_VIEW));
        open(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("intelunite:/connect")));
        follow(SplashScreenActivity.class, 10000);
    }
}

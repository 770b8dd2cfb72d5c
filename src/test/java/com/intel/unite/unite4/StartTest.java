package com.intel.unite.unite4;

import static org.junit.Assert.assertNotNull;

import com.intel.unite.AppTestBase;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launchRoutesThroughSplashToTheFirstScreen() throws Exception {
        open(LaunchActivity.class, null);
        SplashScreenActivity splash = follow(SplashScreenActivity.class, 10000);
        assertNotNull(follow(NoRangerFoundActivity.class, 30000));
    }
}

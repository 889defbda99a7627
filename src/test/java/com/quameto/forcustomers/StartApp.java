package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens the launcher activity as the device would, against the stub server,
 * grants the location permissions as a user would, goes on to Home and writes a PNG of each
 * screen under target/screens/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("screen: " + shoot(splash.get(), "1-splash"));
        answerPermission(splash.get(), true);
        answerPermission(splash.get(), true);
        Intent[] home = new Intent[1];
        idleUntil(() -> (home[0] = next(splash.get())) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
        settle(3000);
        System.out.println("screen: " + shoot(activity, "2-home"));
    }
}

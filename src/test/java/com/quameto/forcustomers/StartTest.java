/*
 * Checks how the splash handles the location permission prompts: granting both leads to Home and
 * finishes the splash, while denying the first finishes it at once.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void splashWithPermissionsGrantedGoesHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One answer per permission request. Denying the first is enough to finish, so the
        // requests are answered one after another.
        answerPermission(splash, true);
        answerPermission(splash, true);
        Intent[] home = new Intent[1];
        idleUntil(() -> (home[0] = next(splash)) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithFirstPermissionDeniedFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermission(splash, false);
        assertTrue(splash.isFinishing());
    }
}

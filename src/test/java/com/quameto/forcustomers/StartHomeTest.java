/*
 * Drives the splash and Home activities under Robolectric against the server that the base class
 * provides, and checks where each screen leads through the intents it starts. Each test builds its
 * own activity and lets queued work run with idleUntil until a condition holds. It then asserts on
 * stored preferences, toasts, views or the next started intent. The user_info preferences carry
 * the session from a sign-in to the screens. The location test feeds fixes through the shadow
 * LocationManager and reads the coordinates back from GetJekApplication's static fields.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.quameto.forcustomers.service.UpdateLocationService;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The start (splash, location service) and Home against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeTest extends AppTest {

    /**
     * The preferences file that tests seed with token, userid and old_credit, and read back after
     * the splash has run.
     */
    private static SharedPreferences userInfo() {
        return context().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * Runs queued work until next(activity) yields an intent, then returns it. The one-element
     * array lets the lambda store what it found, since a lambda may only capture effectively final
     * locals.
     */
    private static Intent awaitNext(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = next(activity)) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /**
     * Builds a fresh Home with no intent, taken through create, start and resume. Its sign-in
     * state is whatever the preferences hold at that moment.
     */
    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The slides' pictures, as a user sees them paging through the slider. */
    private static Set<String> slides(SliderLayout slider) {
        // A set, so slide order and repeated pictures don't matter. The loop runs once per
        // indicator dot: it reads the current slide, then steps on without smooth scrolling.
        // String.valueOf turns a null url into "null".
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < slider.getPagerIndicator().getChildCount(); i++) {
            urls.add(String.valueOf(slider.getCurrentSlider().getUrl()));
            slider.moveNextPosition(false);
        }
        return urls;
    }

    @Test
    public void splashWithStoredSessionRefreshesCreditAndGoesHome() {
        grantLocation();
        Map<String, String> budi = signIn("budi@contoh.id");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The credit refresh happens after a server reply, so the test waits for old_credit to
        // appear before comparing it with the credit that the sign-in returned.
        idleUntil(() -> userInfo().contains("old_credit"));
        assertEquals(budi.get("credit"), userInfo().getString("old_credit", null));
        Intent home = awaitNext(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Starting Home is not enough; the splash must also finish itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithUnknownSessionEndsItAndSaysSo() {
        grantLocation();
        // A session that was not made through signIn, so the server does not know it. old_credit
        // is seeded to check that it is dropped along with the token.
        userInfo().edit().putString("token", "0123456789abcdef").putString("userid", "1")
                .putString("old_credit", "777").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The toast follows the server's reply, so the test waits for one to exist before checking
        // its text.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Deposit gagal!", ShadowToast.getTextOfLatestToast());
        assertFalse(userInfo().contains("token"));
        assertFalse(userInfo().contains("old_credit"));
        // Even after the session is ended, the splash still goes on to Home.
        assertEquals(HomeActivity.class.getName(), awaitNext(splash).getComponent().getClassName());
    }

    @Test
    public void updateLocationServiceGivesTheDevicePosition() {
        // Reset so that the -6.2 read later can only come from the fix given in this test.
        GetJekApplication.currentLat = 0;
        GetJekApplication.currentLng = 0;
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled because fixes arrive through GPS first and, later, through
        // the network provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The device already has a fix when the splash, with the permissions granted, starts
        // the service: the app takes it at once, then follows the new fixes.
        moveTo(lm, LocationManager.GPS_PROVIDER, -6.2, 106.8);
        grantLocation();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash only requests the service. Robolectric records that intent without running
        // the service, so the test builds the service from the same intent and drives create and
        // startCommand itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<UpdateLocationService> service =
                Robolectric.buildService(UpdateLocationService.class, started).create().startCommand(0, 1);
        // -6.2 is set right after startCommand, before any new fix arrives, so the service must
        // take the last known location when it starts.
        assertEquals(-6.2, GetJekApplication.currentLat, 1e-9);
        moveTo(lm, LocationManager.GPS_PROVIDER, -6.1754, 106.8272);
        assertEquals(-6.1754, GetJekApplication.currentLat, 1e-9);
        assertEquals(106.8272, GetJekApplication.currentLng, 1e-9);
        // The fix is also saved to preferences as text, so -6.1754 comes back as the string
        // "-6.1754".
        Map<?, ?> saved = UserPreferences.getUserLocation(context());
        assertEquals("-6.1754", saved.get("lat"));
        assertEquals("106.8272", saved.get("lng"));

        // A zero fix means none and is not taken.
        moveTo(lm, LocationManager.NETWORK_PROVIDER, 0, 0);
        assertEquals(-6.1754, GetJekApplication.currentLat, 1e-9);
        service.destroy();
    }

    /**
     * Idling the main looper runs any delivery queued on it, so the coordinates are current when
     * moveTo returns.
     */
    private static void moveTo(LocationManager lm, String provider, double lat, double lng) {
        shadowOf(lm).simulateLocation(location(provider, lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time and elapsed-realtime stamps are set because a Location without them counts as
     * incomplete on Android.
     */
    private static Location location(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void newsSliderShowsTheServersSlides() {
        HomeActivity home = home();
        SliderLayout slider = home.findViewById(R.id.slider);
        // The slider fills only after the news reply arrives. There is one indicator dot per
        // slide, which gives the count to wait for.
        idleUntil(() -> slider.getPagerIndicator().getChildCount() > 0);
        Set<String> expected = new HashSet<>();
        // Each expected picture is the server's news picture path prefixed with Constants.rootUrl.
        for (Map<String, String> n : server.news) expected.add(Constants.rootUrl + n.get("picture"));
        assertEquals(expected, slides(slider));
    }

    @Test
    public void newsSliderShowsTheDefaultPictureWithTheServerDown() {
        // The shared server stops listening, then comes back with the same state for the rest.
        server.stop();
        try {
            HomeActivity home = home();
            SliderLayout slider = home.findViewById(R.id.slider);
            idleUntil(() -> slider.getPagerIndicator().getChildCount() > 0);
            // With no reply, the slider holds exactly one slide, and its url is null.
            assertEquals(1, slider.getPagerIndicator().getChildCount());
            assertNull(slider.getCurrentSlider().getUrl());
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // fails.
            server.restart();
        }
    }

    @Test
    public void eachOptionOpensItsScreen() {
        HomeActivity home = home();
        // The four arrays run in parallel: entry i holds an option's layout, the screen it opens,
        // its label and the title expected there. Options 2 and 5 both open CategoryActivity and
        // differ only in the title they lead to.
        int[] options = {R.id.home_option1_layout, R.id.home_option2_layout, R.id.home_option3_layout,
                R.id.home_option4_layout, R.id.home_option5_layout, R.id.home_option6_layout};
        Class<?>[] screens = {RideActivity.class, CategoryActivity.class, SendActivity.class,
                TaxiActivity.class, CategoryActivity.class, ApotikActivity.class};
        String[] labels = {"Ojek", "Makanan", "Kirim", "Taksi", "Belanja", "Travel"};
        // What the category screen shows for the service id the option wrote.
        String[] titles = {null, "Food", null, null, "Belanja", null};
        for (int i = 0; i < options.length; i++) {
            LinearLayout option = home.findViewById(options[i]);
            // The label is read from the layout's second child, so each option layout must keep
            // its text view at index 1.
            assertEquals(labels[i], ((TextView) option.getChildAt(1)).getText().toString());
            option.performClick();
            // The intent is read right after the click with no idling, so each option must start
            // its screen synchronously.
            Intent intent = next(home);
            // The label serves as the assertion message and names the option that failed.
            assertEquals(labels[i], screens[i].getName(), intent.getComponent().getClassName());
            if (titles[i] != null) {
                // The category screen is built from the very intent the option sent, so its title
                // depends only on what that option put in the intent.
                CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
                TextView title = category.findViewById(R.id.toolbar_title);
                assertEquals(labels[i], titles[i], title.getText().toString());
            }
        }
    }

    @Test
    public void optionsMenuOpensMenuAndLogsOrSignUpBySignInState() {
        // Signed out, the log and credit items both lead to sign-up rather than their own screens,
        // while settings opens the menu.
        HomeActivity signedOut = home();
        shadowOf(signedOut).clickMenuItem(R.id.action_settings);
        assertEquals(MenuActivity.class.getName(), next(signedOut).getComponent().getClassName());
        shadowOf(signedOut).clickMenuItem(R.id.action_log);
        assertEquals(SignUpActivity.class.getName(), next(signedOut).getComponent().getClassName());
        shadowOf(signedOut).clickMenuItem(R.id.action_credit);
        assertEquals(SignUpActivity.class.getName(), next(signedOut).getComponent().getClassName());

        // A new Home is built after signing in rather than reusing the first one.
        signIn("budi@contoh.id");
        HomeActivity signedIn = home();
        shadowOf(signedIn).clickMenuItem(R.id.action_log);
        assertEquals(LogsActivity.class.getName(), next(signedIn).getComponent().getClassName());
        shadowOf(signedIn).clickMenuItem(R.id.action_credit);
        assertEquals(CreditActivity.class.getName(), next(signedIn).getComponent().getClassName());
    }

    @Test
    public void backTwiceExitsButOnceDoesNot() {
        HomeActivity home = home();
        // The first press only shows the toast.
        home.onBackPressed();
        assertEquals("Klik BACK dua kali untuk exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        settle(2500); // the two seconds pass without a second press
        assertFalse(home.isFinishing());

        // Once the two seconds have passed, a press counts as a first press again, so two more
        // presses are needed to finish.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}

/*
 * Drives the ordering screens under Robolectric against the test server, with the device held at a
 * fixed GPS position in Bandung and a geocoder shadow that names only registered points. Each test
 * adds its own drivers and customers and opens a form. It fills both ends through the location
 * picker (pick with CURRENT or pan), waits for route and fare with routeAndFare, and checks the
 * intent the form hands to the summary screen. Later tests place orders from the summary and
 * follow the waiting screen through countdown, reorder, cancellation and driver approval, checking
 * server rows and stored preferences. Geocoder names, the static position and the server lists
 * outlive a test, so setup registers them again and changes are undone in finally blocks.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quameto.forcustomers.service.CountDownService;
import com.quameto.forcustomers.service.MessagingService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Ordering a ride, a parcel and a taxi: picking points, route and price, the order form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderingTest.NamingGeocoder.class)
public class OrderingTest extends AppTest {

    // The device stands in Bandung, away from the seed data; every test brings its own drivers.
    static final double[] HERE = {-6.91750, 107.60980};
    /**
     * BRAGA lies about 1.5 km north of HERE and DAGO about 3.6 km, so routes to them give distinct
     * distances and fares.
     */
    static final double[] BRAGA = {-6.90400, 107.61000};
    static final double[] DAGO = {-6.88500, 107.61300};

    /** The device's geocoder: knows the names of the points a test gives it, no others. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Keyed by key(lat, lng). It is static so the shadow Robolectric creates and the test
         * helpers read one map, and entries stay from test to test.
         */
        static final Map<String, String[]> names = new ConcurrentHashMap<>();

        static void name(double[] point, String line0, String line1) {
            names.put(key(point[0], point[1]), new String[]{line0, line1});
        }

        static String key(double lat, double lng) {
            // Formats to five decimals in Locale.US so the separator is always a dot: HERE gives
            // "-6.91750,107.60980". A camera target is named only if it rounds to a registered
            // point.
            return String.format(Locale.US, "%.5f,%.5f", lat, lng);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> list = new ArrayList<>();
            String[] lines = names.get(key(lat, lng));
            // An unregistered point gives an empty list, not null, and the picker must then treat
            // the point as not yet named.
            if (lines != null) {
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, lines[0]);
                // The second line may be null, because pickAPannedPointOnlyOnceItHasAName
                // registers a one-line address.
                a.setAddressLine(1, lines[1]);
                a.setLatitude(lat);
                a.setLongitude(lng);
                list.add(a);
            }
            return list;
        }
    }

    /** The phone's contacts: one phone row for any query. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection. Every query, including the lookup of a picked
         * contact's data URI, gets the same single row, so the number read is always 081311112222.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            c.addRow(new Object[]{"081311112222", "Ibu Sari"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void deviceInBandung() {
        grantLocation();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both the enabled provider and its last known location are set, so a screen asking the
        // location manager finds HERE.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HERE[0]);
        fix.setLongitude(HERE[1]);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Background tasks (the geocoding) run at once when started: each camera move is named before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static position is set too. positionForgotten puts it back to 0 afterwards so no
        // test inherits it.
        GetJekApplication.currentLat = HERE[0];
        GetJekApplication.currentLng = HERE[1];
        // put overwrites, so this also undoes any other name an earlier test gave one of these
        // points.
        NamingGeocoder.name(HERE, "Jl. Asia Afrika 8", "Bandung");
        NamingGeocoder.name(BRAGA, "Jl. Braga 10", "Bandung");
        NamingGeocoder.name(DAGO, "Jl. Dago 100", "Bandung");
    }

    @After
    public void positionForgotten() {
        GetJekApplication.currentLat = 0;
        GetJekApplication.currentLng = 0;
    }

    // ------------------------------------------------------------------ helpers

    /** An id after every id in the list, from the floor up. */
    private static String freshId(List<Map<String, String>> list, String key, long floor) {
        // Starts at the floor and rises to the largest id present: ids 7001 and 7003 give 7004,
        // and an empty list gives 7001. An id that isn't a number throws NumberFormatException.
        long max = floor;
        for (Map<String, String> row : list) max = Math.max(max, Long.parseLong(row.get(key)));
        return String.valueOf(max + 1);
    }

    /** A new free driver of this kind at the point, on the server. */
    private static Map<String, String> driver(String kind, double lat, double lng) {
        // The id is chosen and the row added under one lock on the list, so no other synchronized
        // adder can take the same id in between.
        synchronized (server.drivers) {
            Map<String, String> d = new LinkedHashMap<>();
            // Name, email and phone all derive from the id, so each driver's are distinct;
            // hasMarker matches on the name.
            d.put("userid", freshId(server.drivers, "userid", 7000));
            d.put("name", "Supir " + kind + " " + d.get("userid"));
            d.put("email", "supir" + d.get("userid") + "@contoh.id");
            d.put("phone", "0813" + d.get("userid"));
            d.put("gender", "m");
            d.put("picture", "images/driver.png");
            // kind separates the services; the taxi test checks that a ride driver is not drawn on
            // the taxi form.
            d.put("kind", kind);
            // Coordinates are kept as strings. hasMarker parses them back and compares exactly,
            // which holds because String.valueOf and Double.parseDouble round-trip a double.
            d.put("lat", String.valueOf(lat));
            d.put("lng", String.valueOf(lng));
            d.put("location", "Bandung");
            server.drivers.add(d);
            return d;
        }
    }

    /** A new user on the server with this credit. */
    private static Map<String, String> customer(long credit) {
        synchronized (server.users) {
            Map<String, String> u = new LinkedHashMap<>();
            // Customer ids start above 9000. credit is a string in this same map, and
            // summaryPlacesTheOrderAndStartsWaiting reads it back after the server has charged the
            // order.
            u.put("userid", freshId(server.users, "userid", 9000));
            u.put("name", "Pelanggan " + u.get("userid"));
            u.put("email", "pelanggan" + u.get("userid") + "@contoh.id");
            u.put("phone", "0857" + u.get("userid"));
            u.put("gender", "m");
            u.put("credit", String.valueOf(credit));
            server.users.add(u);
            return u;
        }
    }

    private static GoogleMap map(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getGoogleMap();
    }

    private static boolean hasMarker(GoogleMap map, Map<String, String> driver) {
        // A marker counts only if its title is the driver's name and its position equals the
        // stored coordinates exactly. A marker placed at rounded coordinates would not match.
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals(driver.get("name"))
                    && m.getPosition().latitude == Double.parseDouble(driver.get("lat"))
                    && m.getPosition().longitude == Double.parseDouble(driver.get("lng"))) return true;
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Forgets the activities started so far. */
    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Clicks the view, runs the picker it opens with the user's action there and hands its result back. */
    private static Intent pick(Activity caller, int field, Consumer<PickLocationActivity> how) {
        // The caller is drained first, so the intent read after the click is the picker just
        // opened and not an earlier start.
        drain(caller);
        caller.findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PickLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        PickLocationActivity picker = Robolectric.buildActivity(PickLocationActivity.class, started.intent).setup().get();
        // The picker first names the device position; acting before that could find the address
        // view not yet filled.
        idleUntil(() -> text(picker, R.id.pick_location_address_textView).startsWith("Jl. Asia Afrika 8"));
        how.accept(picker);
        // Only a finished picker has a result to hand back, and its result code must be RESULT_OK.
        idleUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The caller gets the picker's result through the same intent it started, as
        // onActivityResult would deliver it.
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
        return result;
    }

    /**
     * Chooses the device position by clicking the current-location row; the result's location_type
     * is 0.
     */
    private static final Consumer<PickLocationActivity> CURRENT =
            p -> p.findViewById(R.id.pick_location_current_location_layout).performClick();

    private static Consumer<PickLocationActivity> pan(double[] point) {
        return p -> {
            // Moving the camera to zoom 17 over the point triggers a geocode, which the direct
            // executor runs on the spot.
            map(p, R.id.pick_location_map_fragment).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point[0], point[1]), 17));
            // Looks up the registered first line; a point with no registered name throws
            // NullPointerException here.
            String name = NamingGeocoder.names.get(NamingGeocoder.key(point[0], point[1]))[0];
            idleUntil(() -> text(p, R.id.pick_location_address_textView).startsWith(name));
            // The info window is clicked only after the name shows. An earlier click only gives a
            // searching toast and keeps the picker open.
            p.findViewById(R.id.pick_location_custom_infowindow_layout).performClick();
        };
    }

    /**
     * Straight-line distance from Location.distanceBetween, turned from metres into km: HERE to
     * BRAGA comes to about 1.5 km.
     */
    private static double km(double[] a, double[] b) {
        float[] d = new float[1];
        Location.distanceBetween(a[0], a[1], b[0], b[1], d);
        return d[0] / 1000.0;
    }

    /** The fare of the service's tariff on the server for these metres. */
    private static long fare(String service, long metres) {
        // The last matching tariff row wins. With no row for the service, t stays null and the
        // next line throws.
        Map<String, String> t = null;
        for (Map<String, String> row : server.tariffs) if (row.get("service").equals(service)) t = row;
        // Only kilometres past first_distance cost extra, and each one begun counts whole. With
        // 8000 for the first 2 km and 2000 a km after, 3400 m gives ceil(1.4) = 2 extra km, so
        // 8000 + 2 × 2000 = 12000. 1500 m gives 0 extra km, so 8000.
        long extra = (long) Math.ceil(Math.max(0, metres / 1000.0 - Long.parseLong(t.get("first_distance"))));
        return Long.parseLong(t.get("first_price")) + extra * Long.parseLong(t.get("per_km"));
    }

    /** Waits for the route and the fare, checks them against the two points; returns the metres. */
    private static long routeAndFare(Activity form, String service, double[] from, double[] to) {
        // Waits for both the result layout and a fare other than the zero text, because the layout
        // can show before the fare arrives.
        idleUntil(() -> form.findViewById(R.id.order_result_layout).getVisibility() == View.VISIBLE
                && !text(form, R.id.order_price_textView).equals("TARIF: Rp 0,-"));
        String shown = text(form, R.id.order_distance_textView);
        // The label and the KM unit are stripped and the rest is parsed. The value must be within
        // 1% of the straight line between the two points given, which proves the route of these
        // points was used.
        double km = Double.parseDouble(shown.replace("ESTIMASI: ", "").replace("KM", ""));
        assertEquals(km(from, to), km, km(from, to) * 0.01);
        // Metres are rounded from the shown km, so the expected fare is computed from what the
        // screen shows.
        long metres = Math.round(km * 1000);
        // Locale.FRANCE groups thousands with a space character, so a fare of 12000 is expected as
        // "TARIF: Rp 12 000,-" with that locale's separator.
        assertEquals("TARIF: Rp " + NumberFormat.getInstance(Locale.FRANCE).format(fare(service, metres)) + ",-",
                text(form, R.id.order_price_textView));
        return metres;
    }

    private static String validationMessage(Activity form) {
        // Pressing order on an incomplete form must show a dialog. Its message is read and the
        // dialog dismissed, so the next call finds a new one.
        form.findViewById(R.id.order_order_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static void fill(Activity form, String detail, String phone) {
        ((TextView) form.findViewById(R.id.order_from_detail_editText)).setText(detail);
        // A null phone leaves the recipient number as it is, which the parcel test needs after the
        // contact pick.
        if (phone != null) ((TextView) form.findViewById(R.id.order_to_phone_detail_editText)).setText(phone);
    }

    private static Intent orderSummary(Activity form) {
        // The button must be enabled, and the form is drained, so the only intent read afterwards
        // comes from this press.
        assertTrue(form.findViewById(R.id.order_order_button).isEnabled());
        drain(form);
        form.findViewById(R.id.order_order_button).performClick();
        Intent summary = next(form);
        assertEquals(OrderSummaryActivity.class.getName(), summary.getComponent().getClassName());
        return summary;
    }

    // ------------------------------------------------------------------ ride, parcel, taxi

    @Test
    public void rideFromHereToAPannedPointAsGuestThenSignedIn() {
        Map<String, String> near = driver("ride", HERE[0] + 0.01, HERE[1]);
        RideActivity ride = Robolectric.buildActivity(RideActivity.class).setup().get();
        GoogleMap map = map(ride, R.id.order_map_fragment);
        idleUntil(() -> hasMarker(map, near));
        // With no point picked yet, ordering shows only the validation message.
        assertEquals("Mohon lengkapi form dengan isian yang valid", validationMessage(ride));

        pick(ride, R.id.order_from_editText, CURRENT);
        pick(ride, R.id.order_to_editText, pan(BRAGA));
        assertEquals("Jl. Asia Afrika 8, Bandung", text(ride, R.id.order_from_editText));
        assertEquals("Jl. Braga 10, Bandung", text(ride, R.id.order_to_editText));
        // Tariff "0" is the one this ride's fare is checked against.
        long metres = routeAndFare(ride, "0", HERE, BRAGA);

        fill(ride, "Depan hotel", "081299990000");
        // A guest pressing order is sent to sign-up for a result with request code 9. The form is
        // drained first so this is the only start read.
        drain(ride);
        ride.findViewById(R.id.order_order_button).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(ride).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(9, signUp.requestCode);

        signIn("budi@contoh.id");
        // Signing in and returning RESULT_OK lets the next press lead to the summary with
        // everything filled so far kept.
        shadowOf(ride).receiveResult(signUp.intent, Activity.RESULT_OK, null);
        Intent summary = orderSummary(ride);
        assertEquals("0", summary.getStringExtra("service"));
        assertEquals("c-order0", summary.getStringExtra("api_endpoint"));
        assertEquals("" + fare("0", metres), summary.getStringExtra("price"));
        assertEquals(metres, summary.getLongExtra("distance", 0));
        // Coordinates travel as strings built with "" +, so they must match Double.toString of the
        // picked point exactly.
        assertEquals("" + HERE[0], summary.getStringExtra("lat_from"));
        assertEquals("" + HERE[1], summary.getStringExtra("lng_from"));
        assertEquals("" + BRAGA[0], summary.getStringExtra("lat_to"));
        assertEquals("" + BRAGA[1], summary.getStringExtra("lng_to"));
        assertEquals("Depan hotel", summary.getStringExtra("location_detail_from"));
        assertEquals("081299990000", summary.getStringExtra("phone"));
        assertNotNull(summary.getStringExtra("duration"));

        // Another destination: until its own fare comes the earlier one can't be ordered.
        pick(ride, R.id.order_to_editText, pan(DAGO));
        assertEquals("Mohon lengkapi form dengan isian yang valid", validationMessage(ride));
        assertEquals("" + fare("0", routeAndFare(ride, "0", HERE, DAGO)), orderSummary(ride).getStringExtra("price"));
    }

    /** The stub's time text of a straight route at 30 km/h (500 m a minute). */
    private static String minutes(long metres) {
        // 500 m a minute, rounded to whole minutes: 3400 m is 6.8, shown as "7 mins", and 1200 m
        // is 2.4, shown as "2 mins".
        return Math.round(metres / 500.0) + " mins";
    }

    @Test
    public void rideToTheCurrentPositionRoutesThereFromThePannedPickup() {
        // The only ride driver at the panned pickup, so the order placed below must go to it.
        Map<String, String> atBraga = driver("ride", BRAGA[0], BRAGA[1]);
        signIn(customer(50000).get("email"));
        ActivityController<RideActivity> controller = Robolectric.buildActivity(RideActivity.class).setup();
        RideActivity ride = controller.get();
        pick(ride, R.id.order_from_editText, pan(BRAGA));
        Intent to = pick(ride, R.id.order_to_editText, CURRENT);
        // Picking the current position as destination returns location_type 0.
        assertEquals(0, to.getIntExtra("location_type", -1));
        // Not (0,0): the route and the fare are those of the way from the pickup to the device.
        long metres = routeAndFare(ride, "0", BRAGA, HERE);

        // Back on the form the map is set up again: the panned pickup stays.
        controller.pause().resume();
        // Idling lets whatever the resume posts finish before the form is filled.
        shadowOf(Looper.getMainLooper()).idle();
        fill(ride, "Depan toko", "081299990000");
        placeOrder(Robolectric.buildActivity(OrderSummaryActivity.class, orderSummary(ride)).setup().get());
        // The server row is found through the active order id the app stored. It must keep BRAGA
        // as pickup even after the resume.
        Map<String, String> o = order(activeOrder());
        assertEquals("" + BRAGA[0], o.get("lat_from"));
        assertEquals("" + BRAGA[1], o.get("lng_from"));
        assertEquals(atBraga.get("userid"), o.get("driver"));
        // The duration stored for the order is the time text of the measured metres.
        assertEquals(minutes(metres), prefs("order_info_" + activeOrder()).getString("duration", null));
    }

    @Test
    public void parcelWithTheRecipientFromContacts() {
        Map<String, String> near = driver("send", HERE[0] - 0.01, HERE[1]);
        signIn("budi@contoh.id");
        // Registers the one-row provider under the contacts authority, so the screen's lookup
        // after the pick reads 081311112222.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();
        GoogleMap map = map(send, R.id.order_map_fragment);
        idleUntil(() -> hasMarker(map, near));
        assertEquals("Mohon lengkapi form dengan isian yang valid", validationMessage(send));

        pick(send, R.id.order_from_editText, CURRENT);
        pick(send, R.id.order_to_editText, pan(BRAGA));
        long metres = routeAndFare(send, "0", HERE, BRAGA);

        send.findViewById(R.id.contact_pickButton).performClick();
        ShadowActivity.IntentForResult contacts = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
        // The data URI returned is arbitrary, since the provider answers any query with its single
        // row.
        shadowOf(send).receiveResult(contacts.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/42")));
        assertEquals("081311112222", text(send, R.id.order_to_phone_detail_editText));

        // null keeps the number the contact pick filled in.
        fill(send, "Rumah pagar hijau", null);
        Intent summary = orderSummary(send);
        assertEquals("2", summary.getStringExtra("service"));
        assertEquals("c-order2", summary.getStringExtra("api_endpoint"));
        assertEquals("" + fare("0", metres), summary.getStringExtra("price"));
        assertEquals("081311112222", summary.getStringExtra("phone"));
        assertEquals(metres, summary.getLongExtra("distance", 0));
        assertEquals(minutes(metres), summary.getStringExtra("duration"));
        assertEquals("" + BRAGA[0], summary.getStringExtra("lat_to"));

        // A new pickup after the destination: the way and the fare are measured from it.
        pick(send, R.id.order_from_editText, pan(DAGO));
        // Measured now from DAGO to BRAGA, which shows the route was worked out again from the new
        // pickup.
        metres = routeAndFare(send, "0", DAGO, BRAGA);
        summary = orderSummary(send);
        assertEquals("" + fare("0", metres), summary.getStringExtra("price"));
        assertEquals("" + DAGO[0], summary.getStringExtra("lat_from"));
    }

    @Test
    public void taxiWithTaxiDriversAndTaxiFare() {
        Map<String, String> taxi = driver("taxi", HERE[0], HERE[1] - 0.01);
        // A taxi and a ride driver are both near HERE, but only the taxi may appear on this form.
        Map<String, String> bike = driver("ride", HERE[0], HERE[1] - 0.02);
        signIn("budi@contoh.id");
        TaxiActivity form = Robolectric.buildActivity(TaxiActivity.class).setup().get();
        GoogleMap map = map(form, R.id.order_map_fragment);
        idleUntil(() -> hasMarker(map, taxi));
        // Checked once the taxi marker is up, so the ride driver had the same chance to be drawn.
        assertFalse(hasMarker(map, bike));
        // The first marker carries the taxi icon resource.
        assertEquals(R.drawable.taximarker, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals("Mohon lengkapi form dengan isian yang valid", validationMessage(form));

        pick(form, R.id.order_from_editText, CURRENT);
        pick(form, R.id.order_to_editText, pan(BRAGA));
        // The taxi fare is checked against tariff "4".
        long metres = routeAndFare(form, "4", HERE, BRAGA);

        fill(form, "Lobi hotel", "081299990000");
        Intent summary = orderSummary(form);
        assertEquals("4", summary.getStringExtra("service"));
        assertEquals("c-order4", summary.getStringExtra("api_endpoint"));
        assertEquals("" + fare("4", metres), summary.getStringExtra("price"));
        assertEquals(metres, summary.getLongExtra("distance", 0));
        assertEquals(minutes(metres), summary.getStringExtra("duration"));
        assertEquals("" + HERE[0], summary.getStringExtra("lat_from"));
        assertEquals("" + BRAGA[1], summary.getStringExtra("lng_to"));
    }

    @Test
    public void taxiFromAPannedPickupForgetsAnEarlierFareAndEarlierDrivers() {
        Map<String, String> taxi = driver("taxi", HERE[0] + 0.01, HERE[1]);
        signIn("budi@contoh.id");
        ActivityController<TaxiActivity> controller = Robolectric.buildActivity(TaxiActivity.class).setup();
        TaxiActivity form = controller.get();
        GoogleMap map = map(form, R.id.order_map_fragment);
        idleUntil(() -> hasMarker(map, taxi));
        pick(form, R.id.order_from_editText, pan(BRAGA));
        // Pickup panned to BRAGA and destination set to the device position, the reverse of the
        // usual order.
        pick(form, R.id.order_to_editText, CURRENT);
        routeAndFare(form, "4", BRAGA, HERE);
        fill(form, "Lobi hotel", "081299990000");
        // The destination is the device's position: the panned pickup stays.
        assertEquals("" + BRAGA[0], orderSummary(form).getStringExtra("lat_from"));

        // The way to another destination can't be looked up: the earlier fare can't be ordered.
        server.stop();
        // With the server stopped the route lookup fails. The restart sits in finally so a failed
        // assertion still leaves later tests with a server.
        try {
            pick(form, R.id.order_to_editText, pan(DAGO));
            assertEquals("Mohon lengkapi form dengan isian yang valid", validationMessage(form));
        } finally {
            server.restart();
        }

        // The taxis near the device go off duty: the next answer has none, and the fare says so.
        List<Map<String, String>> offDuty = new ArrayList<>();
        // Collects every taxi within 11 km of HERE, this test's own and any other in the shared
        // list, so the next driver fetch returns none.
        for (Map<String, String> d : server.drivers) {
            double[] at = {Double.parseDouble(d.get("lat")), Double.parseDouble(d.get("lng"))};
            if (d.get("kind").equals("taxi") && km(HERE, at) < 11) offDuty.add(d);
        }
        server.drivers.removeAll(offDuty);
        try {
            // Pausing and resuming makes the form fetch drivers again; the old taxi marker must
            // then go away.
            controller.pause().resume();
            idleUntil(() -> !hasMarker(map, taxi));
            pick(form, R.id.order_to_editText, pan(DAGO));
            routeAndFare(form, "4", BRAGA, DAGO);
            // The fare still arrives, and then a toast says that no driver is near.
            idleUntil(() -> "Tidak ada driver di sekitar Anda".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Tidak ada driver di sekitar Anda", ShadowToast.getTextOfLatestToast());
        } finally {
            // The removed drivers are put back whatever happens, because later tests share the
            // list.
            server.drivers.addAll(offDuty);
        }
    }

    // ------------------------------------------------------------------ picking a location

    private static PickLocationActivity picker() {
        // Opened without an intent. Returns once the picker has named the device position.
        PickLocationActivity p = Robolectric.buildActivity(PickLocationActivity.class).setup().get();
        idleUntil(() -> text(p, R.id.pick_location_address_textView).startsWith("Jl. Asia Afrika 8"));
        return p;
    }

    @Test
    public void pickTheCurrentPosition() {
        // Opened before any fix: the fix comes while the screen is open.
        GetJekApplication.currentLat = 0;
        GetJekApplication.currentLng = 0;
        // Naming HERE now depends on the location manager set up in deviceInBandung, because the
        // static position was zeroed.
        PickLocationActivity p = picker();
        CURRENT.accept(p);
        idleUntil(p::isFinishing);
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(0, result.getIntExtra("location_type", -1));
        assertEquals("Jl. Asia Afrika 8, Bandung", result.getStringExtra("location_name"));
        // The result carries coordinates as doubles; the 1e-9 tolerance allows for nothing beyond
        // representation noise.
        assertEquals(HERE[0], result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(HERE[1], result.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void pickASearchedPlace() {
        Map<String, String> monas = null;
        // Finds the place in the server's list; if it is absent, monas stays null and the next
        // line throws.
        for (Map<String, String> place : server.places) if (place.get("place_id").equals("place-monas")) monas = place;
        double[] point = {Double.parseDouble(monas.get("lat")), Double.parseDouble(monas.get("lng"))};
        // The place's coordinates get a name so the picker can label the selected point.
        NamingGeocoder.name(point, "Jl. Medan Merdeka", "Jakarta Pusat");
        PickLocationActivity p = picker();

        ((TextView) p.findViewById(R.id.pick_location_search_editText)).setText("monumen");
        ListView suggestions = p.findViewById(R.id.pick_location_listView);
        idleUntil(() -> suggestions.getAdapter().getCount() > 0);
        assertEquals("Monumen Nasional, Gambir, Jakarta Pusat", suggestions.getAdapter().getItem(0));

        ((AutocompleteSupportFragment) p.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment))
                .selectPlace(Place.builder().setId("place-monas").setName("Monumen Nasional").build());
        idleUntil(() -> text(p, R.id.pick_location_address_textView).startsWith("Jl. Medan Merdeka"));
        // A searched place is shown at zoom 15, where pan uses 17.
        assertEquals(15f, map(p, R.id.pick_location_map_fragment).getCameraPosition().zoom, 0f);
        p.findViewById(R.id.pick_location_custom_infowindow_layout).performClick();
        Intent result = shadowOf(p).getResultIntent();
        // location_type 1 marks a point chosen by search or panning, against 0 for the current
        // position.
        assertEquals(1, result.getIntExtra("location_type", -1));
        assertEquals("Jl. Medan Merdeka, Jakarta Pusat", result.getStringExtra("location_name"));
        assertEquals(point[0], result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(point[1], result.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void pickAPannedPointOnlyOnceItHasAName() {
        // This geocoder gives the whole address in its first line.
        NamingGeocoder.name(BRAGA, "Jl. Braga 10, Bandung", null);
        PickLocationActivity p = picker();
        GoogleMap map = map(p, R.id.pick_location_map_fragment);
        // (-6.95, 107.65) has no registered name, so the geocoder returns an empty list and the
        // picker has no address.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.95, 107.65), 17));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking then only shows the searching toast, and the picker stays open.
        p.findViewById(R.id.pick_location_custom_infowindow_layout).performClick();
        assertEquals("Mencari lokasi...", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());

        pan(BRAGA).accept(p);
        // Once BRAGA is named, the click inside pan finishes the picker at once.
        assertTrue(p.isFinishing());
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(1, result.getIntExtra("location_type", -1));
        // The one-line address comes back as it is, with nothing added for the null second line.
        assertEquals("Jl. Braga 10, Bandung", result.getStringExtra("location_name"));
        assertEquals(BRAGA[0], result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(BRAGA[1], result.getDoubleExtra("lng", 0), 1e-9);
    }

    // ------------------------------------------------------------------ summary, waiting

    private static Map<String, String> order(String id) {
        // Linear search by orderid. Returns null when the id is absent, so a caller that reads a
        // field then throws.
        for (Map<String, String> o : server.orders) if (o.get("orderid").equals(id)) return o;
        return null;
    }

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The summary of a ride from here to there as the ride screen hands it over. */
    private static OrderSummaryActivity rideSummary(double[] from) {
        // Only the start varies. Price, duration and the tariff extras are fixed values, and
        // distance is the straight line from the start to BRAGA in metres.
        Intent i = new Intent(context(), OrderSummaryActivity.class);
        i.putExtra("payment_type", "0");
        i.putExtra("payment_status", "0");
        i.putExtra("service", "0");
        i.putExtra("price", "12000");
        i.putExtra("lat_from", "" + from[0]);
        i.putExtra("lng_from", "" + from[1]);
        i.putExtra("lat_to", "" + BRAGA[0]);
        i.putExtra("lng_to", "" + BRAGA[1]);
        i.putExtra("location_from", "Jl. Asia Afrika 8, Bandung");
        i.putExtra("location_detail_from", "Depan hotel");
        i.putExtra("location_to", "Jl. Braga 10, Bandung");
        i.putExtra("location_detail_to", "");
        i.putExtra("phone", "081299990000");
        i.putExtra("note", "");
        i.putExtra("price_first", "8000");
        i.putExtra("price_next", "2000");
        i.putExtra("distance_first", "2");
        i.putExtra("distance_next", "2");
        i.putExtra("fem_only", "0");
        i.putExtra("distance", Math.round(km(from, BRAGA) * 1000));
        i.putExtra("duration", "3.4 km");
        // The cast selects the String overload of putExtra; a bare null would be ambiguous.
        i.putExtra("gcm_id", (String) null);
        i.putExtra("api_endpoint", "c-order0");
        i.putExtra("date_insert", "20250101_080000");
        return Robolectric.buildActivity(OrderSummaryActivity.class, i).setup().get();
    }

    /** Presses order on the summary; returns the waiting screen's intent. */
    private static Intent placeOrder(OrderSummaryActivity summary) {
        drain(summary);
        summary.findViewById(R.id.summary_order_button).performClick();
        // A one-element array lets the lambda store what it finds, since a captured local must be
        // effectively final.
        Intent[] waiting = new Intent[1];
        // Idles until the summary has started something, which must then be the waiting screen.
        idleUntil(() -> (waiting[0] = next(summary)) != null);
        assertEquals(WaitingActivity.class.getName(), waiting[0].getComponent().getClassName());
        return waiting[0];
    }

    private static String activeOrder() {
        // The id the app keeps for the order in progress, or an empty string when there is none.
        return prefs("order_info").getString("active_orderId", "");
    }

    /** Presses order and returns the dialog that answers. */
    private static androidx.appcompat.app.AlertDialog refusal(OrderSummaryActivity summary) {
        // Remembers the dialog already shown, so the wait ends only when a different one appears.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        summary.findViewById(R.id.summary_order_button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void summaryPlacesTheOrderAndStartsWaiting() {
        // Each summary test starts from its own offset north of HERE, so its own driver is nearest
        // that start and drivers from other tests are not.
        double[] from = {HERE[0] + 0.03, HERE[1]};
        Map<String, String> nearest = driver("ride", from[0], from[1]);
        Map<String, String> u = customer(30000);
        signIn(u.get("email"));
        OrderSummaryActivity summary = rideSummary(from);
        assertEquals("Rp 12000", text(summary, R.id.summary_price_textView));
        placeOrder(summary);

        String id = activeOrder();
        Map<String, String> o = order(id);
        assertEquals(u.get("userid"), o.get("userid"));
        assertEquals("0", o.get("service"));
        assertEquals("0", o.get("status"));
        // The order goes to the driver nearest the pickup.
        assertEquals(nearest.get("userid"), o.get("driver"));
        assertEquals("" + from[0], o.get("lat_from"));
        assertEquals("1", o.get("payment_status"));
        // The customer's credit drops by the order price, read from the same map the server
        // updated.
        assertEquals(String.valueOf(30000 - Long.parseLong(o.get("price"))), u.get("credit"));
        SharedPreferences stored = prefs("order_info_" + id);
        assertEquals(o.get("price"), stored.getString("price", null));
        assertEquals("Jl. Braga 10, Bandung", stored.getString("locationTo", null));
        // The stored duration is the summary's duration extra, passed through unchanged.
        assertEquals("3.4 km", stored.getString("duration", null));
        // Placing the order starts the countdown service.
        assertEquals(CountDownService.class.getName(), shadowOf(summary).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void summaryShowsTheServersRefusal() {
        double[] from = {HERE[0] + 0.04, HERE[1]};
        driver("ride", from[0], from[1]);
        // A customer with no credit, so the server refuses the order.
        Map<String, String> u = customer(0);
        signIn(u.get("email"));
        OrderSummaryActivity summary = rideSummary(from);
        drain(summary);

        // No token from the messaging service: the order button comes back for another try.
        FirebaseInstanceId.failure = new IOException("SERVICE_NOT_AVAILABLE");
        try {
            summary.findViewById(R.id.summary_order_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FirebaseInstanceId.failure = null;
        }
        // After the token failure, the order button is back and the progress bar hidden.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.summary_order_button).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.summary_order_progressBar).getVisibility());

        androidx.appcompat.app.AlertDialog dialog = refusal(summary);
        assertEquals("Saldo tidak cukup", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.summary_order_button).getVisibility());
        // A refusal starts no screen and stores no active order.
        assertNull(next(summary));
        assertEquals("", activeOrder());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the credit refusal keeps the user signed in.
        assertFalse(prefs("user_info").getString("token", "").isEmpty());

        // The session has ended on the server: closing its message ends it here too.
        server.sessions.remove(prefs("user_info").getString("token", ""));
        dialog = refusal(summary);
        assertEquals("session not found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the session message clears the token here and opens home, and the loop below
        // checks that no order of this user reached the server.
        assertEquals("", prefs("user_info").getString("token", ""));
        assertEquals(HomeActivity.class.getName(), next(summary).getComponent().getClassName());
        for (Map<String, String> o : server.orders) assertFalse(u.get("userid").equals(o.get("userid")));
    }

    @Test
    public void waitingCountsDownThenReordersToAnotherDriver() {
        double[] from = {HERE[0] + 0.05, HERE[1]};
        // Two ride drivers close together; the first sits exactly at the start and gets the order.
        Map<String, String> first = driver("ride", from[0], from[1]);
        Map<String, String> second = driver("ride", from[0] + 0.001, from[1]);
        signIn(customer(50000).get("email"));
        OrderSummaryActivity summary = rideSummary(from);
        Intent waitingIntent = placeOrder(summary);
        String id = activeOrder();
        assertEquals(first.get("userid"), order(id).get("driver"));

        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class, waitingIntent).setup().get();
        // The service is built from the intent the summary started and given onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(CountDownService.class, shadowOf(summary).getNextStartedService()).create().startCommand(0, 1);
        // One second of looper time shows 0:59, so the countdown starts at one minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:59", text(waiting, R.id.countDownTextView));
        // After a full 60 seconds the wait ends unanswered, the reorder button shows and the
        // service is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("Tidak ada jawaban", text(waiting, R.id.waiting_status_textView));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waiting_reorder_button).getVisibility());
        assertEquals(CountDownService.class.getName(), shadowOf(waiting).getNextStoppedService().getComponent().getClassName());

        // The server can't be reached: the reorder button comes back.
        server.stop();
        try {
            waiting.findViewById(R.id.waiting_reorder_button).performClick();
            // Waits until the failed request has put the button back; the restart in finally keeps
            // the server up for what follows.
            idleUntil(() -> waiting.findViewById(R.id.waiting_reorder_button).getVisibility() == View.VISIBLE);
        } finally {
            server.restart();
        }
        assertEquals(View.GONE, waiting.findViewById(R.id.waiting_progress_wheel).getVisibility());
        assertEquals("Tidak ada jawaban", text(waiting, R.id.waiting_status_textView));

        // A reorder that reaches the server restarts the countdown, marks the order as sent twice
        // and assigns the second driver.
        waiting.findViewById(R.id.waiting_reorder_button).performClick();
        assertEquals(CountDownService.class.getName(), shadowOf(waiting).getNextStartedService().getComponent().getClassName());
        idleUntil(() -> "2".equals(prefs("order_info_" + id).getString("sent", "")));
        assertEquals("2", order(id).get("sent"));
        assertEquals(second.get("userid"), order(id).get("driver"));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waiting_progress_wheel).getVisibility());
    }

    @Test
    public void waitingCancelsOnlyAfterConfirmation() {
        double[] from = {HERE[0] + 0.06, HERE[1]};
        driver("ride", from[0], from[1]);
        Map<String, String> u = customer(50000);
        signIn(u.get("email"));
        Intent waitingIntent = placeOrder(rideSummary(from));
        String id = activeOrder();
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class, waitingIntent).setup().get();

        // Back asks for confirmation first; declining keeps the screen open.
        waiting.onBackPressed();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apa anda ingin membatalkan pesanan?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isFinishing());

        waiting.findViewById(R.id.waiting_cancel_button).performClick();
        drain(waiting);
        // Confirming from the cancel button opens home with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // the waiting screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = next(waiting);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(waiting.isFinishing());
        idleUntil(() -> activeOrder().isEmpty());
        // The server marks the order with status 4, and the credit equals the starting 50000.
        assertEquals("4", order(id).get("status"));
        assertEquals("50000", u.get("credit"));
    }

    /** The driver accepts on the server and the push reaches the device. */
    private static void approve(String id) {
        // The order's status on the server is set to 1 before the push, so anything the app
        // fetches after the message sees the order accepted.
        order(id).put("status", "1");
        Map<String, String> data = new HashMap<>();
        data.put("message", "driver approval");
        data.put("driver", order(id).get("driver"));
        data.put("orderid", id);
        // The push is delivered by calling onMessageReceived directly on a created service,
        // carrying the approval data.
        MessagingService push = Robolectric.buildService(MessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void driverApprovalEndsTheWait() {
        // With the waiting screen in front, it tells of the approval and goes home.
        double[] from = {HERE[0] + 0.07, HERE[1]};
        driver("ride", from[0], from[1]);
        driver("ride", from[0] + 0.001, from[1]);
        signIn(customer(50000).get("email"));
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class, placeOrder(rideSummary(from))).setup().get();
        drain(waiting);
        approve(activeOrder());
        // The approval changes the status text and hides the cancel button.
        idleUntil(() -> text(waiting, R.id.waiting_status_textView).equals("Pemesanan diterima"));
        assertEquals(View.GONE, waiting.findViewById(R.id.waiting_cancel_button).getVisibility());
        // One second later the screen opens home and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), next(waiting).getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        // With the screen in the background, coming back to it opens the order's detail.
        ActivityController<WaitingActivity> back = Robolectric.buildActivity(WaitingActivity.class,
                placeOrder(rideSummary(from))).setup();
        // Stopped before the push, so the approval arrives while the screen is in the background.
        back.pause().stop();
        approve(activeOrder());
        shadowOf(Looper.getMainLooper()).idle();
        // Drained after the push, so only what the return to the screen starts is read.
        drain(back.get());
        back.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent detail = next(back.get());
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The order's detail screen is opened with order_status "0".
        assertEquals("0", detail.getStringExtra("order_status"));
    }
}

/*
 * Robolectric tests drive the food and shopping screens against a local test server whose clock,
 * availability and stored suggestions, orders and users the tests read or change. setUp saves the
 * server clock and the application's static position, clears the static product list, pins the
 * position and stores service 0 in preferences; tearDown puts clock and position back. Each test
 * builds an activity, waits with idleUntil for its asynchronous loads, reads lists through the
 * count, row and titles helpers and checks the intent that next returns. Outages stop the server
 * inside try/finally, so restart runs even when an assertion inside fails.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Food and shopping: home, partners, search, food categories, suggestions, catalog, checkout, cities. */
@RunWith(RobolectricTestRunner.class)
public class FoodShopTest extends AppTest {

    /**
     * Server clock as found before the test, restored in tearDown so a time set with at() does not
     * carry into later tests.
     */
    private Clock clock;
    /**
     * The application's static position as found, restored in tearDown because the tests overwrite
     * it.
     */
    private double lat, lng;

    @Before
    public void setUp() {
        // Saved before any test calls at(), which replaces server.clock with a fixed clock.
        clock = server.clock;
        lat = GetJekApplication.currentLat;
        lng = GetJekApplication.currentLng;
        // The product list is static and outlives each activity, so it is cleared here to keep one
        // test's products out of the next.
        GetJekApplication.allProducts.clear();
        // Pinned position that the tests' nearby results depend on; tests that need another
        // position overwrite it before building their activity.
        GetJekApplication.currentLat = -6.2;
        GetJekApplication.currentLng = 106.8;
        // Service 0 is written under "service_id" in the "value_apps" preferences; the city test
        // switches it to 1.
        service(0);
    }

    @After
    public void tearDown() {
        // Put back even when a test failed, because tearDown runs after every test.
        server.clock = clock;
        GetJekApplication.currentLat = lat;
        GetJekApplication.currentLng = lng;
    }

    @Test
    public void homeLoadsTheCityNearbyAndPopularPartnersAndOpensSearch() {
        // Near Gambir only partners of Jakarta Pusat are within the 10 km the screen asks for.
        GetJekApplication.currentLat = -6.15;
        GetJekApplication.currentLng = 106.84;
        // setup() takes the activity through create, start and resume, so its loads begin before
        // the views are read.
        CategoryActivity home = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        RecyclerView nearby = home.findViewById(R.id.nearestMerchantRecyvlerView);
        RecyclerView popular = home.findViewById(R.id.popularMerchantRecyvlerView);
        RecyclerView categories = home.findViewById(R.id.rvItem);
        SliderLayout slider = home.findViewById(R.id.slider);
        // The four views fill from separate requests, so the wait covers all of them rather than
        // just the first to arrive.
        idleUntil(() -> count(nearby) > 0 && count(popular) > 0 && count(categories) > 0 && slide(slider) != null);
        // Lets the repeated category loads finish, so the lists do not change under the assertions
        // that follow.
        settle(500); // the city's categories are loaded more than once

        Spinner cities = home.findViewById(R.id.citySpinner);
        assertEquals(3, cities.getCount());
        assertEquals("Jakarta Pusat", cities.getSelectedItem());
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Toko Sembako Makmur", "Kopi Senja"), titles(nearby));
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Toko Sembako Makmur"), titles(popular));
        assertEquals(List.of("Nasi & Lauk", "Kopi & Minuman", "Bakso & Mie"), titles(categories));
        // The slide shown first is only checked by its prefix, since which partner picture is on
        // show first is not fixed.
        assertTrue(slide(slider).startsWith(Constants.rootUrl + "images/partner"));

        home.findViewById(R.id.box_search).performClick();
        // The search intent carries the selected city's id and the service id 0 stored by setUp.
        Intent search = next(home);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1", search.getStringExtra("city_id"));
        assertEquals("0", search.getStringExtra("service_id"));

        // A city without food partners: the server answers comingsoon.
        cities.setSelection(2);
        // One-element array because a lambda can only write through an effectively final
        // reference; the assignment keeps the first non-null intent.
        Intent[] version = new Intent[1];
        idleUntil(() -> (version[0] = next(home)) != null);
        assertEquals(VersionActivity.class.getName(), version[0].getComponent().getClassName());
        assertEquals("Layanan ini segera hadir di kota Anda", version[0].getStringExtra("message"));
        // Bogor has no popular partners; back in Jakarta Pusat they show again.
        idleUntil(() -> popular.getVisibility() == View.GONE);
        // Popular partners are hidden when the selected city has none.
        assertEquals(View.GONE, popular.getVisibility());
        // Choosing index 0 again reloads that city, and the popular list and its heading come
        // back.
        cities.setSelection(0);
        idleUntil(() -> popular.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.popularMerchantTextView).getVisibility());
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Toko Sembako Makmur"), titles(popular));
    }

    @Test
    public void homeAmongPartnersOfTwoCitiesShowsAndSearchesTheNearestPartnersCityAlone() {
        // At the default position the nearest partner is of Jakarta Pusat, two of the six of Jakarta Selatan.
        CategoryActivity home = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Without an override the pinned position from setUp is used, where partners of two cities
        // are near.
        RecyclerView nearby = home.findViewById(R.id.nearestMerchantRecyvlerView);
        RecyclerView categories = home.findViewById(R.id.rvItem);
        idleUntil(() -> count(nearby) > 0 && count(categories) > 0);
        // The longer settle lets every load of the nearby list and categories finish before
        // counting.
        settle(1000);

        assertEquals("Jakarta Pusat", ((Spinner) home.findViewById(R.id.citySpinner)).getSelectedItem());
        // Six nearby rows while the spinner stays on one city: the nearby list is not limited to
        // that city.
        assertEquals(6, count(nearby));
        assertEquals(List.of("Nasi & Lauk", "Kopi & Minuman", "Bakso & Mie"), titles(categories));
        assertEquals(List.of("Toko Sembako Makmur", "Bakso Pak Kumis", "Warung Nasi Bu Ani"),
                titles(home.findViewById(R.id.popularMerchantRecyvlerView)));
        List<String> pictures = slides(home.findViewById(R.id.slider));
        // Sorted so the check does not depend on the order the adapter holds the slides in.
        pictures.sort(null);
        assertEquals(List.of(Constants.rootUrl + "images/partner1.png", Constants.rootUrl + "images/partner2.png",
                Constants.rootUrl + "images/partner3.png"), pictures);
        home.findViewById(R.id.box_search).performClick();
        // Search still gets only the city selected in the spinner.
        assertEquals("1", next(home).getStringExtra("city_id"));
    }

    @Test
    public void homeRetriesTheCitiesAfterTheServerWasDownAndThePartnersWithoutRepeatingThem() {
        GetJekApplication.currentLat = -6.15;
        GetJekApplication.currentLng = 106.84;
        // Stopped before the activity is built so its first request for cities fails.
        server.stop();
        CategoryActivity home;
        LinearLayout error;
        try {
            home = Robolectric.buildActivity(CategoryActivity.class).setup().get();
            error = home.findViewById(R.id.food_error_layout);
            // Copy for the lambda: error is assigned inside try, so it is not effectively final.
            LinearLayout shown = error;
            idleUntil(() -> shown.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, error.getVisibility());
        } finally {
            // In finally so the server is back for the retry and for later tests even when the
            // wait times out.
            server.restart();
        }
        // The retry text reloads the cities and then the nearby partners.
        home.findViewById(R.id.food_error_textView).performClick();
        Spinner cities = home.findViewById(R.id.citySpinner);
        RecyclerView nearby = home.findViewById(R.id.nearestMerchantRecyvlerView);
        idleUntil(() -> cities.getCount() > 0 && count(nearby) > 0);
        assertEquals(3, cities.getCount());
        // Four rows, the same nearby list as at this position in the first home test, so partners
        // are not listed twice after the retry.
        assertEquals(4, count(nearby));

        // Offline, the user picks another city; online again, a retry loads the partners anew.
        server.stop();
        try {
            cities.setSelection(1);
            LinearLayout shown = error;
            idleUntil(() -> shown.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, error.getVisibility());
        } finally {
            server.restart();
        }
        // Count of nearby answers read so far; the retry must add at least one more.
        long before = answers(Constants.baseUrl + "c-partnernearby");
        error.performClick();
        // Waits on the log rather than on the list, because the list already holds rows from
        // before the outage.
        idleUntil(() -> answers(Constants.baseUrl + "c-partnernearby") > before);
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Toko Sembako Makmur", "Kopi Senja"), titles(nearby));
    }

    @Test
    public void partnersOfACategoryRetryAfterTheServerIsDownAndOpenSearch() {
        server.stop();
        PartnerActivity partners;
        try {
            // The category id extra selects which category's partners the screen loads.
            partners = Robolectric.buildActivity(PartnerActivity.class,
                    new Intent(context(), PartnerActivity.class).putExtra("category_id", "1")).setup().get();
            LinearLayout error = partners.findViewById(R.id.food_error_layout);
            idleUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, error.getVisibility());
        } finally {
            server.restart();
        }
        partners.findViewById(R.id.food_error_textView).performClick();
        RecyclerView list = partners.findViewById(R.id.rvItem);
        idleUntil(() -> count(list) > 0);
        // A successful retry hides the error layout again.
        assertEquals(View.GONE, partners.findViewById(R.id.food_error_layout).getVisibility());
        assertEquals(List.of("Warung Nasi Bu Ani", "Sate Kemang"), titles(list));

        partners.findViewById(R.id.box_search).performClick();
        Intent search = next(partners);
        assertEquals("0", search.getStringExtra("service_id"));
        // The search screen is built from the intent the partner list started, so its extras are
        // the ones under test.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertEquals("Food", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView found = screen.findViewById(R.id.rvItem);
        idleUntil(() -> count(found) > 0);
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Kopi Senja"), titles(found));
    }

    @Test
    public void searchLoadsTheCityPartnersAndNarrowsThemAsTheUserTypes() {
        // Service 0 and city 1 are passed directly instead of coming from a home screen.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(context(), SearchActivity.class)
                .putExtra("service_id", "0").putExtra("city_id", "1")).setup().get();
        RecyclerView list = search.findViewById(R.id.rvItem);
        SearchView box = search.findViewById(R.id.search);
        idleUntil(() -> count(list) > 0);
        assertEquals(List.of("Warung Nasi Bu Ani", "Bakso Pak Kumis", "Kopi Senja"), titles(list));
        // The search box is enabled once the partners are loaded.
        assertTrue(box.isEnabled());

        // Query set without submitting, as typing does; the uppercase text still matches, so
        // filtering ignores case.
        box.setQuery("KOPI", false);
        idleUntil(() -> count(list) == 1);
        assertEquals(List.of("Kopi Senja"), titles(list));
        // The card of the one remaining row opens that partner's catalog.
        row(list, 0).findViewById(R.id.cv8).performClick();
        Intent catalog = next(search);
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals("103", catalog.getStringExtra("partner_id"));
    }

    @Test
    public void foodCategoriesOpenTheirFreshMerchantsWhichRefresh() {
        // Bakso Pak Kumis (10:00-22:00) is closed at the first loads and open after the refresh.
        at(23, 30);
        // The fixed clock from at() is read by the server, so opening hours are judged at 23:30.
        FoodActivity food = Robolectric.buildActivity(FoodActivity.class).setup().get();
        GridView grid = food.findViewById(R.id.food_nearby_listView);
        SwipeRefreshLayout swipe = food.findViewById(R.id.food_swipeRefresh);
        // The screen loads twice at start (itself and its view-by choice).
        idleUntil(() -> answers("c-partnercat") == 2);
        // Three categories in the grid after both start loads.
        assertEquals(3, grid.getCount());
        assertEquals(View.VISIBLE, food.findViewById(R.id.sarankan).getVisibility());

        at(12, 0);
        // pull calls the refresh listener directly, so the spinner is on at once and the request
        // is still pending.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        // The third decoded answer is the one the pull asked for.
        idleUntil(() -> answers("c-partnercat") == 3);
        assertFalse(swipe.isRefreshing());
        // A GridView only has child views after a layout pass; populateItems makes them so the
        // third cell can be read and clicked.
        shadowOf(grid).populateItems();
        text(grid.getChildAt(2), R.id.food_category_list_item_textView, "Bakso & Mie");
        grid.getChildAt(2).performClick();
        Intent merchants = next(food);
        assertEquals(MerchantActivity.class.getName(), merchants.getComponent().getClassName());

        // Built from the intent the grid click started, so it shows the category of position 2.
        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class, merchants).setup().get();
        GridView list = merchant.findViewById(R.id.food_nearby_listView);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        text(list.getChildAt(0), R.id.partner_list_item_title_textView, "Bakso Pak Kumis");
        list.getChildAt(0).performClick();
        // At noon the partner is open, and its catalog intent carries isOpen "1".
        assertEquals("1", next(merchant).getStringExtra("isOpen"));

        // The refresh asks for the category's partners near the user, shown in place of the cached ones.
        at(23, 30);
        // This screen's own refresh layout, separate from the categories screen's.
        SwipeRefreshLayout refresh = merchant.findViewById(R.id.food_swipeRefresh);
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        idleUntil(() -> !refresh.isRefreshing());
        assertEquals(View.GONE, merchant.findViewById(R.id.food_error_layout).getVisibility());
        // Still one row: the refreshed partners replace the cached list instead of being added to
        // it.
        assertEquals(1, list.getCount());
        shadowOf(list).populateItems();
        text(list.getChildAt(0), R.id.partner_list_item_title_textView, "Bakso Pak Kumis");
        list.getChildAt(0).performClick();
        // After the refresh at 23:30 the same partner is passed on as closed.
        assertEquals("0", next(merchant).getStringExtra("isOpen"));
        // The static partner lists hold, at index 2 (the category clicked), the one refreshed
        // partner and no duplicate.
        assertEquals(1, GetJekApplication.listOfPartnerList.get(2).size());

        merchant.findViewById(R.id.sarankan).performClick();
        assertEquals(SarankanActivity.class.getName(), next(merchant).getComponent().getClassName());
    }

    @Test
    public void suggestingAMerchantPostsTheFormAndRefusesAnEmptyField() {
        // No user is signed in here; the stored form is later checked for proposer "0".
        SarankanActivity suggest = Robolectric.buildActivity(SarankanActivity.class).setup().get();
        ((EditText) suggest.findViewById(R.id.etName)).setText("Soto Betawi H. Ma'ruf");
        ((EditText) suggest.findViewById(R.id.etCity)).setText("Jakarta Pusat");
        Button send = suggest.findViewById(R.id.btnSarankan);
        // Address and phone are still empty, so the form is refused with a toast and the button
        // stays shown.
        send.performClick();
        assertEquals("Isian tidak lengkap", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, send.getVisibility());

        ((EditText) suggest.findViewById(R.id.etAddress)).setText("Jl. Cikini Raya 100");
        ((EditText) suggest.findViewById(R.id.etPhone)).setText("0213900000");
        // All four fields are filled now, so the form is posted.
        send.performClick();
        View success = suggest.findViewById(R.id.success_form);
        idleUntil(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, suggest.findViewById(R.id.sarankan_form).getVisibility());
        Map<String, String> stored = null;
        // Finds the stored suggestion by its address; stored stays null if the post never arrived,
        // which assertNotNull reports.
        for (Map<String, String> s : server.suggestions) {
            if (s.get("address").equals("Jl. Cikini Raya 100")) stored = s;
        }
        assertNotNull(stored);
        assertEquals("Soto Betawi H. Ma'ruf", stored.get("name"));
        assertEquals("0213900000", stored.get("phone"));
        assertEquals("0", stored.get("proposer"));
    }

    @Test
    public void catalogShowsATabPerCategoryCountsQuantitiesAndRefusesEmptyOrClosedOrders() {
        // Catalog of a partner passed as open; the helper returns once the tab strip has tabs.
        ActivityController<CatalogActivity> first = catalog("1");
        CatalogActivity open = first.get();
        SlidingTabLayout tabs = open.findViewById(R.id.tabs);
        // The tab layout's first child is the strip that holds one text view per category.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Makanan", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Minuman", ((TextView) strip.getChildAt(1)).getText().toString());

        // With an empty cart the order button shows an alert and starts nothing.
        open.findViewById(R.id.catalog_to_nota_button).performClick();
        assertEquals("Anda belum menambah apapun.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(null, next(open));

        View rames = products(open, "1").getChildAt(0);
        text(rames, R.id.product_list_item_title_textView, "Nasi Rames");
        // Two additions and one removal leave a quantity of 1.
        rames.findViewById(R.id.product_list_plus_button).performClick();
        rames.findViewById(R.id.product_list_plus_button).performClick();
        rames.findViewById(R.id.product_list_min_button).performClick();
        text(rames, R.id.product_qty_list_item_textView, "1");
        // Shown again, each row shows its own product's quantity: none for the other tab's first.
        ListView drinks = products(open, "2");
        // Asking the drinks adapter for row 0 with an existing view goes through the reuse path,
        // which must show that product's own quantity, 0.
        text(drinks.getAdapter().getView(0, drinks.getChildAt(0), drinks), R.id.product_qty_list_item_textView, "0");
        ListView foods = products(open, "1");
        // The foods row handed back as its own recycled view keeps quantity 1.
        text(foods.getAdapter().getView(0, rames, foods), R.id.product_qty_list_item_textView, "1");

        open.findViewById(R.id.catalog_to_nota_button).performClick();
        Intent checkout = next(open);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("Warung Nasi Bu Ani", checkout.getStringExtra("name"));
        // The partner's position is passed as string extras to the catalog and reaches checkout as
        // doubles.
        assertEquals(-6.1862, checkout.getDoubleExtra("fromLat", 0), 1e-9);
        assertEquals(106.8342, checkout.getDoubleExtra("fromLng", 0), 1e-9);
        // Destroying the open catalog empties the cart, so the closed catalog below starts at 0.
        first.pause().stop().destroy(); // the user leaves: the cart is emptied

        CatalogActivity closed = catalog("0").get();
        // A closed partner shows TUTUP where the open one shows a distance.
        assertEquals("TUTUP", ((TextView) closed.findViewById(R.id.catalog_order_distance_textView)).getText().toString());
        View row = products(closed, "1").getChildAt(0);
        row.findViewById(R.id.product_list_plus_button).performClick();
        // The plus button changes nothing while the partner is closed.
        text(row, R.id.product_qty_list_item_textView, "0");
        // A row that showed the open merchant's product, shown again here, changes nothing either.
        ListView closedFoods = products(closed, "1");
        // The row taken from the open catalog is reused by the closed one and must not add to the
        // cart either.
        View reused = closedFoods.getAdapter().getView(0, rames, closedFoods);
        reused.findViewById(R.id.product_list_plus_button).performClick();
        text(reused, R.id.product_qty_list_item_textView, "0");
        closed.findViewById(R.id.catalog_to_nota_button).performClick();
        assertEquals("Mohon maaf, silakan coba pesan di lain waktu", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Ordering from a closed partner shows the apology alert and starts nothing.
        assertEquals(null, next(closed));
    }

    @Test
    public void checkoutPricesTheDeliveryAndPostsTheOrder() {
        // The test sets the credit on the map signIn returns and later reads the remaining credit
        // back from the same map.
        Map<String, String> budi = signIn("budi@contoh.id");
        budi.put("credit", "100000");
        CatalogActivity catalog = catalog("1").get();
        View rames = products(catalog, "1").getChildAt(0);
        // Two additions give the quantity 2 that the stored order must carry.
        rames.findViewById(R.id.product_list_plus_button).performClick();
        rames.findViewById(R.id.product_list_plus_button).performClick();
        catalog.findViewById(R.id.catalog_to_nota_button).performClick();
        Intent cart = next(catalog);

        // The credit item of the menu opens the credit screen.
        CheckoutActivity first = Robolectric.buildActivity(CheckoutActivity.class, cart).setup().get();
        // Uses the first checkout only for the menu, since clicking it starts the credit screen.
        shadowOf(first).clickMenuItem(R.id.action_credit);
        assertEquals(CreditActivity.class.getName(), next(first).getComponent().getClassName());

        // A fresh checkout from the same cart intent for the ordering part.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, cart).setup().get();
        Button order = checkout.findViewById(R.id.checkout_order_button);
        // Ordering stays disabled until a destination has been priced.
        assertFalse(order.isEnabled());
        // The result a location picker returns: type, name and position of the destination.
        Intent monas = new Intent().putExtra("location_type", 1).putExtra("location_name", "Monumen Nasional")
                .putExtra("lat", -6.175392).putExtra("lng", 106.827153);
        // The route can't be had: the waiting dialog closes and the user can pick again.
        server.stop();
        try {
            checkout.findViewById(R.id.checkout_to_editText).performClick();
            // The pick comes back while the server is down, so the route request fails.
            shadowOf(checkout).receiveResult(next(checkout), Activity.RESULT_OK, monas);
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(order.isEnabled());
        } finally {
            server.restart();
        }
        checkout.findViewById(R.id.checkout_to_editText).performClick();
        Intent pick = next(checkout);
        assertEquals(PickLocationActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(checkout).receiveResult(pick, Activity.RESULT_OK, monas);
        // With the server back, the same pick is priced and ordering is enabled.
        idleUntil(order::isEnabled);
        assertTrue(order.isEnabled());

        ((EditText) checkout.findViewById(R.id.checkout_to_detail_editText)).setText("Pintu selatan");
        ((EditText) checkout.findViewById(R.id.checkout_to_phone_editText)).setText("081234567890");
        // No token from the messaging service: the order button comes back for another try.
        FirebaseInstanceId.failure = new java.io.IOException("SERVICE_NOT_AVAILABLE");
        // The failure is cleared in finally so the static setting cannot break later token
        // requests.
        try {
            order.performClick();
            // Runs the pending main-thread work once so the failed token callback has restored the
            // button.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FirebaseInstanceId.failure = null;
        }
        assertEquals(View.VISIBLE, order.getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_order_progressBar).getVisibility());
        // The second click gets a token and posts the order.
        order.performClick();
        Intent[] waiting = new Intent[1];
        idleUntil(() -> (waiting[0] = next(checkout)) != null);
        assertEquals(WaitingActivity.class.getName(), waiting[0].getComponent().getClassName());
        // Both checkout and catalog finish once the waiting screen starts.
        assertTrue(checkout.isFinishing());
        assertTrue(catalog.isFinishing());

        // The order id is saved under "active_orderId" in "order_info" preferences and used to
        // find the stored order.
        String orderId = context().getSharedPreferences("order_info", Context.MODE_PRIVATE).getString("active_orderId", "");
        Map<String, String> stored = null;
        for (Map<String, String> o : server.orders) {
            if (o.get("orderid").equals(orderId)) stored = o;
        }
        assertNotNull(stored);
        assertEquals(budi.get("userid"), stored.get("userid"));
        assertEquals("1", stored.get("service"));
        assertEquals("1", stored.get("payment_type")); // credit
        assertEquals("Monumen Nasional", stored.get("location_to"));
        assertEquals("Warung Nasi Bu Ani", stored.get("location_from"));
        assertTrue(stored.get("product").contains("\"product_id\":\"1\""));
        assertTrue(stored.get("product").contains("\"product_qty\":\"2\""));
        // A driver was assigned to the stored order.
        assertFalse(stored.get("driver").isEmpty());
        // 30000 is the items' subtotal for the two portions; the delivery price is read from the
        // stored order, so with a price of 12000 the total is 42000.
        long total = 30000 + Long.parseLong(stored.get("price"));
        assertEquals(Util.convertToMoneyFormat("" + total),
                ((TextView) checkout.findViewById(R.id.checkout_total_price_textView)).getText().toString());
        // Credit paid: the credit left is 100000 minus the total, e.g. 58000 for that total of
        // 42000.
        assertEquals("" + (100000 - total), budi.get("credit"));
        assertTrue(waiting[0].getStringExtra("product").contains("\"product_qty\":\"2\""));
    }

    @Test
    public void citiesOpenTheirCategoriesWhichSearchTheCity() {
        // Service 1 selects shopping, so the city screen leads to shop categories.
        service(1);
        CityActivity cities = Robolectric.buildActivity(CityActivity.class).setup().get();
        RecyclerView list = cities.findViewById(R.id.rvItem);
        // Waits for exactly three cities, the same count the home spinner shows.
        idleUntil(() -> count(list) == 3);
        text(row(list, 0), R.id.tvCity, "Jakarta Pusat");
        row(list, 0).findViewById(R.id.cvItem).performClick();
        Intent shop = next(cities);
        assertEquals(BelanjaActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.getStringExtra("service_id"));
        assertEquals("1", shop.getStringExtra("city_id"));

        BelanjaActivity belanja = Robolectric.buildActivity(BelanjaActivity.class, shop).setup().get();
        RecyclerView categories = belanja.findViewById(R.id.rvItem);
        idleUntil(() -> count(categories) > 0);
        assertEquals(List.of("Sembako"), titles(categories));
        // The category row's parent layout takes the click and passes category id 11.
        row(categories, 0).findViewById(R.id.listview_item_category_parent_layout).performClick();
        assertEquals("11", next(belanja).getStringExtra("category_id"));
        belanja.findViewById(R.id.box_search).performClick();
        Intent search = next(belanja);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1", search.getStringExtra("city_id"));
        assertEquals("1", search.getStringExtra("service_id"));
    }

    @Test
    public void cityFoodListsTheFoodCategoriesAndProductRetriesTheCities() {
        // With service 0 from setUp this screen lists food categories.
        CityFoodActivity food = Robolectric.buildActivity(CityFoodActivity.class).setup().get();
        RecyclerView list = food.findViewById(R.id.rvItem);
        idleUntil(() -> count(list) == 3);
        text(row(list, 2), R.id.tvCity, "Bakso & Mie");

        server.stop();
        ProductActivity product;
        LinearLayout error;
        try {
            // Built with the server stopped, so its first request fails and shows the error
            // layout.
            product = Robolectric.buildActivity(ProductActivity.class).setup().get();
            error = product.findViewById(R.id.food_error_layout);
            LinearLayout shown = error;
            idleUntil(() -> shown.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, error.getVisibility());
        } finally {
            server.restart();
        }
        product.findViewById(R.id.food_error_textView).performClick();
        // The retry hides the error layout at once.
        assertEquals(View.GONE, error.getVisibility());
        settle(500);
        // Still hidden after the reload has had time to answer, so the retry succeeded.
        assertEquals(View.GONE, error.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static void service(int id) {
        // commit() writes synchronously, so an activity built right after reads the new id.
        context().getSharedPreferences("value_apps", Context.MODE_PRIVATE).edit().putInt("service_id", id).commit();
    }

    /** Sets the server's clock to today at the given time of day, in its zone. */
    private static void at(int hour, int minute) {
        // The server's clock is set in Jakarta time.
        ZoneId zone = ZoneId.of("Asia/Jakarta");
        // Keeps today's date and the current seconds, changing only hour and minute; at(23, 30)
        // gives today at 23:30 in that zone.
        server.clock = Clock.fixed(LocalDateTime.now(zone).withHour(hour).withMinute(minute)
                .atZone(zone).toInstant(), zone);
    }

    /** How many answers of the endpoint the app has read so far in this test, from its log. */
    private static long answers(String endpoint) {
        // Counts log lines of tag "quameto" whose message starts with the endpoint followed by "
        // decoded response", so a failed request does not count.
        return ShadowLog.getLogsForTag("quameto").stream()
                .filter(l -> l.msg.startsWith(endpoint + " decoded response")).count();
    }

    /** The catalog of Warung Nasi Bu Ani, with its tabs loaded. */
    private static ActivityController<CatalogActivity> catalog(String isOpen) {
        // isOpen "1" or "0" selects an open or a closed catalog for the same partner.
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class, new Intent(context(), CatalogActivity.class)
                .putExtra("partner_id", "101").putExtra("name", "Warung Nasi Bu Ani")
                .putExtra("location", "Jl. Cikini Raya 10, Menteng").putExtra("lat", "-6.1862")
                .putExtra("lng", "106.8342").putExtra("isOpen", isOpen)).setup();
        SlidingTabLayout tabs = catalog.get().findViewById(R.id.tabs);
        // The tabs come from the server, so the catalog is returned only once the strip has a
        // child.
        idleUntil(() -> ((LinearLayout) tabs.getChildAt(0)).getChildCount() > 0);
        return catalog;
    }

    /** The product list of the catalog's page for a category, once loaded. */
    private static ListView products(CatalogActivity catalog, String categoryId) {
        // Array so the lambda can hand back the list it found.
        ListView[] list = new ListView[1];
        idleUntil(() -> {
            for (Fragment f : catalog.getSupportFragmentManager().getFragments()) {
                // Picks the fragment whose "categoryId" argument matches and whose view is
                // created.
                if (categoryId.equals(f.getArguments().getString("categoryId")) && f.getView() != null) {
                    ListView l = f.getView().findViewById(R.id.catalog_listView);
                    // Only a shown list with an adapter and at least one product counts as loaded.
                    if (l.getVisibility() == View.VISIBLE && l.getAdapter() != null && l.getCount() > 0) list[0] = l;
                }
            }
            return list[0] != null;
        });
        // Lays out the list's rows so getChildAt returns views.
        shadowOf(list[0]).populateItems();
        return list[0];
    }

    /**
     * A user's pull down on a list at its top. The gesture ends in the layout's refresh listener
     * once its spinner animation is drawn, which Robolectric does not do, so the listener is
     * called as the end of that animation would.
     */
    private static void pull(SwipeRefreshLayout swipe) {
        try {
            // The listener is held in a private field of the library class, read here by
            // reflection.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than skipping the refresh.
            throw new AssertionError(e);
        }
    }

    /** The picture of the slide on show, or null while there is none. */
    private static String slide(SliderLayout slider) {
        try {
            // Any runtime exception while there is no current slide gives null, so idleUntil can
            // keep polling.
            return slider.getCurrentSlider().getUrl();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The pictures of all the slides. */
    private static List<String> slides(SliderLayout slider) {
        try {
            // The adapter is private in the slider library, so it is read by reflection.
            Field field = SliderLayout.class.getDeclaredField("mSliderAdapter");
            field.setAccessible(true);
            SliderAdapter adapter = (SliderAdapter) field.get(slider);
            List<String> pictures = new ArrayList<>();
            // Asks the adapter for every slide, so slides not on screen are included.
            for (int i = 0; i < adapter.getCount(); i++) pictures.add(adapter.getSliderView(i).getUrl());
            return pictures;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty, so waits can poll it before it is loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row of a list at a position, as it shows when scrolled to. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // Raw adapter type cast to a ViewHolder adapter so it can create and bind holders; hence
        // the unchecked warning.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates and binds a new holder instead of reading laid-out children, so rows not on
        // screen can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The titles the list's rows show. */
    private static List<String> titles(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View v = row(list, i);
            // Partner rows and category rows use different title views, so the partner title is
            // tried first.
            TextView t = v.findViewById(R.id.partner_list_item_title_textView);
            if (t == null) t = v.findViewById(R.id.food_category_list_item_textView);
            names.add(t.getText().toString());
        }
        return names;
    }

    private static void text(View row, int id, String expected) {
        // Reads the view by id in the given row and compares its text.
        assertEquals(expected, ((TextView) row.findViewById(id)).getText().toString());
    }

    private static String message(AlertDialog dialog) {
        // Fails with an assertion when no alert dialog was shown, before its message is read.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }
}

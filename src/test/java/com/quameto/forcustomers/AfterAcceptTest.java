/*
 * Simulates what follows on the customer's phone once a driver takes an order. FCM pushes are fed
 * straight into MessagingService, and the test exercises the orders-log tabs, the order detail,
 * the tracking map, the SMS chat with the driver and the rating dialog. order() puts an order on
 * the fake server and, while it still waits for a driver, also into the device's preferences.
 * approve() and status() change that server copy before pushing, so whatever the app reads back
 * reflects the new state. Tests sign in first because order() takes the userid from "user_info".
 * Opened screens, receivers and created orders are kept in three lists so tearDown can close,
 * unregister and finish them.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.quameto.forcustomers.service.MessagingService;
import com.quameto.forcustomers.utils.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** After a driver accepts: pushes, orders log, order detail, driver on the map, chat, rating. */
@RunWith(RobolectricTestRunner.class)
public class AfterAcceptTest extends AppTest {

    /**
     * Pickup point shared by order() and the map checks; routes and camera targets are compared
     * against these parsed values.
     */
    private static final String PICKUP_LAT = "-6.175392", PICKUP_LNG = "106.827153";
    /**
     * The seed driver every order is assigned to; pushes, detail screens and chat checks compare
     * against his id, name and phone.
     */
    private static final String DRIVER = "201", DRIVER_NAME = "Andi Pratama", DRIVER_PHONE = "081300000201";

    /**
     * Every order this test made, so tearDown can mark the unfinished ones done.
     */
    private final List<Map<String, String>> mine = new ArrayList<>();
    /**
     * Controllers of screens opened through open(), closed in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Receivers added by hear(), removed in tearDown so they stop collecting intents once the test
     * is over.
     */
    private final List<BroadcastReceiver> listening = new ArrayList<>();

    @After
    public void tearDown() {
        // pause, stop and destroy run in lifecycle order, so each screen gets to release what it
        // registered before the next test starts.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        for (BroadcastReceiver r : listening) LocalBroadcastManager.getInstance(context()).unregisterReceiver(r);
        // the driver's app would end the ride; frees the seed driver for other tests
        for (Map<String, String> o : mine) if (!o.get("status").matches("[34]")) o.put("status", "3");
    }

    // ------------------------------------------------------------------ pushes

    @Test
    public void driverApprovalStoresOrderAndDriverAndNotifies() {
        // The approval push leads the app to store the order and the driver under several
        // preference files and to broadcast the approval.
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        List<Intent> heard = hear(MessagingService.DRIVER_APPROVAL);
        approve(o);

        String id = o.get("orderid");
        // active_orderId in "order_info" names a per-order file, "order_info_" plus the id, whose
        // status is now 1.
        assertEquals(id, prefs("order_info").getString("active_orderId", ""));
        assertEquals("1", prefs("order_info_" + id).getString("status", ""));
        SharedPreferences driver = prefs("driver_info");
        assertEquals(DRIVER, driver.getString("driverId", ""));
        assertEquals(DRIVER_PHONE, driver.getString("phone", ""));
        // the driver's position from c-getorder is where the screens read it
        assertEquals("-6.1950", driver.getString(MessagingService.DRIVER_LAT, ""));
        assertEquals("106.8230", driver.getString(MessagingService.DRIVER_LNG, ""));
        // Exactly one DRIVER_APPROVAL broadcast arrives, carrying both the driver id and the order
        // id.
        assertEquals(1, heard.size());
        assertEquals(DRIVER, heard.get(0).getStringExtra(MessagingService.DRIVER_ID));
        assertEquals(id, heard.get(0).getStringExtra(MessagingService.ORDER_ID));

        // Checks the notification's text and the screen it opens: order detail with order_status
        // "0", the value also used for an active order on the device.
        Intent opens = notificationOpens("Yey kami menemukan driver untuk kamu");
        assertEquals(OrderDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("0", opens.getStringExtra("order_status"));
    }

    @Test
    public void statusUpdatesAreStoredAndCancelClearsTheActiveOrder() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);
        String id = o.get("orderid");
        List<Intent> heard = hear(MessagingService.ORDER_STATUS_UPDATE);

        // Status 2 is stored for the order, the order stays active, the change is broadcast and
        // the notification opens the logs.
        status(o, "2");
        assertEquals("2", prefs("order_info_" + id).getString("status", ""));
        assertEquals(id, prefs("order_info").getString("active_orderId", ""));
        assertEquals("2", heard.get(0).getStringExtra(MessagingService.NEW_STATUS));
        assertEquals(id, heard.get(0).getStringExtra(MessagingService.ORDER_ID));
        assertEquals(LogsActivity.class.getName(),
                notificationOpens("Driver sedang mengantar").getComponent().getClassName());

        status(o, "4");
        // The default "x" turns this into a check that the key was written as an empty string
        // rather than removed. The per-order file keeps its last status, 2, after the cancel.
        assertEquals("", prefs("order_info").getString("active_orderId", "x"));
        assertEquals("2", prefs("order_info_" + id).getString("status", ""));
        // heard fills in arrival order, so index 1 is the second update.
        assertEquals("4", heard.get(1).getStringExtra(MessagingService.NEW_STATUS));
        notificationOpens("Driver membatalkan, kami carikan driver baru");

        // a data push that carries no message field is not an order update
        push("orderid", id, "status", "2");
        assertEquals("2", prefs("order_info_" + id).getString("status", ""));
    }

    // ------------------------------------------------------------------ orders log

    @Test
    public void activeTabShowsTheStoredOrderAndOpensItsDetail() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("2", "0", "Kantor Pos Pusat");

        // still waiting for a driver: a send order shows the send icon
        View tab = fragment(open(LogsActivity.class, null), Tab1.class).getView();
        assertEquals("Mencari driver...", text(tab, R.id.order_item_driver_status_textView));
        ImageView icon = tab.findViewById(R.id.imageRight);
        // Compares the resource the drawable was created from, not the rendered image.
        assertEquals(R.drawable.sendicon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        approve(o);
        // A fresh logs screen after the approval builds its active tab from the stored order,
        // which now shows the driver on the way to the pickup.
        LogsActivity logs = open(LogsActivity.class, null);
        tab = fragment(logs, Tab1.class).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.onprocess_root_layout).getVisibility());
        assertEquals("Driver menjemput...", text(tab, R.id.order_item_driver_status_textView));
        assertEquals("Monumen Nasional", text(tab, R.id.order_item_destination_textView));
        // The time shown is the date_insert string exactly as order() stored it.
        assertEquals(o.get("date_insert"), text(tab, R.id.order_item_time_textView));
        tab.findViewById(R.id.onprocess_root_layout).performClick();
        Intent detail = next(logs);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the active row opens the detail with order_status "0".
        assertEquals("0", detail.getStringExtra("order_status"));
    }

    @Test
    public void historyTabListsFinishedOrdersNewestFirst() throws Exception {
        signIn("budi@contoh.id");
        // Two orders, one with status 3 and one with status 4, and a third still running at status
        // 1; only the first two belong in history.
        Map<String, String> older = order("0", "3", "Riwayat Satu");
        Map<String, String> newer = order("4", "4", "Riwayat Dua");
        order("0", "1", "Masih Jalan");

        LogsActivity logs = open(LogsActivity.class, null);
        ListView list = fragment(logs, Tab2.class).getView().findViewById(R.id.history_order_all_listView);
        // History comes from the server, so the list stays empty until that answer is handled.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter and its destination read, which gives the rows
            // in display order.
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.order_item_destination_textView));
        }
        assertTrue(rows.indexOf("Riwayat Dua") >= 0);
        // Riwayat Dua was made later and got the higher orderid, since order() takes one more than
        // the current largest, so it must come first.
        assertTrue(rows.indexOf("Riwayat Dua") < rows.indexOf("Riwayat Satu"));
        assertFalse(rows.contains("Masih Jalan"));

        list.getAdapter().getView(rows.indexOf("Riwayat Satu"), null, list).performClick();
        Intent detail = next(logs);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A history row opens the detail with order_status "1" and the order id, the same extras
        // openFinished uses for orders read from the server.
        assertEquals("1", detail.getStringExtra("order_status"));
        assertEquals(older.get("orderid"), detail.getStringExtra("order_id"));

        // pulled down at the top, the list asks the server again and the spinner stops
        order("0", "3", "Riwayat Tiga");
        // A third finished order is already on the server, so the refresh should bring exactly one
        // more row.
        SwipeRefreshLayout swipe = fragment(logs, Tab2.class).getView().findViewById(R.id.order_all_swipeRefresh);
        long t = android.os.SystemClock.uptimeMillis();
        // Touch points at x 50 moving down from y 10 to y 400, a pull long enough to start the
        // refresh; every event uses the same time t.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, in that order.
        for (int[] m : moves) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
        assertTrue(swipe.isRefreshing());
        // the layout calls its listener when the spinner's animation ends; Robolectric draws no
        // frame, so the test calls it as the layout would
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Tab2 must have installed a refresh listener, or there would be nothing to call.
        assertNotNull(listener.get(swipe));
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for both the extra row and the spinner stopping, since the refresh ends only after
        // the new list arrives.
        idleUntil(() -> list.getAdapter().getCount() > rows.size() && !swipe.isRefreshing());
        assertEquals(rows.size() + 1, list.getAdapter().getCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void logsAsksForARatingWhenTheRideIsDoneAndPostsIt() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);
        // Status 3 marks the ride as done, and opening the logs then shows the rating dialog.
        status(o, "3");

        LogsActivity logs = open(LogsActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingBar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.comment_editText)).setText("Ramah sekali");
        // The positive button sends the stars and the comment; rating() waits until a rating with
        // this comment reaches the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Map<String, String> r = rating("Ramah sekali");
        assertEquals(DRIVER, r.get("driver"));
        // The star value is stored as the float's text, so 4 becomes "4.0".
        assertEquals("4.0", r.get("star"));
        assertEquals(user("budi@contoh.id").get("userid"), r.get("userid"));
        // asked once only
        assertEquals("", prefs("order_info").getString("active_orderId", "x"));
    }

    @Test
    public void homeAsksForARatingWhenTheRideIsDoneAndPostsIt() {
        signIn("budi@contoh.id");
        grantLocation();
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);
        // Home must already be open when the pushes arrive, because its dialog follows a status
        // update received while it is on screen.
        open(HomeActivity.class, null);
        status(o, "2");
        // A status short of done shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The count is taken beforehand so the new rating can be read by index, whatever other
        // tests stored.
        int before = server.ratings.size();
        status(o, "3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingBar)).setRating(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The application flag flips once the post has gone through; only then is the server
        // checked.
        idleUntil(() -> GetJekApplication.isRatingSent);
        assertEquals(before + 1, server.ratings.size());
        Map<String, String> r = server.ratings.get(before);
        assertEquals(DRIVER, r.get("driver"));
        assertEquals("5.0", r.get("star"));
        // Nothing was typed, so the comment is stored as an empty string.
        assertEquals("", r.get("comment"));
    }

    // ------------------------------------------------------------------ order detail

    @Test
    public void activeOrderShowsTheDriverAndTheRouteAndOpensTheChat() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);

        // order_status "0" makes the screen show the order stored on the device.
        Intent intent = new Intent(context(), OrderDetailActivity.class).putExtra("order_status", "0");
        OrderDetailActivity detail = open(OrderDetailActivity.class, intent);
        assertEquals(DRIVER_NAME, text(detail, R.id.order_detail_name_textView));
        assertEquals(DRIVER_PHONE, text(detail, R.id.order_detail_phone_textView));
        assertEquals("Ke: Blok M Square", text(detail, R.id.order_detail_to_textView));
        // status 1: the driver comes from where c-getorder put him to the pickup
        GoogleMap map = map(detail, R.id.order_detail_map_fragment);
        // The route polyline appears only after it has been fetched, so the test waits for the
        // first one.
        idleUntil(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route starts at the driver's position from c-getorder and ends at the pickup, within
        // the 1e-5 degree tolerance of near().
        near(-6.1950, 106.8230, route.get(0));
        near(Double.parseDouble(PICKUP_LAT), Double.parseDouble(PICKUP_LNG), route.get(route.size() - 1));
        // The arrival text must contain a whole number of minutes.
        assertTrue(text(detail, R.id.order_detail_duration_time_textView).matches("AKAN SAMPAI SEKITAR \\d+ MENIT LAGI"));

        // The chat button hands this driver's id and phone to the inbox screen.
        detail.findViewById(R.id.chatButtonLayout).performClick();
        Intent chat = next(detail);
        assertEquals(DriverInboxActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(DRIVER, chat.getStringExtra("driver_id"));
        assertEquals(DRIVER_PHONE, chat.getStringExtra("driver_phone"));
    }

    @Test
    public void finishedAndCancelledOrdersLoadFromTheServer() {
        signIn("budi@contoh.id");
        Map<String, String> done = order("0", "3", "Selesai Di Sini");
        // openFinished waits until the driver's name is filled in, which shows the server's answer
        // has been applied.
        OrderDetailActivity detail = openFinished(done);
        assertEquals(DRIVER_NAME, text(detail, R.id.order_detail_name_textView));
        assertEquals("Ke: Selesai Di Sini", text(detail, R.id.order_detail_to_textView));
        // The expected price is formatted by the app's own helper, so the check does not depend on
        // the money format.
        assertEquals(Util.convertToMoneyFormat("22000"), text(detail, R.id.order_detail_price_textView));
        assertEquals("SUKSES", text(detail, R.id.order_detail_duration_time_textView));
        // A finished order hides the zoom hint.
        assertEquals(View.GONE, detail.findViewById(R.id.order_detail_click_to_zoom_textView).getVisibility());
        // opened to go on to the chat, it hands the chat this order's driver
        OrderDetailActivity toChat = open(OrderDetailActivity.class, new Intent(context(), OrderDetailActivity.class)
                .putExtra("order_status", "1").putExtra("order_id", done.get("orderid")).putExtra("to_inbox", true));
        // A one-slot array lets the lambda keep the intent it finds.
        Intent[] chat = new Intent[1];
        // With to_inbox true the screen starts the chat by itself after loading, so the test waits
        // for the next started activity.
        idleUntil(() -> (chat[0] = next(toChat)) != null);
        assertEquals(DriverInboxActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(DRIVER, chat[0].getStringExtra("driver_id"));
        assertEquals(DRIVER_NAME, chat[0].getStringExtra("driver_name"));
        assertEquals(DRIVER_PHONE, chat[0].getStringExtra("driver_phone"));

        Map<String, String> cancelled = order("0", "4", "Batal Di Sini");
        // cancelled is the same map order() added to server.orders, so the note is part of the
        // order the server holds.
        cancelled.put("cancel_note", "Dibatalkan oleh pelanggan");
        detail = openFinished(cancelled);
        assertEquals("DIBATALKAN", text(detail, R.id.order_detail_duration_time_textView));
        // A cancelled order shows the note block with the server's text.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_cancel_note_layout).getVisibility());
        assertEquals("Dibatalkan oleh pelanggan", text(detail, R.id.order_detail_duration_cancel_note_textView));
    }

    // ------------------------------------------------------------------ driver on the map

    @Test
    public void driverMarkerFollowsTrackingAndButtonsMoveTheCamera() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);

        // The tracking map opens on the approved order.
        MapsActivity maps = open(MapsActivity.class, null);
        GoogleMap map = map(maps, R.id.map);
        idleUntil(() -> !map.getMarkers().isEmpty());
        // The map comes ready twice (onCreate, onResume): still one driver marker.
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        // The driver marker starts at the position from c-getorder, and the camera starts at the
        // pickup.
        near(-6.1950, 106.8230, marker.getPosition());
        near(Double.parseDouble(PICKUP_LAT), Double.parseDouble(PICKUP_LNG), map.getCameraPosition().target);

        // Two tracking pushes for the driver; only the latest position should remain on the map.
        push("message", "driver location", "userid", DRIVER, "lat", "-6.1920", "lng", "106.8240");
        push("message", "driver location", "userid", DRIVER, "lat", "-6.1900", "lng", "106.8250");
        // Waits until the camera latitude is within 1e-6 of -6.19, which is the second update.
        idleUntil(() -> Math.abs(map.getCameraPosition().target.latitude + 6.19) < 1e-6);
        near(-6.1900, 106.8250, map.getCameraPosition().target);
        // The newest position is also written to driver_info, where other screens read it.
        assertEquals("-6.1900", prefs("driver_info").getString(MessagingService.DRIVER_LAT, ""));
        assertEquals(1, map.getMarkers().size());
        near(-6.1900, 106.8250, map.getMarkers().get(0).getPosition());

        // Tapping my position and then the driver's position brings the camera back to the driver.
        // The next tap returns it to the pickup at zoom 14.
        maps.findViewById(R.id.maps_my_position_button).performClick();
        maps.findViewById(R.id.maps_driver_position_button).performClick();
        near(-6.1900, 106.8250, map.getCameraPosition().target);
        maps.findViewById(R.id.maps_my_position_button).performClick();
        near(Double.parseDouble(PICKUP_LAT), Double.parseDouble(PICKUP_LNG), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapNotReadyYetKeepsTrackingAndTapsAndAResumeKeepsTheCamera() {
        signIn("budi@contoh.id");
        approve(order("0", "0", "Blok M Square"));
        // Driven only through create, start and resume instead of setup(), so the tap and the
        // broadcast below reach the screen before the test fetches the map.
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class).create().start().resume();
        opened.add(c);
        // before the map has come: a tap on the driver button and a tracking update
        c.get().findViewById(R.id.maps_driver_position_button).performClick();
        // sendBroadcastSync delivers before returning, standing in for a tracking result from the
        // service.
        LocalBroadcastManager.getInstance(context()).sendBroadcastSync(new Intent(MessagingService.TRACKING_RESULT)
                .putExtra(MessagingService.DRIVER_ID, DRIVER).putExtra(MessagingService.DRIVER_LAT, "-6.1900")
                .putExtra(MessagingService.DRIVER_LNG, "106.8250"));
        GoogleMap map = map(c.get(), R.id.map);
        // Once the map exists, the marker shows the position sent earlier rather than the one from
        // c-getorder.
        idleUntil(() -> !map.getMarkers().isEmpty());
        near(-6.1900, 106.8250, map.getMarkers().get(0).getPosition());

        // looking at the driver, the user leaves the screen and comes back: the camera stays
        c.get().findViewById(R.id.maps_driver_position_button).performClick();
        // A pause and resume while the camera is on the driver; after settling, the camera target
        // and the single marker must be unchanged.
        c.pause().resume();
        settle(100);
        near(-6.1900, 106.8250, map.getCameraPosition().target);
        assertEquals(1, map.getMarkers().size());
    }

    // ------------------------------------------------------------------ chat with the driver

    @Test
    public void typedMessageGoesBySmsToTheDriverAndIsMarkedSent() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);

        // chatIntent carries the driver's id, name and phone, the extras the order detail hands
        // the chat.
        DriverInboxActivity chat = open(DriverInboxActivity.class, chatIntent());
        assertEquals("DRIVER : " + DRIVER_NAME, text(chat, R.id.order_driver_name_textView));
        ((EditText) chat.findViewById(R.id.messaging_input_editText)).setText("Saya di depan gerbang");
        chat.findViewById(R.id.messaging_send_imageView).performClick();
        // The bubble's status reads "Mengirim..." while the SMS is under way and is replaced by a
        // time once it is marked sent.
        idleUntil(() -> !row(chat, 0)[1].equals("Mengirim..."));

        // The shadow SmsManager records the last text sent, which must go to the driver's phone
        // with the typed words.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(DRIVER_PHONE, sms.getDestinationAddress());
        assertEquals("Saya di depan gerbang", sms.getText());
        String[] row = row(chat, 0);
        assertEquals("Saya di depan gerbang", row[0]);
        assertTrue(row[1], row[1].matches("\\d+:\\d+:\\d+"));
        // The input field is cleared after sending.
        assertEquals("", text(chat, R.id.messaging_input_editText));

        // with no active order (the driver cancelled) the send icon does nothing
        status(o, "4");
        // With the order cancelled, a new chat screen neither adds a row nor sends an SMS, so the
        // last SMS is still the first one.
        DriverInboxActivity again = open(DriverInboxActivity.class, chatIntent());
        ((EditText) again.findViewById(R.id.messaging_input_editText)).setText("Halo?");
        again.findViewById(R.id.messaging_send_imageView).performClick();
        settle(200);
        assertEquals(0, count(again));
        assertEquals("Saya di depan gerbang", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void driverSmsShowsInTheChatAndIsNotifiedWhenNoScreenIsVisible() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);
        // The controller is kept so the chat can be closed halfway through the test.
        ActivityController<DriverInboxActivity> controller =
                Robolectric.buildActivity(DriverInboxActivity.class, chatIntent()).setup();
        DriverInboxActivity chat = controller.get();

        // The driver writes from his number with a leading plus, while the stored phone starts
        // with 0, so the chat has to match across both forms. The promo comes from another number
        // and must not show up.
        receiveSms("+6281300000201", "Saya sudah sampai");
        receiveSms("+6285799999999", "Promo pulsa");
        idleUntil(() -> count(chat) > 0);
        // The extra wait gives the promo time to be handled, so a count of 1 shows it was left
        // out.
        settle(200);
        assertEquals(1, count(chat));
        assertEquals("Saya sudah sampai", row(chat, 0)[0]);
        // the chat is on screen: the last notification is still the driver's approval
        assertEquals(OrderDetailActivity.class.getName(), notificationOpens(null).getComponent().getClassName());

        // With the chat closed, an SMS from a stranger still posts nothing, while the driver's
        // two-part SMS is joined into one notification that opens the chat.
        controller.pause().stop().destroy();
        receiveSms("+6285799999999", "Promo pulsa");
        settle(200);
        assertEquals(OrderDetailActivity.class.getName(), notificationOpens(null).getComponent().getClassName());
        receiveSms("+6281300000201", "Saya tunggu ", "di lobi"); // a long text comes in two parts
        idleUntil(() -> DriverInboxActivity.class.getName().equals(notificationOpens(null).getComponent().getClassName()));
        notificationOpens("Saya tunggu di lobi");
    }

    @Test
    public void pushedDriverMessageShowsInTheChat() {
        signIn("budi@contoh.id");
        Map<String, String> o = order("0", "0", "Blok M Square");
        approve(o);
        DriverInboxActivity chat = open(DriverInboxActivity.class, chatIntent());

        // A push of type user_inbox carrying a message shows up in the open chat with a time.
        push("message", "Saya on the way", "type", "user_inbox");
        idleUntil(() -> count(chat) > 0);
        String[] row = row(chat, 0);
        assertEquals("Saya on the way", row[0]);
        assertTrue(row[1], row[1].matches("\\d+:\\d+:\\d+"));

        // its notification opens the order detail, which goes on to the chat
        Intent opens = notificationOpens("Saya on the way");
        assertEquals(OrderDetailActivity.class.getName(), opens.getComponent().getClassName());
        OrderDetailActivity detail = open(OrderDetailActivity.class, opens);
        // The detail screen opened from that notification goes straight on to the chat, passing
        // the driver's name.
        Intent next = next(detail);
        assertEquals(DriverInboxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DRIVER_NAME, next.getStringExtra("driver_name"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * An order of the signed-in user stored as c-order0 would, with the seed driver assigned; an
     * unfinished one is also stored on the device as OrderSummaryActivity does.
     */
    private Map<String, String> order(String service, String status, String to) {
        // Empty when no one is signed in, so tests call signIn before making orders.
        String userid = prefs("user_info").getString("userid", "");
        long max = 0;
        // The new id is one more than the largest on the server, so ids grow in creation order;
        // each orderid is parsed as a long.
        for (Map<String, String> o : server.orders) max = Math.max(max, Long.parseLong(o.get("orderid")));
        // The server clock's current time, in the text form used for both date_insert and
        // date_update.
        String now = LocalDateTime.now(server.clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, String> o = new LinkedHashMap<>();
        // Alternating keys and values; the LinkedHashMap keeps them in this order.
        String[] kv = {"orderid", String.valueOf(max + 1), "userid", userid, "service", service, "status", status,
                "driver", DRIVER, "payment_type", "0", "payment_status", "0", "price", "22000", "total", "22000",
                "charged", "0", "distance", "8.9", "lat_from", PICKUP_LAT, "lng_from", PICKUP_LNG,
                "location_from", "Monumen Nasional", "location_detail_from", "Pintu selatan", "lat_to", "-6.244200",
                "lng_to", "106.800700", "location_to", to, "location_detail_to", "Lobi utama", "phone", "081234567890",
                "note", "", "fem_only", "0", "gcm_id", "", "cancel_note", "", "sent", "1", "date_insert", now,
                "date_update", now};
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        // The same map goes to the server and to mine, so later changes to it are what the server
        // holds.
        server.orders.add(o);
        mine.add(o);
        // Only an order still waiting for a driver is also stored on the device, with the keys the
        // app uses, and marked active.
        if (status.equals("0")) {
            prefs("order_info").edit().putString("active_orderId", o.get("orderid")).commit();
            prefs("order_info_" + o.get("orderid")).edit().putString("orderId", o.get("orderid"))
                    .putString("distance", "8.9").putString("status", "0").putString("paymentType", "0")
                    .putString("paymentStatus", "0").putString("price", "22000").putString("fromLat", PICKUP_LAT)
                    .putString("fromLng", PICKUP_LNG).putString("toLat", "-6.244200").putString("toLng", "106.800700")
                    .putString("location", "Monumen Nasional").putString("locationDetail", "Pintu selatan")
                    .putString("locationTo", to).putString("locationDetailTo", "Lobi utama")
                    .putString("service", service).putString("insertDate", now).commit();
        }
        return o;
    }

    /** The seed driver accepts on his app: the server has it, then the push arrives. */
    private void approve(Map<String, String> o) {
        // The server's copy is marked accepted before the push, so whatever the app reads back
        // after it sees the accepted order.
        o.put("status", "1");
        push("message", "driver approval", "driver", DRIVER, "orderid", o.get("orderid"));
        // The driver's name appears in driver_info only after the app has handled the approval, so
        // it marks the push as fully processed.
        idleUntil(() -> !prefs("driver_info").getString("name", "").isEmpty());
        assertEquals(DRIVER_NAME, prefs("driver_info").getString("name", ""));
    }

    private void status(Map<String, String> o, String status) {
        // As in approve, the server copy changes before the push arrives.
        o.put("status", status);
        push("message", "Order status update", "status", status, "orderid", o.get("orderid"), "service", o.get("service"));
    }

    /** Delivered as FCM would: the data map handed to MessagingService. */
    private static void push(String... kv) {
        // Keys and values alternate; an odd count throws on the last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // A fresh service instance each time, created and then handed the message directly; settle
        // gives the work it posts time to run.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        settle(100);
    }

    /**
     * The returned list fills with broadcasts of this action in arrival order; the receiver is
     * kept for tearDown.
     */
    private List<Intent> hear(String action) {
        final List<Intent> heard = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        };
        listening.add(r);
        LocalBroadcastManager.getInstance(context()).registerReceiver(r, new IntentFilter(action));
        return heard;
    }

    /** The posted notification (the app posts under id 0): its text and the screen it opens. */
    private static Intent notificationOpens(String text) {
        // A later notification under the same id replaces the earlier one, so this reads the
        // newest. A null text skips the text check.
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        if (text != null) assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The intent saved in the notification's PendingIntent tells which screen a tap would
        // open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen all the way to visible; the controller is kept for tearDown,
        // and posted work gets 100 ms to run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        settle(100);
        return c.get();
    }

    private OrderDetailActivity openFinished(Map<String, String> o) {
        // order_status "1" together with an order id has the screen load that order from the
        // server.
        Intent intent = new Intent(context(), OrderDetailActivity.class)
                .putExtra("order_status", "1").putExtra("order_id", o.get("orderid"));
        OrderDetailActivity detail = open(OrderDetailActivity.class, intent);
        idleUntil(() -> !text(detail, R.id.order_detail_name_textView).isEmpty());
        return detail;
    }

    private static Intent chatIntent() {
        return new Intent(context(), DriverInboxActivity.class).putExtra("driver_id", DRIVER)
                .putExtra("driver_name", DRIVER_NAME).putExtra("driver_phone", DRIVER_PHONE);
    }

    /**
     * Finds the tab by type among the logs screen's fragments, and fails the test if there is
     * none.
     */
    private static Fragment fragment(LogsActivity logs, Class<? extends Fragment> type) {
        for (Fragment f : logs.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static GoogleMap map(androidx.fragment.app.FragmentActivity a, int id) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getGoogleMap();
    }

    private static int count(DriverInboxActivity chat) {
        return ((ListView) chat.findViewById(R.id.messaging_listView)).getAdapter().getCount();
    }

    /** Body and time of a chat bubble. */
    private static String[] row(DriverInboxActivity chat, int i) {
        ListView list = chat.findViewById(R.id.messaging_listView);
        View v = list.getAdapter().getView(i, null, list);
        return new String[]{text(v, R.id.listview_item_messaging_body_textView), text(v, R.id.listview_item_messaging_status_textView)};
    }

    /**
     * Polls the server's ratings for one with this comment; the loop has no break, so the last
     * match wins.
     */
    private Map<String, String> rating(String comment) {
        final Map<String, String>[] found = new Map[1];
        idleUntil(() -> {
            for (Map<String, String> r : server.ratings) if (comment.equals(r.get("comment"))) found[0] = r;
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Both coordinates must be within 1e-5 degrees of the expected point.
     */
    private static void near(double lat, double lng, LatLng at) {
        assertEquals(lat, at.latitude, 1e-5);
        assertEquals(lng, at.longitude, 1e-5);
    }

    /**
     * An incoming SMS handed to every receiver of SMS_RECEIVED in turn, as Android does since 4.4:
     * a receiver can no longer abort it (Robolectric's broadcasts would let the first one do so).
     */
    private static void receiveSms(String from, String... parts) {
        // onReceive is called directly on each registered receiver whose filter has the SMS
        // action, so no receiver can keep the others from getting it.
        Intent sms = sms(from, parts);
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(sms.getAction())) w.getBroadcastReceiver().onReceive(w.getContext(), sms);
        }
    }

    /** SMS-DELIVER PDUs (GSM 7-bit text), one a part, as the radio hands them over in SMS_RECEIVED. */
    private static Intent sms(String from, String... parts) {
        // One PDU per part; the intent carries them under "pdus" with format "3gpp".
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) pdus[p] = pdu(from, parts[p]);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The address is written without the plus, and the byte after the digit count depends on
        // whether the number had one.
        String digits = from.replace("+", "");
        for (int b : new int[]{0, 0x04, digits.length(), from.startsWith("+") ? 0x91 : 0x81}) pdu.write(b);
        // Digits are packed two per byte, the second digit in the high nibble, so "0813" becomes
        // 0x80 then 0x31. An odd count fills the last high nibble with 0xF; the driver's 13 digits
        // end in 0xF1.
        for (int i = 0; i < digits.length(); i += 2) {
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(hi << 4 | (digits.charAt(i) - '0'));
        }
        // The last byte written here is body.length(), the number of characters, each of which is
        // packed into seven bits below.
        for (int b : new int[]{0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, body.length()}) pdu.write(b);
        int acc = 0, bits = 0;
        // Each char is shifted in above the bits still pending, and whole bytes are written out.
        // After the first char 7 bits wait; after the second 14 are pending, so one byte goes out
        // and 6 remain.
        for (char c : body.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) pdu.write(acc & 0xFF);
        }
        // Any bits left over form one last byte.
        if (bits > 0) pdu.write(acc);
        return pdu.toByteArray();
    }
}

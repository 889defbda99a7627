/*
 * Handles Firebase push messages for the customer app and dispatches on the payload's "message"
 * field: driver approval, driver location, order status update, or a fallback keyed on "type".
 * Each kind writes SharedPreferences ("order_info", per-order "order_info_<id>", "driver_info"),
 * relays the data to screens through LocalBroadcastManager intents, and usually posts a
 * notification whose tap target depends on a mode string. A driver approval also queues two Volley
 * POSTs, c-getorder and c-getprofile, whose responses are decrypted and parsed as JSON to refresh
 * the stored service, driver details and credit. onNewToken subscribes to the topics, stores the
 * token and broadcasts "registrationComplete". The broadcaster is created in onCreate, and the
 * send methods use it.
 */
package com.quameto.forcustomers.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.GetJekApplication;
import com.quameto.forcustomers.InboxActivity;
import com.quameto.forcustomers.LogsActivity;
import com.quameto.forcustomers.MapsActivity;
import com.quameto.forcustomers.OrderDetailActivity;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "getjek";
    /**
     * Topics subscribed each time a new token arrives.
     */
    private static final String[] TOPICS = {"global_menu"};

    /**
     * Keys for intent extras; DRIVER_LAT and DRIVER_LNG also serve as the preference keys for the
     * driver's position in "driver_info".
     */
    public static final String NEW_STATUS = "com.getjek.customer.service.status";
    public static final String DRIVER_LAT = "com.getjek.customer.service.DRIVER_LAT";
    public static final String DRIVER_LNG = "com.getjek.customer.service.DRIVER_LNG";
    public static final String ORDER_ID = "com.getjek.customer.service.ORDER_ID";
    public static final String DRIVER_ID = "com.getjek.customer.service.DRIVER_ID";

    /**
     * TRACKING_RESULT, DRIVER_APPROVAL and ORDER_STATUS_UPDATE are local broadcast actions.
     * DRIVER_APPROVAL, ORDER_STATUS_UPDATE, INBOX and USER_INBOX also choose the tap target in
     * makeNotification.
     */
    public static final String TRACKING_RESULT = "com.getjek.customer.service.TRACKING_RESULT";
    public static final String DRIVER_APPROVAL = "com.getjek.customer.service.DRIVER_APPROVAL";
    public static final String ORDER_STATUS_UPDATE = "com.getjek.customer.service.ORDER_STATUS_UPDATE";
    public static final String INBOX = "com.getjek.customer.INBOX";
    public static final String USER_INBOX = "com.getjek.customer.USER_INBOX";
    public static final String MESSAGE = "com.getjek.customer.MESSAGE";
    public static final String USER_MESSAGE = "com.getjek.customer.USER_MESSAGE";
    public static final String DEPOSIT = "com.getjek.customer.DEPOSIT";
    public static final String FAIL = "com.getjek.customer.FAIL";
    /**
     * Actions for relayed chat messages, carrying the MESSAGE or USER_MESSAGE extra respectively.
     */
    public static final String ADMIN_INCOMING_MESSAGE = "ADMIN_INCOMING_MESSAGE";
    public static final String USER_INCOMING_MESSAGE = "USER_INCOMING_MESSAGE";
    private String mode;
    private LocalBroadcastManager broadcaster;
    private String urlGetProfile = Constants.baseUrl+"c-getprofile";

    /**
     * The c-getorder request reads orderId from this field when Volley builds its parameters. The
     * status-update branch also overwrites it.
     */
    private String orderId = "";
    private String driverId = "";

    /**
     * With a null driverId the intent still goes out, with no extras, so receivers must allow
     * missing keys.
     */
    public void sendDriverTrackingResult(String driverId, String lat, String lng) {
        Intent intent = new Intent(TRACKING_RESULT);
        if(driverId != null){
            intent.putExtra(DRIVER_ID, driverId);
            intent.putExtra(DRIVER_LAT, lat);
            intent.putExtra(DRIVER_LNG, lng);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * As with tracking, a null driverId sends the action without extras.
     */
    public void sendDriverApprovalResult(String driverId, String orderId) {
        Intent intent = new Intent(DRIVER_APPROVAL);
        if(driverId != null){
            Util.logd("send broadcast");
            intent.putExtra(DRIVER_ID, driverId);
            intent.putExtra(ORDER_ID, orderId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Extras are added only when the driverId field, not a parameter, is non-null.
     */
    public void sendOrderStatusUpdateResult(String orderId, String newStatus) {
        Intent intent = new Intent(ORDER_STATUS_UPDATE);
        if(driverId != null){
            Util.logd("send broadcast");
            intent.putExtra(ORDER_ID, orderId);
            intent.putExtra(NEW_STATUS, newStatus);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        Map<String, String> map = remoteMessage.getData();
        // This value selects the branch below and is the default notification text; a push without
        // it leaves msg null.
        String msg = map.get("message");

        Util.logd("Message: "+msg);
        // Only "driver approval" is matched ignoring case; the other message kinds must match
        // exactly. A push may carry no message field, so msg can be null.
        if("driver approval".equalsIgnoreCase(msg)){
            driverId = map.get("driver");
            orderId = map.get("orderid");
            // "active_orderId" in "order_info" records the order this approval belongs to.
            SharedPreferences order = getSharedPreferences("order_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = order.edit();
            editor.putString("active_orderId", orderId);
            editor.commit();


            // The shared message list is emptied so the new order starts with no earlier chat.
            GetJekApplication.messages.clear();
            // Per-order file: orderid "57" is stored in "order_info_57", with status "1" for an
            // approved order.
            order = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE);
            editor = order.edit();
            editor.putString("status", "1");
            editor.putString("driver", driverId);
            Util.logd("driverid "+driverId);
            editor.putString("orderid", orderId);
            editor.commit();
            SharedPreferences sharedPreferences = getSharedPreferences("driver_info", MODE_PRIVATE);
            SharedPreferences.Editor driverPrefs = sharedPreferences.edit();
            // IncomingSmsReceiver handles texts only while this driverId is stored.
            driverPrefs.putString("driverId", driverId);
            driverPrefs.commit();
            // Screens get the broadcast before the notification is posted.
            sendDriverApprovalResult(driverId, orderId);
            msg = "Yey kami menemukan driver untuk kamu";
            makeNotification(msg, DRIVER_APPROVAL);
            // Fetches the full order so the driver's profile and the service can be stored.
            StringRequest getOrderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-getorder",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Util.logd("c-getorder code response : "+response);
                            // The body is decrypted with Util.decrypt before it is parsed.
                            String decodedResponse = Util.decrypt(response);
                            Util.logd("c-getorder decoded response : "+decodedResponse);
                            try {
                                JSONObject object = new JSONObject(decodedResponse);
                                // Expects {"message": {"service", "driver": {...}}}. A missing
                                // "driver" throws before anything is written. A missing driver
                                // field throws after the service is committed but before
                                // driverEditor.commit, so no driver fields are saved.
                                JSONObject orderJson = object.getJSONObject("message");
                                JSONObject driverObj = orderJson.getJSONObject("driver");
                                SharedPreferences order = getSharedPreferences("order_info", MODE_PRIVATE);
                                SharedPreferences.Editor editor = order.edit();
                                editor.putString("service", orderJson.getString("service"));
                                editor.commit();

                                SharedPreferences sharedPreferences = getSharedPreferences("driver_info", MODE_PRIVATE);
                                SharedPreferences.Editor driverEditor = sharedPreferences.edit();
                                driverEditor.putString("driverId", driverObj.getString("userid"));
                                driverEditor.putString("email",driverObj.getString("email"));
                                driverEditor.putString("phone",driverObj.getString("phone"));
                                driverEditor.putString("gender",driverObj.getString("gender"));
                                driverEditor.putString("driverId",driverObj.getString("userid"));
                                driverEditor.putString("name",driverObj.getString("name"));
                                driverEditor.putString("picture",driverObj.getString("picture"));
                                // Same keys the driver-location branch writes, so later location
                                // pushes overwrite this position.
                                driverEditor.putString(DRIVER_LAT,driverObj.getString("lat"));
                                driverEditor.putString(DRIVER_LNG,driverObj.getString("lng"));
                                driverEditor.putString("location",driverObj.getString("location"));
                                driverEditor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("orderid", orderId);
                    postParams.putAll(UserPreferences.getPostCredentials(MessagingService.this));
                    Util.logd("getorder params: "+UserPreferences.getPostCredentials(MessagingService.this).get("token")+", "+UserPreferences.getPostCredentials(MessagingService.this).get("userid"));
                    return postParams;
                }
            };

            // 30000 ms timeout and one retry. Volley grows the timeout by timeout × multiplier, so
            // the retry waits 30000 + 30000 × 1.0 = 60000 ms.
            getOrderRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
            // Both requests share the application queue and run independently, with no order
            // between their responses.
            GetJekApplication.getRequestQueue(this).add(getOrderRequest);

            StringRequest profileRequest = new StringRequest(Request.Method.POST, urlGetProfile,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Util.logd("c-getprofile encoded response "+response);
                            String decodedResponse = Util.decrypt(response);
                            Util.logd("c-getprofile decoded response "+decodedResponse);
                            try {
                                JSONObject object = new JSONObject(decodedResponse);
                                // Any "response" value other than "failed" counts as success.
                                String status = object.getString("response");
                                JSONObject profObj = object.getJSONObject("message");

                                String credit = "";
                                if(!status.equals("failed")){
                                    // Credit sits at message.credit.credit. If either level is
                                    // null, credit stays "", and so {"credit": null} stores an
                                    // empty credit.
                                    if (!(profObj.isNull("credit"))){
                                        JSONObject creditObj = profObj.getJSONObject("credit");
                                        if(!creditObj.isNull("credit"))
                                            credit = creditObj.getString("credit");
                                    }
                                    // Stored even when empty, replacing any earlier value.
                                    UserPreferences.setCredit(MessagingService.this, credit);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.putAll(UserPreferences.getPostCredentials(MessagingService.this));
                    return postParams;
                }
            };

            profileRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
            GetJekApplication.getRequestQueue(this).add(profileRequest);


        }
        else if("driver location".equals(msg)){
            String did = map.get("userid");
            String lat = map.get("lat");
            String lng = map.get("lng");
            SharedPreferences sharedPreferences = getSharedPreferences("driver_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The sender's userid replaces the stored driverId.
            editor.putString("driverId", did);
            // Position is saved under the DRIVER_LAT and DRIVER_LNG key strings, as c-getorder's is.
            editor.putString(DRIVER_LAT, lat);
            editor.putString(DRIVER_LNG, lng);
            editor.commit();
            // Extras are sent only when did is non-null.
            sendDriverTrackingResult(did, lat, lng);
        }
        else if("Order status update".equals(msg)){
            String status = map.get("status");
            String service = map.get("service");
            orderId = map.get("orderid");
            // "4" clears the active order and its chat. "3" resets the rating flag, and "2" only
            // changes the text. Any other status keeps msg as "Order status update" for the
            // notification.
            if(status.equals("4")){
                msg = "Driver membatalkan, kami carikan driver baru";
                SharedPreferences order = getSharedPreferences("order_info", MODE_PRIVATE);
                SharedPreferences.Editor editor = order.edit();
                editor.putString("active_orderId", "");
                editor.commit();
                GetJekApplication.messages.clear();
            }
            else {
                if(status.equals("3")){
                    msg = "Terima kasih telah menggunakan Amang Ojek";
                    GetJekApplication.isRatingSent = false;
                }
                else if(status.equals("2")){
                    msg = "Driver sedang mengantar";
                }
                // Status "4" is not written to the per-order file; the others are.
                SharedPreferences order = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE);
                SharedPreferences.Editor editor = order.edit();
                editor.putString("status", status);
                editor.putString("orderid", orderId);
                editor.commit();
            }
            Util.logd("status == "+status);
            Util.logd("message== "+msg);
            // Runs for every status, so a "4" clears the message list twice.
            GetJekApplication.messages.clear();
            sendOrderStatusUpdateResult(orderId, status);
            makeNotification(msg, ORDER_STATUS_UPDATE);
        } else {
            // FAIL is the default mode and is left in place when the type is unknown.
            mode = FAIL;
            String type = map.get("type");

            if(type != null){
                // A non-null type other than "inbox" or "user_inbox" produces no broadcast and no
                // notification.
                if(type.equals("inbox")){
                    mode = INBOX;
                    Util.logd("inbox");
                    Intent messageIntent = new Intent(ADMIN_INCOMING_MESSAGE);
                    messageIntent.putExtra(MESSAGE, msg);
                    broadcaster.sendBroadcast(messageIntent);
                    makeNotification(msg, INBOX);
                } else if(type.equals("user_inbox")){
                    Util.logd("user_inbox");
                    mode = USER_INBOX;
                    Intent messageIntent = new Intent(USER_INCOMING_MESSAGE);
                    messageIntent.putExtra(USER_MESSAGE, msg);
                    broadcaster.sendBroadcast(messageIntent);
                    makeNotification(msg, USER_INBOX);
                }
            } else {
                // A push without a type is shown with the order-history target, and its text may
                // be null.
                makeNotification(msg, ORDER_STATUS_UPDATE);
            }
        }
    }

    @Override
    public void onNewToken(final String token) {
        Util.logd("New token: " + token);

        SharedPreferences sharedPreferences =
                getSharedPreferences("user_info", Context.MODE_PRIVATE);

        // If subscribeTopics throws, gcm_id is not stored and the flag is set false.
        try {
            subscribeTopics(token);

            // commit writes synchronously, so gcm_id is saved before the later steps run.
            sharedPreferences.edit().putString("gcm_id",token).commit();

            sendRegistrationToServer(token);

            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (IOException e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent whether or not the steps above succeeded, always carrying the token.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            // subscribeToTopic returns a Task that is not awaited, so the subscription finishes
            // asynchronously and its failures do not reach the catch in onNewToken.
            pubSub.subscribeToTopic(topic);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any message arrives, since every send path uses this broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void sendRegistrationToServer(String token) {

    }

    /**
     * Maps the mode to a tap target: DRIVER_APPROVAL or USER_INBOX opens OrderDetailActivity, with
     * "to_inbox" added for the latter. ORDER_STATUS_UPDATE opens LogsActivity and INBOX opens
     * InboxActivity; anything else opens MapsActivity. Any exception is printed and no
     * notification is shown.
     */
    private void makeNotification(String message, String mode){
        try{
            Intent notificationIntent = new Intent(this, MapsActivity.class);
            if(mode.equals(DRIVER_APPROVAL)){
                notificationIntent = new Intent(this, OrderDetailActivity.class);
                notificationIntent.putExtra("order_status", "0");
            } else if(mode.equals(ORDER_STATUS_UPDATE)){
                notificationIntent = new Intent(this, LogsActivity.class);
            } else if(mode.equals(INBOX)){
                notificationIntent = new Intent(this, InboxActivity.class);
            } else if(mode.equals(USER_INBOX)){
                notificationIntent = new Intent(this, OrderDetailActivity.class);
                notificationIntent.putExtra("order_status", "0");
                notificationIntent.putExtra("to_inbox", true);
            }
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching PendingIntent
            // take this intent's extras, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // The first value is the delay before vibrating: wait 500 ms, then vibrate 500 ms.
            long[] pattern = {500,500};
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.toolbar_logo_s)
                        .setContentTitle("QUAMETO")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_logo))
                        .setSound(alarmSound)
                        .setLights(Color.RED, 1, 1)
                        .setUsesChronometer(true)
                        .setVibrate(pattern)
                        .setContentIntent(pendingIntent);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later the channel's lights, vibration and sound override the
                // builder's. Re-creating an existing id keeps its earlier importance and
                // vibration.
                NotificationChannel notificationChannel = new NotificationChannel("quameto_1", "quameto", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                // Starts immediately, then vibrates 1000 ms, pauses 1000 ms, vibrates 1000 ms and
                // pauses 1000 ms.
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000});
                mBuilder.setChannelId("quameto_1");
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // Id 0 is reused for every mode, so the newest push always replaces the previous
            // notification.
            mNotificationManager.cancel(0);
            mNotificationManager.notify(0, mBuilder.build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

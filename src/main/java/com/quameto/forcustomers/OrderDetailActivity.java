/*
 * Shows one order's detail screen: driver data, pickup and drop-off, distance, price, status and a
 * map. The "order_status" intent extra picks the path. With "0", driver and order data are read
 * from SharedPreferences, a route is chosen by status, and the Google Directions API reply fills
 * the time estimate and draws the first leg on the map. Any other value posts the order id and
 * user credentials to "c-getorder", decrypts the reply and fills the same views. The map is
 * requested before either path loads data, so onMapReady centres the camera on whatever pickup
 * coordinates the fields hold at that moment.
 */
package com.quameto.forcustomers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.GMapV2Direction;
import com.quameto.forcustomers.utils.RoundedImageView;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that setUpMapIfNeeded can pass the activity itself to
 * getMapAsync, which leads to onMapReady.
 */
public class OrderDetailActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady runs; setUpMapIfNeeded asks for the map only while it is null.
     */
    private GoogleMap mMap;
    /**
     * Route coordinates are kept as strings: they go into the directions URLs as they are and are
     * parsed to double only in setUpMap. Both paths in onCreate overwrite these starting values.
     */
    private String fromLat = "-3.298231";
    private String fromLng = "114.586907";
    private String toLng   = "-3.298231";
    private String toLat   = "114.586907";


    /**
     * On the stored path this is read from "active_orderId" and then replaced by the per-order
     * file's "orderId". On the server path it comes from the "order_id" extra and is read by
     * getParams when the request body is built.
     */
    private String orderId;
    private RoundedImageView imageView;
    private TextView nameTextView;
    private TextView genderTextView;
    private TextView durationTimeTextView;
    private TextView infoFromTextView;
    private TextView infoStatusTextView;
    private TextView bookingTimeTextView;
    private TextView fromTextView;
    private TextView fromDetailTextView;
    private TextView toTextView;
    private TextView toDetailTextView;
    private TextView distanceTextView;
    private TextView priceTextView;
    private TextView phoneTextView;
    private TextView cancelNoteTextView;
    private ProgressBar confirmProgressBar;
    /**
     * Holds the "order_info" file, which gives the id of the order currently active on the stored
     * path.
     */
    private SharedPreferences orderInfoPreferences;
    /**
     * Per-order file named "order_info_" plus the order id; it holds the route, prices and status
     * text for that order.
     */
    private SharedPreferences orderPreferences;
    /**
     * Driver fields are shared by both paths, the chat button listener and the inbox intents; the
     * listener reads them at click time, not when it is set.
     */
    private String name;
    private String picture;
    private String phone;
    private String gender;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private double lat;
    private double lng;
    private String duration;
    private long distance;
    private JsonObjectRequest directionRequest;
    private RelativeLayout chatButtonLayout;
    /**
     * Set from the "to_inbox" extra and cleared after the inbox has been opened once, so the inbox
     * is launched at most once per onCreate.
     */
    private boolean toInbox = false;
    private String driverLat;
    private String driverLng;
    private String driverId;
    /**
     * Kept as a field so the directions callback can ask it for the map again when it draws the
     * route.
     */
    private WorkaroundMapFragment fragment;
    private LinearLayout cancelNoteLayout;
    private TextView     clickMapTextView;
    /**
     * Replaced in onCreate by the "order_status" extra before the map is requested; onMapReady
     * also branches on it, so both must see the same value.
     */
    private String isOrderDone = "1";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("DETAIL ORDER");
        // The title is blanked so that only the custom TextView inside the toolbar shows "DETAIL
        // ORDER".
        toolbar.setTitle("");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toInbox = getIntent().getBooleanExtra("to_inbox", false);

        scrollView        = (ScrollView) findViewById(R.id.scrollView);
        imageView         = (RoundedImageView) findViewById(R.id.order_detail_driver_imageView);
        nameTextView      = (TextView) findViewById(R.id.order_detail_name_textView);
        chatButtonLayout  = (RelativeLayout) findViewById(R.id.chatButtonLayout);
        genderTextView    = (TextView) findViewById(R.id.order_detail_gender_textView);
        durationTimeTextView = (TextView) findViewById(R.id.order_detail_duration_time_textView);
        infoFromTextView  = (TextView) findViewById(R.id.order_detail_info_from_TextView);
        bookingTimeTextView = (TextView) findViewById(R.id.order_detail_booking_time_textView);
        fromTextView      = (TextView) findViewById(R.id.order_detail_from_textView);
        fromDetailTextView = (TextView) findViewById(R.id.order_detail_from_detail_textView);
        toTextView        = (TextView) findViewById(R.id.order_detail_to_textView);
        toDetailTextView  = (TextView) findViewById(R.id.order_detail_to_detail_textView);
        distanceTextView  = (TextView) findViewById(R.id.order_detail_distance_textView);
        priceTextView     = (TextView) findViewById(R.id.order_detail_price_textView);
        phoneTextView     = (TextView) findViewById(R.id.order_detail_phone_textView);
        infoStatusTextView = (TextView) findViewById(R.id.order_detail_info_statusTextView);
        clickMapTextView   = (TextView) findViewById(R.id.order_detail_click_to_zoom_textView);
        cancelNoteTextView = (TextView) findViewById(R.id.order_detail_duration_cancel_note_textView);
        cancelNoteLayout   = (LinearLayout) findViewById(R.id.order_detail_cancel_note_layout);


        // Read before setUpMapIfNeeded, because onMapReady, which may run soon after, depends on
        // this value.
        isOrderDone = getIntent().getStringExtra("order_status");

        // The map is requested before any order data is loaded. On the server path the map can be
        // ready before the reply arrives, and then the camera uses the coordinates held at that
        // time.
        setUpMapIfNeeded();

        if(isOrderDone.equals("0")){
            orderInfoPreferences = getSharedPreferences("order_info", Context.MODE_PRIVATE);
            // orderId is still null at this point, so if the key is missing the next file name
            // becomes "order_info_null".
            orderId = orderInfoPreferences.getString("active_orderId", orderId);

            // Driver data and the driver's last position come from a separate file; the position
            // defaults to "0.0","0.0" when nothing is stored.
            SharedPreferences driverInfoPreferences = getSharedPreferences("driver_info", Context.MODE_PRIVATE);
            gender = driverInfoPreferences.getString("gender", "");
            name = driverInfoPreferences.getString("name", "");
            picture = driverInfoPreferences.getString("picture", "");
            phone = driverInfoPreferences.getString("phone", "");
            driverId = driverInfoPreferences.getString("driverId", "");
            driverLat = driverInfoPreferences.getString("com.getjek.customer.service.DRIVER_LAT", "0.0");
            driverLng = driverInfoPreferences.getString("com.getjek.customer.service.DRIVER_LNG", "0.0");

            orderPreferences = getSharedPreferences("order_info_" + orderId, Context.MODE_PRIVATE);
            // The id stored inside the per-order file replaces the one used to find the file; it
            // is empty when the key is missing.
            orderId = orderPreferences.getString("orderId", "");
            String service = orderPreferences.getString("service", "");
            String status = orderPreferences.getString("status", "");
            String paymentStatus = orderPreferences.getString("paymentStatus", "");
            String paymentType = orderPreferences.getString("paymentType", "");
            String price = orderPreferences.getString("price", "");
            fromLat   = orderPreferences.getString("fromLat", "-3.298231");
            fromLng   = orderPreferences.getString("fromLng", "114.586907");
            toLat   = orderPreferences.getString("toLat", "-3.298231");
            toLng   = orderPreferences.getString("toLng", "114.586907");
            String location = orderPreferences.getString("location", "-");
            String locationDetail = orderPreferences.getString("locationDetail", "n/a");
            String locationTo = orderPreferences.getString("locationTo", "-");
            String locationDetailTo = orderPreferences.getString("locationDetailTo", "n/a");
            String distance = orderPreferences.getString("distance", "");
            String smsSent = orderPreferences.getString("sent", "");
            String sentToPartner = orderPreferences.getString("sentToPartner", "");
            String duration = orderPreferences.getString("duration", "");
            String insertDate = orderPreferences.getString("insertDate", "");
            // "hours" is replaced before "hour" and "mins" before "min", so "2 hours 15 mins"
            // becomes "2 JAM 15 MENIT" and not "2 JAMs 15 MENITs".
            duration = duration.replace("hours", "JAM").replace("hour", "JAM");
            duration = duration.replace("mins", "MENIT").replace("min", "MENIT");

            Util.logd("fromlat " + fromLat);
            Util.logd("fromLng "+fromLng);
            Util.logd("status "+status);

            nameTextView.setText(name);
            // Any value other than "m", including an empty string, shows "wanita".
            genderTextView.setText((gender.equals("m")) ? "pria" : "wanita");
            phoneTextView.setText(phone);
            // The stored picture is a path that is appended to Constants.rootUrl; Picasso crops
            // and fits it into the rounded view.
            Picasso.with(this).load(Constants.rootUrl + picture).centerCrop().fit().into(imageView);
            fromTextView.setText("Dari : " + location);
            fromDetailTextView.setText(locationDetail);
            bookingTimeTextView.setText(insertDate);
            // Starts as the pickup place; statuses 2 and 3 below switch it to the destination.
            infoFromTextView.setText(location);


            // Default route from pickup to destination; it stays in use for any status other than
            // 1, 2 or 3.
            String url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
            // Status 1: the driver is on the way to the pickup, so the route runs from the stored
            // driver position to the pickup. The status text changes only for service "1";
            // otherwise the layout's text stays.
            if(status.equals("1")){
                durationTimeTextView.setText("AKAN SAMPAI SEKITAR "+duration.toUpperCase()+" LAGI");
                infoFromTextView.setText(location);
                url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+driverLat+","+driverLng+"&destination="+fromLat+","+fromLng;
                if(service.equals("1"))
                    infoStatusTextView.setText("DRIVER SEDANG MENGAMBIL PESANAN DI");
            }else if(status.equals("2")){
                durationTimeTextView.setText("AKAN SAMPAI SEKITAR "+duration.toUpperCase()+" LAGI");
                infoStatusTextView.setText("DRIVER SEDANG MENGANTAR KE");
                infoFromTextView.setText(locationTo);
                url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
                if(service.equals("1"))
                    infoStatusTextView.setText("DRIVER SEDANG MENGANTAR PESANAN KE");
            }else if(status.equals("3")){
                durationTimeTextView.setTextColor(getResources().getColor(R.color.green_dark));
                durationTimeTextView.setText("SUKSES");
                infoStatusTextView.setText("ANDA SUDAH TIBA DI");
                if(service.equals("1"))
                    infoStatusTextView.setText("PESANAN SUDAH TIBA DI");
                infoFromTextView.setText(locationTo);
                url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
            }

            Util.logd("direction URL = " + url);
            // Used inside the response callback to turn the first leg of the route into map
            // points.
            final GMapV2Direction md = new GMapV2Direction();

            // The whole query is in the URL, so the request body is null.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Util.logd("json: "+response.toString());
                    try {
                        JSONArray routes = response.getJSONArray("routes");
                        JSONObject routeZero = null;
                        String durationS = "";

                        // Only when at least one route came back is the estimate replaced by the
                        // API's duration text. Otherwise a fixed "arriving soon" text replaces
                        // whatever was set above.
                        if(routes.length() > 0) {
                            routeZero = routes.getJSONObject(0);
                            JSONArray legs = routeZero.getJSONArray("legs");
                            // the shown duration is the one of the last leg
                            for (int i = 0; i < legs.length(); i++) {
                                legs.getJSONObject(i).getJSONObject("distance").getLong("value");
                                durationS = legs.getJSONObject(i).getJSONObject("duration").getString("text");
                            }
                            // Same unit replacement as for the stored duration: "1 hour 5 mins"
                            // becomes "1 JAM 5 mins" and then "1 JAM 5 MENIT", and it is
                            // upper-cased when shown.
                            durationS = durationS.replace("hours", "JAM").replace("hour", "JAM");
                            durationS = durationS.replace("mins", "MENIT").replace("min", "MENIT");

                            durationTimeTextView.setText("AKAN SAMPAI SEKITAR "+durationS.toUpperCase()+" LAGI");

                            // The line above overwrote the finished texts, so for status 3 they
                            // are set again.
                            if(status.equals("3")){
                                infoStatusTextView.setText("ANDA SUDAH TIBA DI");
                                durationTimeTextView.setTextColor(getResources().getColor(R.color.green_dark));
                                durationTimeTextView.setText("SUKSES");
                                infoFromTextView.setText(locationTo);
                            }
                        }else{
                            durationTimeTextView.setText("SEBENTAR LAGI AKAN SAMPAI");
                        }

                        // routeZero is non-null only when the routes array had an entry.
                        if (routeZero != null && !routeZero.isNull("legs")) {
                            JSONArray legs = routeZero.getJSONArray("legs");
                            if (legs.length() > 0) {
                                // Getting leg object from index 0
                                JSONObject firstLeg = legs.getJSONObject(0);
                                // The returned points are added in order to a blue polyline 6
                                // pixels wide.
                                ArrayList<LatLng> directionPoint = md.getDirection(firstLeg);
                                PolylineOptions rectLine = new PolylineOptions().width(6).color(Color.BLUE);

                                for (int i = 0; i < directionPoint.size(); i++) {
                                    rectLine.add(directionPoint.get(i));
                                    Util.logd("adding line... ");
                                }

                                // The route can come before the map: it is drawn once the map is ready.
                                fragment.getMapAsync(googleMap -> googleMap.addPolyline(rectLine));
                            }
                        }

                    } catch (JSONException ex) {
                        // A malformed reply is only logged; the views keep the texts set before
                        // the error.
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A failed request is only logged, so the duration text stays at the value
                    // from the stored order data.
                    error.printStackTrace();
                }
            });

            // Each attempt may take up to 30 s, with one retry. With a multiplier of 1.0, Volley
            // raises the timeout to 60 s for that retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
            // A new request queue is created for this single request.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(jsonObjectRequest);

            toTextView.setText("Ke: " + locationTo);
            toDetailTextView.setText(locationDetailTo);
            // The stored distance string is shown as it is, with " km" appended.
            distanceTextView.setText( distance + " km");
            priceTextView.setText(Util.convertToMoneyFormat(price));
            confirmProgressBar = (ProgressBar) findViewById(R.id.confirm_progressBar);

            // The chat button is wired only on the stored path. It passes the driver's id, name
            // and phone to the inbox.
            chatButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderDetailActivity.this, DriverInboxActivity.class);
                    intent.putExtra("driver_id", driverId);
                    intent.putExtra("driver_name", name);
                    intent.putExtra("driver_phone", phone);
                    startActivity(intent);
                }
            });

            // With "to_inbox", the inbox is opened right away on top of this screen, so leaving
            // the inbox returns here.
            if(toInbox){
                Intent intent = new Intent(OrderDetailActivity.this, DriverInboxActivity.class);
                intent.putExtra("driver_id", driverId);
                intent.putExtra("driver_name", name);
                intent.putExtra("driver_phone", phone);
                startActivity(intent);

                toInbox = false;
            }
        }else{

            // The order id comes from the intent; getParams sends it when Volley builds the POST
            // body.
            orderId = getIntent().getStringExtra("order_id");



            // The dialog is dismissed in each of the three outcomes handled below: success, a JSON
            // error and a network error.
            progressDialog = new ProgressDialog(OrderDetailActivity.this);
            progressDialog.show();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-getorder",
                    new Response.Listener<String>() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onResponse(String response) {
                            Util.logd("c-getorder code response : " + response);
                            // The response body is passed through Util.decrypt before parsing. The
                            // result must hold a "message" object, or the JSONException branch
                            // runs.
                            String orderResponse = Util.decrypt(response);
                            Util.logd("c-getorder decoded response : "+ orderResponse);
                            JSONObject responseJson = null;

                            try {
                                responseJson = new JSONObject(orderResponse);
                                JSONObject message = responseJson.getJSONObject("message");

                                // This local variable hides the field; getParams still sends the
                                // field's value.
                                String orderId = message.getString("orderid");
                                String service = message.getString("service");
                                // These values overwrite the route fields. If onMapReady has
                                // already run, the camera is not moved again.
                                fromLat = message.getString("lat_from");
                                fromLng = message.getString("lng_from");
                                toLat = message.getString("lat_to");
                                toLng = message.getString("lng_to");
                                String status = message.getString("status");
                                String location = message.getString("location_from");
                                String locationDetail = message.getString("location_detail_from");
                                String locationTo = message.getString("location_to");
                                String locationDetailTo = message.getString("location_detail_to");
                                String distance = message.getString("distance");
                                String cancelNote = message.getString("cancel_note");
                                String insertDate = message.getString("date_insert");
                                String price = message.getString("price");

                                // The driver object may be null. In that case the driver fields
                                // keep whatever they held before. Read before the status block,
                                // which may hand them to the inbox.
                                if(!message.isNull("driver")){
                                    JSONObject driverJson = message.getJSONObject("driver");
                                    driverId = driverJson.getString("userid");
                                    name = driverJson.getString("name");
                                    phone = driverJson.getString("phone");
                                    gender = driverJson.getString("gender");
                                    picture = driverJson.getString("picture");
                                }

                                // Status "4" marks a cancelled order: the label turns red and the
                                // cancel note row becomes visible with the server's note.
                                if(status.equals("4")){
                                    infoStatusTextView.setText("ORDER DARI");
                                    if(service.equals("1"))
                                        infoStatusTextView.setText("ORDER DARI");
                                    else if(service.equals("2"))
                                        infoStatusTextView.setText("ORDER DARI");

                                    durationTimeTextView.setTextColor(Color.RED);
                                    durationTimeTextView.setText("DIBATALKAN");
                                    cancelNoteLayout.setVisibility(View.VISIBLE);
                                    cancelNoteTextView.setText(cancelNote);
                                }else {
                                    // Every other status shows a green "SUKSES". The inbox is
                                    // opened only for status 2 or 3, and only while toInbox is
                                    // still set.
                                    if((status.equals("2") || status.equals("3")) && toInbox){
                                        Intent intent = new Intent(OrderDetailActivity.this, DriverInboxActivity.class);
                                        intent.putExtra("driver_id", driverId);
                                        intent.putExtra("driver_name", name);
                                        intent.putExtra("driver_phone", phone);
                                        startActivity(intent);
                                        toInbox = false;
                                    }
                                    durationTimeTextView.setTextColor(getResources().getColor(R.color.green_dark));
                                    durationTimeTextView.setText("SUKSES");
                                }

                                // This runs after the status block, so for service "1" or "2" it
                                // replaces the status text set there, including for cancelled
                                // orders.
                                if(service.equals("1"))
                                    infoStatusTextView.setText("ORDER DIPESAN DARI");
                                else if(service.equals("2"))
                                    infoStatusTextView.setText("DOKUMEN DIKIRIM DARI");

                                nameTextView.setText(name);
                                phoneTextView.setText(phone);
                                Picasso.with(OrderDetailActivity.this).load(Constants.rootUrl + picture).centerCrop().fit().into(imageView);
                                fromTextView.setText("Dari : " + location);
                                fromDetailTextView.setText(locationDetail);
                                bookingTimeTextView.setText(insertDate);
                                infoFromTextView.setText(location);
                                toTextView.setText("Ke: " + locationTo);
                                toDetailTextView.setText(locationDetailTo);
                                distanceTextView.setText( distance + " km");
                                priceTextView.setText(Util.convertToMoneyFormat(price));
                                confirmProgressBar = (ProgressBar) findViewById(R.id.confirm_progressBar);

                                progressDialog.dismiss();
                            } catch (JSONException e) {
                                progressDialog.dismiss();
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
            ) {
                // Volley calls this when it sends the request. It posts "orderid" together with
                // the stored user credentials, and any credential entry with the same key would
                // replace it.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    Util.logd("orderid: "+orderId);
                    params.put("orderid", orderId);
                    params.putAll(UserPreferences.getPostCredentials(OrderDetailActivity.this));
                    Util.logd("getorder params: "+ UserPreferences.getPostCredentials(OrderDetailActivity.this).get("userid"));
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Reuses the map fragment found by id in the container, or creates one and commits it there.
     * In both cases a touch listener is added and the map is requested.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragment = (WorkaroundMapFragment) fragmentManager.findFragmentById(R.id.order_detail_map_fragment);
            if (fragment == null) {
                fragment = WorkaroundMapFragment.newInstance();
                fragmentManager.beginTransaction().replace(R.id.order_detail_map_fragment, fragment).commit();
            }
            // keep the scroll view from taking touch events meant for the map
            fragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });
            fragment.getMapAsync(this);
        }
    }


    /**
     * Double.parseDouble throws NumberFormatException if a stored or received coordinate is not a
     * number, and this runs inside onMapReady.
     */
    private void setUpMap(){
        double parsedLat = Double.parseDouble(fromLat);
        double parsedLng = Double.parseDouble(fromLng);
        double dParsedLat = Double.parseDouble(toLat);
        double dParsedLng = Double.parseDouble(toLng);


        Util.logd(""+parsedLat);
        Util.logd(""+parsedLng);

        // The camera is centred on the pickup point at zoom level 17.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(parsedLat, parsedLng), 17f));

        String url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+parsedLat+","+parsedLng+"&destination="+parsedLat+","+parsedLng;
        Util.logd(url);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // With a non-empty token, the credit screen replaces this one. Without a token, sign-up is
        // started with request code 9, and this screen stays.
        if (id == R.id.action_credit) {
            if(UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
                Intent intent = new Intent(OrderDetailActivity.this, CreditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(this, SignUpActivity.class);
                startActivityForResult(intent, 9);
            }
            return true;
        }

        // Returns false for any other item.
        return false;
    }

    /**
     * Back always goes to HomeActivity. CLEAR_TOP removes the activities above an existing
     * HomeActivity, and this screen then finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because setUpMap works through mMap.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        // Location permission must already be granted. Without it this call throws a
        // SecurityException, so it is turned on only with the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mMap.setMyLocationEnabled(true);

        // Only on the stored path does a tap on the map open MapsActivity. On the server path the
        // "click to zoom" hint is hidden instead.
        if(isOrderDone.equals("0")) {
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    startActivity(new Intent(OrderDetailActivity.this, MapsActivity.class));
                }
            });
        }else{
            clickMapTextView.setVisibility(View.GONE);
        }


        if (mMap!=null){
            // Moves the camera to the pickup coordinates the fields hold now.
            setUpMap();
        }
    }
}

/*
 * Collects a parcel delivery order: a pickup point, a destination, a recipient phone and a note.
 * It then shows the route distance and a fare quoted by the server, and hands everything to an
 * order summary screen. Pickup and destination come back from PickLocationActivity through
 * onActivityResult. A destination result starts a Google Directions request, whose summed leg
 * distances feed a c-getprice0 request, and the fare it returns fills price, which the order
 * button needs above zero. A nearby-drivers request runs on resume and after each new pickup; it
 * redraws driver markers and fills drivers, whose size decides whether a fare response enables the
 * order button. locationMode decides whether device location updates overwrite the pickup
 * coordinates.
 */
package com.quameto.forcustomers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.utils.Constants;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location updates three ways: the app listener (onLocationChanged), the map's
 * my-location callback (onMyLocationChange) and map readiness (onMapReady). Each of them ends in
 * setUpMap, which positions the camera only once a GoogleMap has been stored.
 */
public class SendActivity extends BaseActivity
        implements HomeActivity.AppLocationListener, OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener{
    private TextView distanceTextView;
    /**
     * Text of the last route leg's duration from the Directions response, passed unchanged to the
     * summary screen.
     */
    private String duration;
    private TextView priceTextView;
    /**
     * Route length in metres, summed over all legs and reset at each Directions response; it is
     * sent to the fare request in kilometres and to the summary screen as a long.
     */
    private long distance;
    /**
     * Map fragment whose touch callback lets the map take drags inside the scroll view.
     */
    private WorkaroundMapFragment fragment;

    private HomeActivity.AppLocationListener listener;
    private double lat;
    private double lng;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private String gcmId;
    private GoogleMap map;
    /**
     * Pickup coordinates; device fixes overwrite them while locationMode is CURRENT_LOCATION, and
     * a pickup result overwrites them in either mode.
     */
    private double fromLat;
    private double fromLng;
    /**
     * Destination coordinates, written only by a destination pick result (request code 2).
     */
    private double toLat;
    private double toLng;
    private EditText fromEditText;
    private EditText fromDetailEditText;
    private EditText toEditText;
    private EditText toDetailEditText;
    private Button orderButton;
    private RelativeLayout resultLayout;
    private CheckBox femOnlyCheckbox;
    String note;

    private boolean isTimerRun;

    /**
     * Snapshots of the form fields, taken only when a valid order is handed to the summary screen.
     */
    private String location;
    private String locationDetail;
    private String locationTo;
    private String locationDetailTo;
    private String toPhone;

    private EditText toPhoneEditText;
    private EditText noteEditText;
    private ImageButton contactPickButton;

    /**
     * Names of the drivers from the last nearby-drivers response; an empty list makes the fare
     * response show a toast instead of enabling the order button.
     */
    private ArrayList drivers = new ArrayList<String>();
    private ScrollView scrollView;
    private ImageView overlayImageView;
    private RelativeLayout femOnlyLayout;

    private Toolbar toolbar;
    private ProgressBar orderProgressBar;
    private SharedPreferences sPref;

    private boolean isValid;

    /**
     * Fare as text from the server. It stays "0" until a fare arrives and is reset to "0" on each
     * new destination, and the order button parses it as a long and refuses to go on while it is
     * not positive.
     */
    private String price = "0";
    /**
     * Tariff parts from the fare response, passed to the summary screen as received.
     */
    private String priceFirst;
    private String priceNext;
    private String distanceFirst;
    private String distanceNext;
    /**
     * Most recent Directions request; only the latest is kept here, and earlier ones may still be
     * in the queue.
     */
    private JsonObjectRequest measureDistanceRequest;
    /** The last destination result; a new pickup measures the way to it again. */
    private Intent destination;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_send);


        scrollView = (ScrollView) findViewById(R.id.order_scrollView);
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        TextView toolbarTextView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTextView.setText("ANTARAKAN");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ImageView logoImageView = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.new_kurir));




        // Reuses the map fragment that the fragment manager restores after recreation and adds a
        // new one only when none exists, so getMapAsync is registered on the fragment that is
        // actually shown.
        FragmentManager fm = getSupportFragmentManager();
        fragment = (WorkaroundMapFragment) fm.findFragmentById(R.id.order_map_fragment);
        if (fragment == null) {
            fragment = WorkaroundMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.order_map_fragment, fragment).commit();
        }
        fragment.getMapAsync(this);
        // While the map is touched, the scroll view is told not to intercept touch events, so a
        // drag pans the map instead of scrolling the form.
        fragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        Log.i("getjek", "oncreateview ride");


        fromEditText = (EditText) findViewById(R.id.order_from_editText);
        toEditText = (EditText) findViewById(R.id.order_to_editText);

        // Gaining focus and clicking both open the picker for the pickup, seeded with the app's
        // current coordinates; its result comes back under SELECTED_LOCATION (1).
        fromEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Util.logd("hasFocus " + (focused ? "true" : "false"));
                if (focused) {
                    Intent intent = new Intent(SendActivity.this, PickLocationActivity.class);
                    intent.putExtra("lat", GetJekApplication.currentLat);
                    intent.putExtra("lng", GetJekApplication.currentLng);
                    startActivityForResult(intent, SELECTED_LOCATION);

                }
            }
        });
        fromEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendActivity.this, PickLocationActivity.class);

                    intent.putExtra("lat", GetJekApplication.currentLat);
                    intent.putExtra("lng", GetJekApplication.currentLng);
                    startActivityForResult(intent, SELECTED_LOCATION);

            }
        });
        fromDetailEditText = (EditText) findViewById(R.id.order_from_detail_editText);
        // The destination picker gets no starting coordinates, and its result comes back under
        // request code 2.
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    {
                        Intent intent = new Intent(SendActivity.this, PickLocationActivity.class);
                        Util.logd("lat " + GetJekApplication.currentLat + ", " +  GetJekApplication.currentLng);
                        startActivityForResult(intent, 2);
                    }
                }
            }
        });
        toEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendActivity.this, PickLocationActivity.class);
                Util.logd("lat " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng);
                startActivityForResult(intent, 2);
            }
        });

        toDetailEditText = (EditText) findViewById(R.id.order_to_detail_editText);

        toPhoneEditText = (EditText) findViewById(R.id.order_to_phone_detail_editText);
        contactPickButton = (ImageButton) findViewById(R.id.contact_pickButton);
        noteEditText = (EditText) findViewById(R.id.note_editText);



        // Restricting the pick to the phone content type makes the returned URI point at a phone
        // data row, from which onActivityResult (code 5) reads the NUMBER column.
        contactPickButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                startActivityForResult(intent, 5);

            }
        });


        orderButton = (Button) findViewById(R.id.order_order_button);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pickup, pickup detail, destination and recipient phone each need at least 3
                // characters, and the fare must be positive. The destination detail and the note
                // are not checked. While price is still "0" (no fare yet, or a new destination),
                // only the dialog appears.
                if (
                        fromEditText.getText().length() < 3
                                || fromDetailEditText.getText().length() < 3
                                || toEditText.getText().length() < 3
                                || toPhoneEditText.getText().length() < 3
                                || Long.parseLong(price) <= 0)
                {
                    new AlertDialog.Builder(SendActivity.this)
                            .setTitle("Validasi")
                            .setMessage("Mohon lengkapi form dengan isian yang valid")
                            .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                            )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                {

                    // A stored token longer than 10 characters counts as signed in. Otherwise the
                    // sign-up screen opens under request code 9, and onActivityResult only logs
                    // that result.
                    if (UserPreferences.getPostCredentials(SendActivity.this).get("token").toString().length() > 10) {
                        location = fromEditText.getText().toString();
                        locationDetail = fromDetailEditText.getText().toString();
                        locationTo = toEditText.getText().toString();
                        locationDetailTo = toDetailEditText.getText().toString();
                        toPhone= toPhoneEditText.getText().toString();
                        note = noteEditText.getText().toString();

                        // Everything the summary screen needs travels as extras. Coordinates are
                        // sent as strings, distance as a long in metres, fem_only as "1" or "0",
                        // and date_insert uses the yyyyMMdd_HHmmss pattern in the device's default
                        // time zone.
                        Intent intent = new Intent(SendActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("payment_type", "0");
                        intent.putExtra("payment_status", "0");
                        intent.putExtra("service", "2");
                        intent.putExtra("price", price);
                        intent.putExtra("lat_from", "" + fromLat);
                        intent.putExtra("lng_from", "" + fromLng);
                        intent.putExtra("lat_to", "" + toLat);
                        intent.putExtra("lng_to", "" + toLng);
                        intent.putExtra("location_from", location);
                        intent.putExtra("location_detail_from", locationDetail);
                        intent.putExtra("location_to", locationTo);
                        intent.putExtra("location_detail_to", locationDetailTo);
                        intent.putExtra("phone", toPhone);
                        intent.putExtra("note", note);
                        intent.putExtra("price_first", priceFirst);
                        intent.putExtra("price_next", priceNext);
                        intent.putExtra("distance_first", distanceFirst);
                        intent.putExtra("distance_next", distanceNext);

                        // The checkbox state is sent even when its layout is hidden, in which case
                        // it stays at whatever the layout gives it.
                        intent.putExtra("fem_only", femOnlyCheckbox.isChecked()?"1":"0");
                        intent.putExtra("distance", distance);
                        intent.putExtra("duration", duration);
                        intent.putExtra("gcm_id", gcmId);
                        intent.putExtra("api_endpoint", "c-order2");
                        String date_insert = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        intent.putExtra("date_insert", date_insert);
                        startActivity(intent);
                    } else {
                        startActivityForResult(new Intent(SendActivity.this, SignUpActivity.class), 9);
                    }
                }


            }
        });

        // The distance and fare panel stays hidden until a route has been measured.
        resultLayout = (RelativeLayout) findViewById(R.id.order_result_layout);
        distanceTextView = (TextView) findViewById(R.id.order_distance_textView);
        priceTextView = (TextView) findViewById(R.id.order_price_textView);
        resultLayout.setVisibility(View.GONE);

        femOnlyLayout = (RelativeLayout) findViewById(R.id.order_fem_only_layout);
        femOnlyCheckbox = (CheckBox) findViewById(R.id.order_fem_only_checkBox);

        orderProgressBar = (ProgressBar) findViewById(R.id.order_progressBar);

        // The women-only option is shown only when the stored gender is exactly "f"; a missing
        // value reads as an empty string and keeps it hidden.
        SharedPreferences sharedPref = getSharedPreferences("user_info", MODE_PRIVATE);
        String gender = sharedPref.getString("gender", "");
        if (gender.equals("f")) {
            femOnlyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The map is re-centred first, then the same nearby-drivers request object is queued, and
        // its parameters are built from the current location at send time.
        setUpMap();

        //get nearby drivers
        RequestQueue postDriverRequestQueue = GetJekApplication.getRequestQueue(this);
        postDriverRequestQueue.add(postDriversNearbyRequest);
        // Registered here and unregistered in onPause, so the receiver is only active while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));


    }
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

    }

    /**
     * These values must match the location_type extra returned by PickLocationActivity;
     * SELECTED_LOCATION also serves as the pickup request code.
     */
    private final int SELECTED_LOCATION = 1;
    private final int CURRENT_LOCATION = 0;


    /**
     * Starts at 0 (CURRENT_LOCATION), so the pickup tracks the device until the user picks a
     * point.
     */
    private int locationMode;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logd("Fragment onActivityResult request code " + requestCode);
        // Pickup result: both branches copy the same coordinates and differ only in the mode they
        // set. A location_type extra that is missing counts as CURRENT_LOCATION. A type that is
        // neither 0 nor 1 changes the text but leaves the mode and coordinates as they were.
        if (requestCode == SELECTED_LOCATION && resultCode == Activity.RESULT_OK) {
            fromEditText.setText(data.getStringExtra("location_name"));
            if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
                locationMode = CURRENT_LOCATION;
                fromLat = data.getDoubleExtra("lat", 0d);
                fromLng = data.getDoubleExtra("lng", 0d);
            } else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
                locationMode = SELECTED_LOCATION;
                fromLat = data.getDoubleExtra("lat", 0d);
                fromLng = data.getDoubleExtra("lng", 0d);
            }
            //request ke api c-drivernearby
            RequestQueue postRequestQueue = GetJekApplication.getRequestQueue(this);
            // Drivers are queried again, but the request parameters use the app's current
            // location, not the picked pickup.
            postRequestQueue.add(postDriversNearbyRequest);
            // A destination chosen before is measured again from the new pickup.
            if (destination != null) onActivityResult(2, Activity.RESULT_OK, destination);

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The destination result is kept so that a later pickup change can replay it through
            // this same branch.
            destination = data;
            toEditText.setText(data.getStringExtra("location_name"));
            // The earlier fare is not this destination's: no order until its own arrives.
            price = "0";
            resultLayout.setVisibility(View.GONE);
            if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
                toLat = data.getDoubleExtra("lat", 0d);
                toLng = data.getDoubleExtra("lng", 0d);
            } else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
                toLat = data.getDoubleExtra("lat", 0d);
                toLng = data.getDoubleExtra("lng", 0d);
            }
            // Origin and destination are put into the URL as plain decimal degrees, with driving
            // mode, tolls avoided and the key taken from the browser_key string resource.
            String url = Constants.googleDirectionApiUrl + "json?mode=driving&avoid=tolls&key=" + getString(R.string.browser_key) + "&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
            Util.logd("url: " + url);

            // The route is measured from whatever fromLat/fromLng hold now, so picking the
            // destination before the pickup measures from the device's location, the fallback
            // coordinates, or 0,0 before the map is ready. Picking a new pickup afterwards
            // measures again.
            measureDistanceRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    null,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Util.logd("json: " + jsonObject.toString());


                            try {
                                // Reset before summing, so a response never adds to the previous
                                // route's length.
                                distance = 0l;
                                // An empty routes array makes getJSONObject(0) throw
                                // JSONException. It is caught below, so no price request is sent
                                // and the order stays blocked on price "0".
                                JSONArray routesArray = jsonObject.getJSONArray("routes");
                                routesArray = routesArray.getJSONObject(0).getJSONArray("legs");

                                // Each leg adds its distance.value in metres, while duration keeps
                                // only the last leg's text. For example, legs of 1200 and 800
                                // metres give distance 2000, shown as "ESTIMASI: 2.0KM".
                                for (int i = 0; i < routesArray.length(); i++) {
                                    distance += routesArray.getJSONObject(i).getJSONObject("distance").getLong("value");
                                    duration = routesArray.getJSONObject(i).getJSONObject("duration").getString("text");
                                }
                                Util.logd("" + distance);
                                distanceTextView.setText("ESTIMASI: " + (distance / 1000d) + "KM");
                                // The fare shows zero until c-getprice0 answers, which matches
                                // price being "0" at this point.
                                priceTextView.setText("TARIF: Rp 0,-");
                                resultLayout.setVisibility(View.VISIBLE);

                                //fetch distance & price to service
                                StringRequest getPrice0Request = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-getprice0", new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        // The fare response is passed through Util.decrypt before
                                        // it is parsed; text that is not valid JSON ends in the
                                        // JSONException handler with nothing changed.
                                        String decodedResponse = Util.decrypt(response);
                                        Util.logd("decoded response : " + decodedResponse);
                                        String message = "";
                                        try {
                                            JSONObject jsonObject = new JSONObject(decodedResponse);


                                            // A null or missing message leaves price at "0", so
                                            // the order stays blocked and no toast appears.
                                            if (!jsonObject.isNull("message")) {
                                                JSONObject arrayMessage = jsonObject.getJSONObject("message");
                                                price = arrayMessage.getString("price");
                                                priceFirst = arrayMessage.getString("price_first");
                                                priceNext = arrayMessage.getString("price_next");
                                                distanceFirst = arrayMessage.getString("distance_first");
                                                distanceNext = arrayMessage.getString("distance_next");

                                                // The French locale groups thousands with a
                                                // space-style separator; for example, price "15000"
                                                // shows as "TARIF: Rp 15 000,-". The symbols are
                                                // read and set back unchanged.
                                                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.FRANCE);
                                                DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

                                                formatter.setDecimalFormatSymbols(symbols);
                                                // Long.parseLong accepts only an integral price
                                                // string, such as "15000", not "15000.0".
                                                String priceFormatted = formatter.format(Long.parseLong(price));
                                                priceTextView.setText("TARIF: Rp " + priceFormatted + ",-");


                                                if (
                                                        UserPreferences.getPostCredentials(SendActivity.this).get("token").toString().length() > 10
                                                        ) {
                                                    isValid = true;
                                                } else {
                                                    message = "Sesi kosong. Silakan login";
                                                }
                                                // Only this drivers check decides isValid, so the
                                                // token result above only affects the message text.
                                                // drivers holds the last c-drivernearby response's
                                                // drivers.
                                                if (drivers.size() <= 0)
                                                {
                                                    message = "Tidak ada driver di sekitar Anda";
                                                    isValid = false;
                                                }
                                                else
                                                {
                                                    isValid = true;
                                                }
                                                // This only ever enables the button; when the check
                                                // fails, the button keeps its state and the message
                                                // appears as a toast.
                                                if (isValid) {
                                                    orderButton.setEnabled(true);
                                                } else {
                                                    Toast.makeText(SendActivity.this, message, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                error.printStackTrace();
                                            }
                                        }
                                )
                                {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String>  params = new HashMap<>();
                                        // Evaluated when Volley sends the request, so it reads
                                        // distance at that moment; for example, 2000 metres is
                                        // sent as "2.0".
                                        String distanceInKmText = "" + (distance/1000d);
                                        params.put("distance", distanceInKmText);

                                        // The stored credentials are added to the same form body
                                        // as the distance.
                                        params.putAll(UserPreferences.getPostCredentials(SendActivity.this));
                                        Util.logd("distance: " + distanceInKmText + ", " +
                                                UserPreferences.getPostCredentials(SendActivity.this).get("userid")
                                        );

                                        return params;
                                    }
                                };

                                // 30 second timeout, one retry, and a backoff multiplier of 1, so
                                // the retry uses the same timeout.
                                getPrice0Request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
                                GetJekApplication.getRequestQueue(SendActivity.this).add(getPrice0Request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });

            GetJekApplication.getRequestQueue(this).add(measureDistanceRequest);


        } else if (requestCode == 9 || requestCode == 10) {
            Util.logd("request signup or signin");
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK){
            Uri contactData = data.getData();

            try {
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                c.moveToFirst();
                String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                toPhoneEditText.setText(number);
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        // Runs after every result, so in current-location mode the camera and pickup snap back to
        // the device position.
        setUpMap();
    }

    @Override
    public void onLocationChanged(Double latMap, Double lngMap) {
        Util.logd("onLocationChanged");


        if (locationMode == CURRENT_LOCATION) {
            Util.logd("change to current location");
            fromLat = latMap;
            fromLng = lngMap;
        } else {
            Util.logd("keep selected location");
        }



        setUpMap();
    }


    /**
     * Before the map exists, this only asks for it again, and onMapReady calls back here. Once the
     * map is stored, in current-location mode it sets the pickup to the app's location, or to the
     * fallback coordinates when either value is exactly 0, and centres the camera at zoom 14. In
     * selected mode the camera is not moved.
     */
    public void setUpMap() {
        if (map == null) {
            fragment.getMapAsync(this);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            fragment = (WorkaroundMapFragment) fm.findFragmentById(R.id.order_map_fragment);
            if (fragment == null) {
                fragment = WorkaroundMapFragment.newInstance();
            }
            Util.logd("map NOT null");
            double lat = GetJekApplication.currentLat;
            double lng = GetJekApplication.currentLng;
            Util.logd("setupMap... Lat: " + lat);
            Util.logd("setupMap... Lng: " + lng);
            if (locationMode == CURRENT_LOCATION) {

                if (lat != 0d && lng != 0d) {
                    fromLat = GetJekApplication.currentLat;
                    fromLng = GetJekApplication.currentLng;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14f));
                } else {
                    // no location fix yet: fall back to the default city coordinates
                    fromLat = -3.298231;
                    fromLng = 114.586907;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14f));
                }
            }

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);

            // The Maps library throws a SecurityException here unless location permission has
            // already been granted.
            map.setMyLocationEnabled(true);

        }
    }



    /**
     * One request object is built with the activity and queued again on resume and after each
     * pickup. Its response redraws the driver markers and refills drivers.
     */
    StringRequest postDriversNearbyRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-drivernearby", new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Clearing first stops markers and names from earlier responses piling up. setUpMap
            // then restores the camera and controls.
            if (map != null) {
                map.clear();
                drivers.clear();
            }
            // Called before parsing, so the camera and controls are restored even when the
            // response turns out to be empty or unreadable.
            setUpMap();
            String decodedResponse = Util.decrypt(response);
            Util.logd("c-drivernearby decoded response : " + decodedResponse);
            try {
                JSONObject jObj = new JSONObject(decodedResponse);


                // A null message leaves the map cleared and drivers empty, which later makes the
                // fare response report that no drivers are nearby.
                if (!jObj.isNull("message")) {
                    JSONArray arrayMessage = jObj.getJSONArray("message");




                    // Markers and names are added only when the map exists. Before the map is
                    // ready, drivers is neither cleared nor refilled and keeps its earlier
                    // contents.
                    if (map != null) {
                        for (int i = 0; i < arrayMessage.length(); i++) {
                            JSONObject driverJson = arrayMessage.getJSONObject(i);
                            String latString = driverJson.getString("lat");
                            String lngString = driverJson.getString("lng");
                            String nameString = driverJson.getString("name");
                            Double lat = Double.parseDouble(latString);
                            Double lng = Double.parseDouble(lngString);
                            Util.logd("adding a customerMarker at " + latString + ", " + lngString);
                            map.addMarker(new MarkerOptions()
                                            .position(new LatLng(lat, lng))
                                            .title(nameString)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.getjekmarker)
                                            )


                            );
                            // Only names are kept, so the list size is the only thing the fare
                            // check uses.
                            drivers.add(nameString);


                        }

                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }, new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }
    ) {
        // Built at send time from the app's current location, with a coordinate of exactly 0
        // replaced by the same fallback that setUpMap uses, and a radius of "10".
        @Override
        protected Map<String, String> getParams() {
            Map<String, String>  params = new HashMap<String, String>();
            params.put("lat", "" + (GetJekApplication.currentLat == 0d ? -3.298231 : GetJekApplication.currentLat));
            params.put("lng", "" + (GetJekApplication.currentLng == 0d ? 114.586907 : GetJekApplication.currentLng));
            params.put("radius", "10");

            Util.logd("c-drivernearby params: " +
                    GetJekApplication.currentLat + ", " +
                    GetJekApplication.currentLng + ", " +
                    "5 , " +
                    UserPreferences.getPostCredentials(SendActivity.this).get("userid")
            );



            return params;
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // For the credit item, any non-empty token opens the credit screen without animation and
        // closes this one. Otherwise the sign-up screen opens under request code 9.
        if (id == R.id.action_credit) {
            if (UserPreferences.getPostCredentials(SendActivity.this).get("token").toString().length() > 0) {
                Intent intent = new Intent(SendActivity.this, CreditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                SendActivity.this.finish();
            } else {
                startActivityForResult(new Intent(SendActivity.this, SignUpActivity.class), 9);
            }

            return true;
        }


        // Any other item, including the home arrow enabled in onCreate, is reported as not handled
        // here.
        return false;
    }

    @Override
    public void onMyLocationChange(Location location) {
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        GetJekApplication.currentLng = loc.longitude;
        GetJekApplication.currentLat = loc.latitude;
        if (locationMode == CURRENT_LOCATION) {

            setUpMap();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        setUpMap();
    }



}

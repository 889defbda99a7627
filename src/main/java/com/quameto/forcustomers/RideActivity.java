/*
 * Lets a customer pick a pickup and a destination on a map screen, shows the route distance and a
 * server fare, and passes the completed order to a summary screen. Pickers and a contact chooser
 * are started for results. onActivityResult stores the coordinates, then sends a directions
 * request whose reply sends a fare request, and only a positive fare lets the order button pass
 * its checks. getNearbyDrivers posts the device position, draws driver markers and fills drivers,
 * and the fare reply checks that list before it enables ordering. setUpMap is the shared redraw
 * step: it asks for the map again while none is held, and in CURRENT_LOCATION mode it moves the
 * pickup to the device position, which is kept in static fields of GetJekApplication where zero
 * means no fix.
 */
package com.quameto.forcustomers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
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
 * Serves as its own map-ready callback and location listener; of the listener methods, only
 * onLocationChanged does any work.
 */
public class RideActivity extends BaseActivity implements OnMapReadyCallback, LocationListener {

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    WorkaroundMapFragment fragment;
    private GoogleMap map;
    /**
     * Driver names from the last nearby reply that was drawn; cleared only when a reply arrives
     * while the map exists.
     */
    ArrayList drivers = new ArrayList();
    EditText fromEditText, fromDetailEditText, toEditText, toDetailEditText, toPhoneEditText,
             noteEditText;
    private RelativeLayout femOnlyLayout;
    private CheckBox femOnlyCheckbox;
    Button orderButton;
    ProgressBar orderProgressBar;
    /**
     * With CURRENT_LOCATION, setUpMap overwrites fromLat/fromLng with the current or fallback
     * position. With SELECTED_LOCATION, the picked pickup is kept. The pickup result sets it from
     * the returned location_type.
     */
    int locationMode;
    /**
     * Pickup and destination coordinates; they go to the directions service and, as strings, to
     * the order summary. They stay 0 until a picker result or setUpMap sets them.
     */
    double fromLat, fromLng, toLat, toLng, lat, lng;
    JsonObjectRequest measureDistanceRequest;
    /** The last destination result; a new pickup measures the way to it again. */
    private Intent destination;
    /**
     * Route length in metres; the summary gets it as a long and the fare request gets it in
     * kilometres.
     */
    private long distance;
    /**
     * The duration text of the last leg read, which is the whole route's duration when the route
     * has one leg.
     */
    private String duration;
    RelativeLayout resultLayout;
    TextView distanceTextView, priceTextView;
    private boolean isValid;
    private SharedPreferences sPref;
    private String location, locationDetail, locationTo, locationDetailTo, toPhone, gcmId;
    String note;
    private boolean isTimerRun;
    /**
     * Fare as a decimal string; the order button's check parses it as a long, and "0" makes that
     * check fail.
     */
    private String price = "0";
    /**
     * Fare rules copied from the fare reply and passed unchanged to the summary; null until a fare
     * reply has arrived.
     */
    private String priceFirst, priceNext, distanceNext, distanceFirst;
    private ScrollView scrollView;
    /**
     * SELECTED_LOCATION is also the pickup picker's request code; both values are the
     * location_type codes a picker result carries.
     */
    private final int SELECTED_LOCATION = 1, CURRENT_LOCATION = 0;
    private BroadcastReceiver locationBroadcastReceiver;
    private Toolbar toolbar;
    private HomeActivity.AppLocationListener listener;
    private ImageButton contactPickButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, or those lookups return null.
        setContentView(R.layout.fragment_ride);
        scrollView = (ScrollView) findViewById(R.id.order_scrollView);

        // mengganti text title dan icon toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTextView.setText("QUAMETO");
        ImageView toolbarIcon = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        Drawable icon = getResources().getDrawable(R.drawable.new_ojek);
        toolbarIcon.setImageDrawable(icon);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a map fragment already attached to the container, such as one restored after
        // recreation, and creates and commits a new one only when none is found.
        fragment = (WorkaroundMapFragment) fragmentManager.findFragmentById(R.id.order_map_fragment);
        if (fragment == null) {
            fragment = WorkaroundMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.order_map_fragment, fragment)
                    .commit();
        }

        // The map arrives later through onMapReady; until then map is null, and each setUpMap call
        // requests it again.
        fragment.getMapAsync(this);
        fragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // Stops the surrounding scroll view from taking the gesture, so a drag pans the
                // map instead of scrolling the form.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        Log.i("getjek", "oncreateview ride");
        fromEditText = (EditText) findViewById(R.id.order_from_editText);
        toEditText = (EditText) findViewById(R.id.order_to_editText);

        // Gaining focus opens the pickup picker, starting at the shared current position; request
        // code SELECTED_LOCATION sends the answer to the pickup branch of onActivityResult.
        fromEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Util.logd("hasFocus "+(hasFocus ? "true" : "false"));
                if (hasFocus) {
                    Intent getLocation = new Intent(RideActivity.this, PickLocationActivity.class);
                    getLocation.putExtra("lat", GetJekApplication.currentLat);
                    getLocation.putExtra("lng", GetJekApplication.currentLng);
                    startActivityForResult(getLocation, SELECTED_LOCATION);
                }
            }
        });

        // A tap on a field that already has focus causes no focus change, so this click listener
        // opens the same picker in that case.
        fromEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getLocation = new Intent(RideActivity.this, PickLocationActivity.class);
                getLocation.putExtra("lat", GetJekApplication.currentLat);
                getLocation.putExtra("lng", GetJekApplication.currentLng);
                startActivityForResult(getLocation, SELECTED_LOCATION);
            }
        });

        fromDetailEditText = (EditText) findViewById(R.id.order_from_detail_editText);

        // The destination picker uses request code 2 and gets no start position, unlike the pickup
        // picker.
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent getLocation = new Intent(RideActivity.this, PickLocationActivity.class);
                    Util.logd("lat "+GetJekApplication.currentLat + ", " + GetJekApplication.currentLng);
                    startActivityForResult(getLocation, 2);
                }
            }
        });

        toEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getLocation = new Intent(RideActivity.this, PickLocationActivity.class);
                Util.logd("lat "+GetJekApplication.currentLat + ", " + GetJekApplication.currentLng);
                startActivityForResult(getLocation, 2);
            }
        });

        toDetailEditText = (EditText) findViewById(R.id.order_to_detail_editText);
        toPhoneEditText = (EditText) findViewById(R.id.order_to_phone_detail_editText);
        contactPickButton = (ImageButton) findViewById(R.id.contact_pickButton);
        noteEditText = (EditText) findViewById(R.id.note_editText);

        contactPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for one contact's phone entry; request code 5 makes onActivityResult copy
                // its number into the phone field.
                Intent intent =
                        new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 5);
            }
        });

        orderButton = (Button) findViewById(R.id.order_order_button);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean validPassed = true;

                // Pickup, pickup detail, destination and phone each need at least 3 characters,
                // and the fare must be above zero; the destination detail and the note may be
                // empty. For example, a price reset to "0" by a new destination fails this check
                // until the new fare arrives.
                validPassed = fromEditText.getText().length() >= 3
                        && fromDetailEditText.getText().length() >= 3
                        && toEditText.getText().length() >= 3
                        && toPhoneEditText.getText().length() >= 3
                        && Long.parseLong(price) > 0;
                if (validPassed) {
                    Map<String, String> postCredential = UserPreferences.getPostCredentials(RideActivity.this);
                    // A stored token longer than 10 characters counts as a session. Otherwise the
                    // sign-up screen opens with request code 9, and onActivityResult only logs
                    // that result.
                    if (postCredential.get("token").toString().length() > 10) {
                        location = fromEditText.getText().toString();
                        locationDetail = fromDetailEditText.getText().toString();
                        locationTo = toEditText.getText().toString();
                        locationDetailTo = toDetailEditText.getText().toString();
                        toPhone = toPhoneEditText.getText().toString();
                        note = noteEditText.getText().toString();

                        // Every extra is a string except distance, which is a long; the
                        // coordinates become strings by concatenation with "".
                        Intent requestOrder = new Intent(RideActivity.this, OrderSummaryActivity.class);
                        requestOrder.putExtra("payment_type", "0");
                        requestOrder.putExtra("payment_status", "0");
                        requestOrder.putExtra("service", "0");
                        requestOrder.putExtra("price", price);
                        requestOrder.putExtra("lat_from", "" + fromLat);
                        requestOrder.putExtra("lng_from", "" + fromLng);
                        requestOrder.putExtra("lat_to", "" + toLat);
                        requestOrder.putExtra("lng_to", "" + toLng);
                        requestOrder.putExtra("location_from", location);
                        requestOrder.putExtra("location_detail_from", locationDetail);
                        requestOrder.putExtra("location_to", locationTo);
                        requestOrder.putExtra("location_detail_to", locationDetailTo);
                        requestOrder.putExtra("phone", toPhone);
                        requestOrder.putExtra("note", note);
                        requestOrder.putExtra("price_first", priceFirst);
                        requestOrder.putExtra("price_next", priceNext);
                        requestOrder.putExtra("distance_first", distanceFirst);
                        requestOrder.putExtra("distance_next", distanceNext);
                        requestOrder.putExtra("fem_only", femOnlyCheckbox.isChecked() ? "1" : "0");
                        requestOrder.putExtra("distance", distance);
                        requestOrder.putExtra("duration", duration);
                        requestOrder.putExtra("gcm_id", gcmId);
                        requestOrder.putExtra("api_endpoint", "c-order0");
                        // Timestamp in yyyyMMdd_HHmmss form, taken from the device clock in the
                        // default time zone.
                        String dateInsert = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        requestOrder.putExtra("date_insert", dateInsert);
                        startActivity(requestOrder);
                    } else {
                        startActivityForResult(new Intent(RideActivity.this, SignUpActivity.class), 9);
                    }
                } else {
                    // Any failed check shows the same alert, whose neutral button only closes it;
                    // the alert does not say which field failed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(RideActivity.this);

                    alert.setTitle("Validasi");
                    alert.setMessage("Mohon lengkapi form dengan isian yang valid");
                    alert.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.setIcon(android.R.drawable.ic_dialog_alert).show();
                }


            }
        });

        resultLayout = (RelativeLayout) findViewById(R.id.order_result_layout);
        distanceTextView = (TextView) findViewById(R.id.order_distance_textView);
        priceTextView = (TextView) findViewById(R.id.order_price_textView);
        // Distance and fare stay hidden until a directions reply arrives.
        resultLayout.setVisibility(View.GONE);

        femOnlyLayout = (RelativeLayout) findViewById(R.id.order_fem_only_layout);
        femOnlyCheckbox = (CheckBox) findViewById(R.id.order_fem_only_checkBox);
        orderProgressBar = (ProgressBar) findViewById(R.id.order_progressBar);

        SharedPreferences sPref = getSharedPreferences("user_info", MODE_PRIVATE);
        String gender = sPref.getString("gender", "");
        // The women-only row is shown only when the stored gender is "f"; either way, fem_only is
        // read from the checkbox and is "0" while it is unchecked.
        if (gender.equals("f")) {
            femOnlyLayout.setVisibility(View.VISIBLE);
        }

        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives 0, which setUpMap and getNearbyDrivers treat as no fix.
                GetJekApplication.currentLat = intent.getDoubleExtra("lat", 0);
                GetJekApplication.currentLng = intent.getDoubleExtra("lng", 0);
                // Redraws so that a pickup in CURRENT_LOCATION mode follows the broadcast
                // position.
                setUpMap();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the map again and reloads nearby drivers each time the screen returns, for
        // example after a picker closes.
        fragment.getMapAsync(this);
        getNearbyDrivers();

        // Paired with the unregister call in onPause, so this receiver listens only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    /**
     * Posts the position to c-drivernearby and decrypts the reply with Util.decrypt. It expects
     * {"message": [{lat, lng, name}, ...]}. Old markers and names are cleared and the camera reset
     * before the driver markers are drawn. The names go to drivers, whose size later gates
     * ordering.
     */
    private void getNearbyDrivers() {
        String url = Constants.baseUrl+"c-drivernearby";
        StringRequest nearbyDriverRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The answer may come before the map is ready.
                if (map != null) {
                    map.clear();
                    // The names are cleared together with the markers, so the list matches what is
                    // drawn.
                    drivers.clear();
                }

                // Runs before parsing, so the camera and the pickup follow the current mode; if
                // the map is still null, this requests it again and this reply draws no markers.
                setUpMap();

                // The body is decrypted before JSON parsing; a parse failure is printed and leaves
                // the map cleared.
                String json = Util.decrypt(response);

                try {
                    JSONObject obj = new JSONObject(json);
                    // A null or missing "message" means no drivers: no markers are added and
                    // drivers stays empty.
                    if (!obj.isNull("message")) {
                        JSONArray jArray = obj.getJSONArray("message");
                        // With no map, drivers is left as it was, so a reply that arrives too
                        // early adds no names.
                        if (map != null) {
                            for (int i=0; i < jArray.length(); i++) {
                                JSONObject oneObject = jArray.getJSONObject(i);
                                // Pulling items from the array
                                String lat = oneObject.getString("lat");
                                String lng = oneObject.getString("lng");
                                String name = oneObject.getString("name");

                                Double mlatitude = Double.parseDouble(lat);
                                Double mlongitude = Double.parseDouble(lng);
                                Util.logd("adding a customerMarker at " + lat + ", " + lng);
                                map.addMarker(new MarkerOptions().position(new LatLng(mlatitude, mlongitude))
                                        .title(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.getjekmarker)));
                                drivers.add(name);
                            }
                        }
                    }

                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures are only printed; the markers and drivers stay as they were.
                volleyError.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                double paramLat, paramLng;
                // A zero coordinate is replaced by the same fixed fallback that setUpMap uses, so
                // the server gets a position even without a fix.
                paramLat = GetJekApplication.currentLat == 0 ? -3.298231 : GetJekApplication.currentLat;
                paramLng = GetJekApplication.currentLng == 0 ? 114.586907 : GetJekApplication.currentLng;
                params.put("lat", paramLat + "");
                params.put("lng", paramLng + "");
                params.put("radius", "10");
                Util.logd("c-drivernearby params: " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng + ", 5 , " +
                        UserPreferences.getPostCredentials(RideActivity.this).get("userid"));
                return params;
            }
        };

        // A 30-second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        nearbyDriverRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call builds a new request queue for this one request.
        Volley.newRequestQueue(this).add(nearbyDriverRequest);
    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logd("Fragment onActivityResult request code "+requestCode);
        // Location types CURRENT_LOCATION and SELECTED_LOCATION store the coordinates the same
        // way and differ only in locationMode. Any other type sets the text but leaves the
        // coordinates and mode as they were.
        if (requestCode == SELECTED_LOCATION && resultCode == Activity.RESULT_OK) {
            // The name is shown before the coordinates are stored.
            fromEditText.setText(data.getStringExtra("location_name"));
            // A missing location_type counts as CURRENT_LOCATION in this check.
            if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
                locationMode = CURRENT_LOCATION;
                fromLat = data.getDoubleExtra("lat", 0);
                fromLng = data.getDoubleExtra("lng", 0);
            } else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
                locationMode = SELECTED_LOCATION;
                fromLat = data.getDoubleExtra("lat", 0);
                fromLng = data.getDoubleExtra("lng", 0);
            }
            // Refreshes the driver markers; that request posts the shared device position, not the
            // picked pickup.
            getNearbyDrivers();
            // A destination chosen before is measured again from the new pickup.
            if (destination != null) onActivityResult(2, Activity.RESULT_OK, destination);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Kept so that a later pickup change can replay this result through the same branch.
            destination = data;
            toEditText.setText(data.getStringExtra("location_name"));
            // The earlier fare is not this destination's: no order until its own arrives.
            price = "0";
            resultLayout.setVisibility(View.GONE);
            if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
                toLat = data.getDoubleExtra("lat", 0);
                toLng = data.getDoubleExtra("lng", 0);
            } else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
                toLat = data.getDoubleExtra("lat", 0);
                toLng = data.getDoubleExtra("lng", 0);
            }

            // Coordinates go in as decimal degrees, for example origin=1.5,2.25; the query asks
            // for a driving route that avoids tolls.
            String url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)
                    +"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;

            Util.logd("url: "+url);
            // Sent with no body; the reply is parsed as a JSON object.
            measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Util.logd("json: " + jsonObject.toString());
                    try {
                        // Reset before summing, so a repeated destination pick does not add onto
                        // the old total. Only the first route is read; its legs' distance values
                        // are in metres. For example, legs of 1200 and 3450 give 4650, shown as
                        // "ESTIMASI: 4.65KM". An empty routes array throws JSONException and
                        // leaves distance and price at 0.
                        distance = 0;
                        JSONArray routes = jsonObject.getJSONArray("routes");
                        JSONObject firstRoute = routes.getJSONObject(0);
                        JSONArray legs = firstRoute.getJSONArray("legs");
                        for (int i = 0; i < legs.length(); i++) {
                            distance += legs.getJSONObject(i).getJSONObject("distance").getLong("value");
                            duration = legs.getJSONObject(i).getJSONObject("duration").getString("text");
                        }

                        Util.logd(""+distance);
                        distanceTextView.setText("ESTIMASI: " + ((double) distance / 1000) + "KM");
                        // The fare shows 0 until the fare request answers.
                        priceTextView.setText("TARIF: Rp 0,-");
                        resultLayout.setVisibility(View.VISIBLE);

                        Util.logd("calculateRequest.. "+ Constants.baseUrl+"c-getprice0");

                        StringRequest calculateRequest = new StringRequest(Request.Method.POST,
                                Constants.baseUrl+"c-getprice0", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Like the nearby reply, this body is decrypted before it is
                                // parsed.
                                String json = Util.decrypt(response);
                                Util.logd("decoded response : "+json);
                                String msgValid = "";

                                try {
                                    JSONObject obj = new JSONObject(json);
                                    // A null message leaves price at "0", so the order button's
                                    // check still fails.
                                    if (!obj.isNull("message")) {
                                        JSONObject message = obj.getJSONObject("message");

                                        price = message.getString("price");
                                        priceFirst = message.getString("price_first");
                                        priceNext = message.getString("price_next");
                                        distanceFirst = message.getString("distance_first");
                                        distanceNext = message.getString("distance_next");

                                        DecimalFormat kursIndonesia = (DecimalFormat) NumberFormat.getInstance(Locale.FRANCE);
                                        DecimalFormatSymbols formatRp = kursIndonesia.getDecimalFormatSymbols();

                                        kursIndonesia.setDecimalFormatSymbols(formatRp);
                                        // The price must be an integer string for parseLong. For
                                        // example, "25000" is shown with the French locale's digit
                                        // grouping, as 25 000 with that locale's separator.
                                        String hargaRp = kursIndonesia.format(Long.parseLong(price));
                                        priceTextView.setText("TARIF: Rp " + hargaRp + ",-");

                                        if (UserPreferences.getPostCredentials(RideActivity.this).get("token").toString().length() > 10) {
                                           isValid = true;
                                        } else {
                                            msgValid = "Sesi kosong. Silakan login";
                                        }
                                        // This driver check sets the final value of isValid: with
                                        // at least one driver name the button is enabled, and
                                        // otherwise a toast shows the no-driver message.
                                        if (drivers.size() > 0) {
                                            isValid = true;
                                        } else {
                                            isValid = false;
                                            msgValid = "Tidak ada driver di sekitar Anda";
                                        }
                                        if (isValid) {
                                            orderButton.setEnabled(true);
                                        } else {
                                            Toast.makeText(RideActivity.this, msgValid, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                volleyError.printStackTrace();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                // Read when Volley builds the body, so it uses the total just
                                // summed; for example, 4650 m gives "4.65".
                                String distanceKm = (double) distance / 1000 + "";
                                Map<String, String> params  = new HashMap<String, String>();
                                params.put("distance", distanceKm);
                                // The credentials are added after distance, so a credential key
                                // named distance would replace it.
                                params.putAll(UserPreferences.getPostCredentials(RideActivity.this));
                                Util.logd("distance: "+distanceKm+", "+
                                        UserPreferences.getPostCredentials(RideActivity.this).get("userid"));
                                return params;
                            }
                        };
                        calculateRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A new queue is built for this request too.
                        Volley.newRequestQueue(RideActivity.this).add(calculateRequest);

                    } catch (JSONException e) {
                        // A directions reply with no routes or legs ends here, so no fare request
                        // is sent.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            Volley.newRequestQueue(this).add(measureDistanceRequest);
        } else if (requestCode == 9 || requestCode == 10) {
            // Sign-up and sign-in results are only logged; the token is read again on the next
            // order tap.
            Util.logd("request signup or signin");
        }
        else if (requestCode == 5 &&
                resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                // A phone-entry URI gives a row with the number and the display name; any failure,
                // such as an empty cursor, is printed and leaves the phone field as it was.
                Cursor cursors = getContentResolver().query(uri, null, null, null, null);
                cursors.moveToFirst();
                int phoneIndex = cursors.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursors.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String phoneNumber = cursors.getString(phoneIndex);
                String contactName = cursors.getString(nameIndex);

                toPhoneEditText.setText(phoneNumber);
                cursors.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs after every result, cancelled ones included. In CURRENT_LOCATION mode it replaces
        // the pickup coordinates just stored with the device fix or the fallback.
        setUpMap();
    }

    public void setUpMap() {
        // With no map, this only requests one; onMapReady then calls back here, so the settings
        // below take effect once the map exists.
        if (map != null) {

            double currentLat = GetJekApplication.currentLat;
            double currentLng = GetJekApplication.currentLng;

            Util.logd("setupMap... Lat: " + currentLat);
            Util.logd("setupMap... Lng: " + currentLng);


            // Only in CURRENT_LOCATION mode does the pickup follow the device. A zero latitude or
            // longitude counts as no fix and falls back to the fixed coordinates also used by
            // getNearbyDrivers.
            if (locationMode == CURRENT_LOCATION) {
                if (currentLat != 0 && currentLng != 0) {
                    fromLat = GetJekApplication.currentLat;
                    fromLng = GetJekApplication.currentLng;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14.0f));
                } else {
                    fromLat = -3.298231;
                    fromLng = 114.586907;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14.0f));
                }
            }

            // These settings are applied on every call, not only the first.
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.setMyLocationEnabled(true);
        } else {
            fragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu; returning true shows it.
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_credit:
                Map token = UserPreferences.getPostCredentials(RideActivity.this);
                // The credit screen accepts any non-empty token, a looser check than the
                // more-than-10-characters rule for ordering; this screen finishes after opening
                // it.
                if (token.get("token").toString().length() > 0) {
                    Intent creditIntent = new Intent(this, CreditActivity.class);
                    creditIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(creditIntent);
                    finish();
                } else {
                    startActivityForResult(new Intent(RideActivity.this, SignUpActivity.class), 9);
                }
                return true;
            default:
                // Any other item returns false here without reaching the superclass handler.
                return false;
        }
    }

    /**
     * Stores the new fix as the shared position and redraws, which moves the pickup when
     * locationMode is CURRENT_LOCATION.
     */
    @Override
    public void onLocationChanged(Location location) {
        Util.logd("location changed");
        // The fix is stored in the shared static fields, so getNearbyDrivers and the pickup picker
        // also use it.
        LatLng newLat = new LatLng(location.getLatitude(), location.getLongitude());
        GetJekApplication.currentLng = newLat.longitude;
        GetJekApplication.currentLat = newLat.latitude;
        setUpMap();
    }

    /**
     * The status and provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onMapReady(GoogleMap initMap) {
        // Stored before setUpMap so that its null check passes and the delayed setup runs.
        map = initMap;
        Util.logd("map NOT null");
        setUpMap();
    }
}

/*
 * Lets the user pick a place and returns it to the calling activity through setResult, with the
 * extras "location_type", "location_name", "lat" and "lng". onCreate starts a MyLocation fix and
 * wires up the Places autocomplete fragment, a filtered suggestion list and the map. Once
 * onMapReady runs, every camera move geocodes the map centre, and a tap on the info window returns
 * that address. The current-location row reads the shared GetJekApplication.currentLat/currentLng,
 * which several callbacks here overwrite, and either geocodes that position and finishes or
 * requests a new fix. setUpMap moves the camera only after onMapReady has assigned map; before
 * that it just logs.
 */
package com.quameto.forcustomers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.forcustomers.adapter.GooglePlacesAutocompleteAdapter;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.MyLocation;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PickLocationActivity extends AppCompatActivity
        implements
        OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener
{

    private final static String LAT = "lat";
    private final static String LNG = "lng";

    /**
     * Request codes for startActivityForResult. onActivityResult compares the returned code
     * against these to decide what to do after the system location settings screen closes.
     */
    private final static int LOCATION_SETTING_TO_SETUP_MAP = 4;
    private final static int LOCATION_SETTING_TO_USE_CURRENT = 5;

    /**
     * These values are also sent back as the "location_type" extra, so the caller can tell a
     * device fix (0) from a map-centre pick (1).
     */
    private final static int USE_CURRENT_LOCATION = 0; //autodetect
    private final static int USE_SELECTED_LOCATION = 1; //selected on map

    /**
     * While this is USE_CURRENT_LOCATION, setUpMap and onMyLocationChange follow the stored
     * GetJekApplication position. A successful camera geocode switches it to
     * USE_SELECTED_LOCATION, and getCurrentLocation switches it back.
     */
    private int locationMode = USE_CURRENT_LOCATION; //initially, autodetect

    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private Place selectedPlace;

    private Toolbar toolbar;
    private EditText searchEditText;
    private TextView addressTextView;
    private ProgressBar addressProgressBar;
    private RelativeLayout customInfoWindow;
    /**
     * Start position handed to setUpMap. onCreate sets it from the stored position or from the
     * fallback pair, and getCurrentLocation sends it in its result.
     */
    private double currentLat;
    private double currentLng;
    /**
     * Filled from "formatted_address" in the place-details response and then copied into address.
     */
    private String formattedAddress;
    private ListView listView;
    private GooglePlacesAutocompleteAdapter googlePlacesAdapter;
    private ProgressBar autocompleteProgressBar;
    private boolean isLocationSet;
    /**
     * Shared by every geocoding task. onPreExecute clears it on the UI thread, doInBackground
     * fills it on a worker thread, and onPostExecute plus the info-window click read it. An empty
     * string means no usable address yet.
     */
    private String address;
    private TextView currentLocationTextView;
    private LinearLayout currentLocationLayout;
    private ImageView currentLocationImageView;
    private ProgressBar currentLocationProgressBar;
    private AsyncTask getAddressTask;
    /**
     * Captured before getCurrentLocation greys out the row text, so later callbacks can restore
     * the original colours.
     */
    private ColorStateList oldColors;

    /**
     * Last value returned by MyLocation.getLocation. When it is false, a click on the
     * current-location row offers the tips dialog instead of fetching a position.
     */
    private boolean location;

    JsonObjectRequest placeDetailRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location);

        // This callback stores the fix application-wide and recentres the map. If the fix arrives
        // before onMapReady, setUpMap only logs, but onMapReady later reads the stored position
        // through setUpMap.
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();

                GetJekApplication.currentLat = lat;
                GetJekApplication.currentLng = lng;

                Util.logd("MyLocation lat " + lat + "," + lng);

                isLocationSet = true;
                setUpMap(lat, lng);
            }
        };

        MyLocation myLocation = new MyLocation();
        location = myLocation.getLocation(this, locationResult);

        // A zero stored coordinate counts as "no fix yet" and is replaced by the fallback value.
        // Each axis is checked on its own, so a stored lat 0 with lng 114.6 gives -3.298231,
        // 114.6.
        if (GetJekApplication.currentLat == 0) {
            currentLat = -3.298231;
        } else {
            currentLat = GetJekApplication.currentLat;
        }

        if (GetJekApplication.currentLng == 0) {
            currentLng = 114.586907;
        } else {
            currentLng = GetJekApplication.currentLng;
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTextView.setText("PILIH LOKASI");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchEditText = (EditText) findViewById(R.id.pick_location_search_editText);
        searchEditText.requestFocus();

        customInfoWindow = (RelativeLayout) findViewById(R.id.pick_location_custom_infowindow_layout);
        addressTextView = (TextView) findViewById(R.id.pick_location_address_textView);
        addressProgressBar = (ProgressBar) findViewById(R.id.pick_location_address_progressBar);
        autocompleteProgressBar = (ProgressBar) findViewById(R.id.pick_location_autocomplete_progressBar);

        currentLocationTextView = (TextView) findViewById(R.id.pick_location_current_location_textView);
        currentLocationLayout = (LinearLayout) findViewById(R.id.pick_location_current_location_layout);
        currentLocationImageView = (ImageView) findViewById(R.id.pick_location_current_imageView);

        currentLocationProgressBar = (ProgressBar) findViewById(R.id.pick_location_current_progressBar);

        oldColors = currentLocationTextView.getTextColors();


        // Places is initialised at most once per process, using the API key from resources.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        }

        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // RectangularBounds.newInstance takes the south-west corner first and the north-east
        // corner second.
        LatLng southWest = new LatLng(-3.367637, 114.532662);
        LatLng northEast = new LatLng(-3.271668, 114.645959);

        // bias autocomplete results towards the area between both corners
        RectangularBounds bounds = RectangularBounds.newInstance(southWest, northEast);

        // Only ID and NAME are requested, so the selected Place carries no coordinates. That is
        // why onPlaceSelected fetches the details by place ID over HTTP.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));
        autocompleteFragment.setLocationBias(bounds);


        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(final Place place) {
                // Get info about the selected place.
                Util.logd("Place: " + place.getName());
                hideSoftKeyboard(searchEditText);
                selectedPlace = place;

                // The details URL is built from Constants.googlePlaceApiUrl, the browser key and
                // the place ID. The key is masked before the URL is logged.
                String url = Constants.googlePlaceApiUrl + "details/json?key=" + getString(R.string.browser_key) +
                        "&placeid=" + selectedPlace.getId();

                Util.logd("url: " + url.replace(getString(R.string.browser_key), "***"));

                searchEditText.setText(selectedPlace.getAddress());

                // The response handler reads result.geometry.location and formatted_address, then
                // moves the camera to zoom 15. Moving the camera also fires the camera-change
                // listener set in onMapReady, which geocodes the new centre into address.
                placeDetailRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Util.logd("json: " + response.toString());

                                try {
                                    double lat = response.getJSONObject("result").getJSONObject("geometry")
                                            .getJSONObject("location").getDouble("lat");
                                    double lng = response.getJSONObject("result").getJSONObject("geometry")
                                            .getJSONObject("location").getDouble("lng");

                                    formattedAddress = response.getJSONObject("result").getString("formatted_address");

                                    // Google Map
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
                                    isLocationSet = true;


                                    address = formattedAddress;
                                    addressTextView.setText(address);


                                } catch (JSONException e) {
                                    // Malformed JSON is only logged, and neither the camera nor
                                    // address changes.
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });


                // The suggestion list is hidden and the map shown so the user can see the place
                // that was just selected.
                listView.setVisibility(View.GONE);
                mapFragment.getView().setVisibility(View.VISIBLE);


                // A new RequestQueue is created for each selection.
                RequestQueue requestQueue = Volley.newRequestQueue(PickLocationActivity.this);
                requestQueue.add(placeDetailRequest);
            }

            @Override
            public void onError(Status status) {
                Util.logd("An error occurred: " + status);
            }
        });

        autocompleteFragment.setHint("Cari lokasi");

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.pick_location_map_fragment);

        // onMapReady runs later, so map stays null until then.
        mapFragment.getMapAsync(this);

        // Before onMapReady, map is null and this call only logs.
        setUpMap(currentLat, currentLng);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type into the search field right away.
        imm.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        // While the search field has focus and holds text, the map is hidden to give the
        // suggestion list the space. Otherwise the map is shown.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                getFragmentManager();

                if (hasFocus && searchEditText.getText().toString().length() > 0) {
                    mapFragment.getView().setVisibility(View.GONE);
                } else {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                }
            }
        });

        // If the last getLocation call returned false, this shows the tips dialog unless the user
        // has hidden it. The dialog button opens the system location settings with
        // LOCATION_SETTING_TO_USE_CURRENT, and onActivityResult retries from there. When the
        // dialog is hidden, the click does nothing.
        currentLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.logd("current clicked");
                //pakai location current
                if (!location) {

                    if (!UserPreferences.toHideLocationTipsDialog(PickLocationActivity.this)) {
                        View dialogView = View.inflate(PickLocationActivity.this, R.layout.checkbox, null);
                        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The preference is saved on every toggle, not when the dialog
                                // button is pressed.
                                UserPreferences.hideLocationTipsDialog(PickLocationActivity.this, isChecked);
                            }
                        });

                        checkBox.setText("Jangan tampilkan tips ini lagi");

                        AlertDialog.Builder dialog = new AlertDialog.Builder(PickLocationActivity.this);
                        dialog.setTitle("Tips");
                        dialog.setMessage("Untuk mendapatkan informasi akurat secara cepat, pastikan perangkat " +
                                "Anda berada di ruang terbuka dan konektivitas internet baik");
                        dialog.setView(dialogView);
                        dialog.setPositiveButton("PAHAM",

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        Util.logd("ACTION_LOCATION_SOURCE_SETTINGS");
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(myIntent, LOCATION_SETTING_TO_USE_CURRENT);
                                    }
                                }).show();


                    }

                } else {

                    Util.logd("getCurrentLocation");
                    getCurrentLocation();

                }
            }
        });

        // Filter results from this adapter fill the suggestion list under the search field.
        googlePlacesAdapter = new GooglePlacesAutocompleteAdapter(this, R.layout.listview_item_location);

        listView = (ListView) findViewById(R.id.pick_location_listView);
        listView.setAdapter(googlePlacesAdapter);
        listView.setTextFilterEnabled(true);


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter runs asynchronously, so the count checked next reflects the
                // earlier results, not the text just typed.
                googlePlacesAdapter.getFilter().filter(s.toString());

                if (listView.getCount() > 0) {
                    autocompleteProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


                // The suggestion list is visible only while the search text is non-empty.
                if (s.toString().length() > 0) {
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Greys out and disables the current-location row. It then either geocodes the stored position
     * and returns it as the result, or requests a new fix that re-enables the row and recentres
     * the map without returning.
     */
    private void getCurrentLocation() {
        addressTextView.setText("");
        currentLocationProgressBar.setVisibility(View.VISIBLE);
        // The info-window tap is replaced with a toast, so a tap during the search cannot return
        // an earlier selection.
        customInfoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PickLocationActivity.this, "Mencari lokasi...",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Disabling the row blocks repeated requests until a fix callback or a camera geocode
        // restores it.
        currentLocationLayout.setBackgroundColor(getResources().getColor(R.color.gray1));
        currentLocationLayout.setClickable(false);
        currentLocationImageView.setVisibility(View.GONE);
        currentLocationTextView.setTextColor(getResources().getColor(R.color.gray10));
        currentLocationProgressBar.setVisibility(View.VISIBLE);
        currentLocationTextView.setText("Waiting for location...");
        locationMode = USE_CURRENT_LOCATION;

        // The stored position is used only when its latitude is non-zero and it differs from the
        // fallback pair in at least one axis. For example, a stored -3.298231, 114.586907 falls to
        // the else branch and a new fix is requested.
        if (!(GetJekApplication.currentLat == 0 || GetJekApplication.currentLat == 0)
                && (GetJekApplication.currentLat != -3.298231 || GetJekApplication.currentLng != 114.586907)) {
            Util.logd("situ");
            // The stored position is the latest fix, whichever callback brought it.
            currentLat = GetJekApplication.currentLat;
            currentLng = GetJekApplication.currentLng;
            getAddressTask = new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // address is cleared on the UI thread first, so a failed lookup leaves it
                    // empty.
                    address = "";

                    Util.logd(currentLat + ", " + currentLng);
                }

                @Override
                protected Object doInBackground(Object[] params) {

                    try {

                        // Uses this activity's currentLat and currentLng, set from the stored
                        // position above.
                        List<Address> listAddress = getAddress(currentLat, currentLng);

                        // getAddress returns an empty list when either coordinate is 0 or the
                        // geocoder throws, and address then stays empty.
                        if (listAddress.size() > 0) {
                            // getAddress asks for at most one result, so index 0 is the only
                            // match. Its first two address lines are joined with ", ", or the
                            // first alone when it holds the whole address.
                            address = listAddress.get(0).getAddressLine(0)
                                    + (listAddress.get(0).getAddressLine(1) == null ? "" : ", " + listAddress.get(0).getAddressLine(1));
                            isLocationSet = true;

                        }

                    } catch (Exception e) {
                        // Any exception leaves address empty, which makes onPostExecute show the
                        // toast instead of finishing.
                        address = "";
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object object) {
                    super.onPostExecute(object);

                    // With an address, the result is set and the activity finishes. Without one, a
                    // toast is shown and the activity stays open.
                    if (!address.equals("")) {
                        // Removes the literal "Unnamed Rd," anywhere in the text. For example,
                        // "Unnamed Rd, Banjar" becomes " Banjar", keeping the leading space.
                        address = address.replace("Unnamed Rd,", "");
                        addressTextView.setText(address);
                        //set returned result & finish
                        Intent returnIntent = new Intent();
                        // The coordinates are the ones geocoded above, as in the
                        // USE_SELECTED_LOCATION result.
                        returnIntent.putExtra("location_type", USE_CURRENT_LOCATION);
                        returnIntent.putExtra("location_name", address);
                        returnIntent.putExtra("lat", currentLat);
                        returnIntent.putExtra("lng", currentLng);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        Util.logd("address: " + address);
                        //send toast "invalid location"
                        Toast.makeText(PickLocationActivity.this, "Lokasi tidak terdefinisi", Toast.LENGTH_SHORT)
                                .show();
                    }

                    addressProgressBar.setVisibility(View.GONE);
                }
            };

            getAddressTask.execute();
        } else {
            Util.logd("sini");

            // The new fix updates both the activity fields and the shared position, restores the
            // row and recentres the map. It returns nothing, so a second tap on the row takes the
            // stored-position branch and finishes.
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();

                    currentLat = lat;
                    currentLng = lng;
                    GetJekApplication.currentLat = lat;
                    GetJekApplication.currentLng = lng;

                    currentLocationLayout.setBackgroundResource(R.drawable.custom_bg);
                    currentLocationLayout.setClickable(true);
                    currentLocationImageView.setVisibility(View.VISIBLE);
                    currentLocationProgressBar.setVisibility(View.GONE);
                    currentLocationTextView.setText("PAKAI LOKASI SEKARANG");
                    currentLocationTextView.setTextColor(oldColors);

                    Util.logd("MyLocation lat " + lat + "," + lng);

                    isLocationSet = true;
                    setUpMap(lat, lng);
                }
            };

            MyLocation myLocation = new MyLocation();
            // This overwrites location, so the next click on the row follows whatever this request
            // reported.
            location = myLocation.getLocation(this, locationResult);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftKeyboard(getCurrentFocus());
    }

    /**
     * The guard checks the activity's focused view rather than v. onPause passes
     * getCurrentFocus(), so that call never reaches hideSoftInputFromWindow with null.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Runs when the settings screen closes. For LOCATION_SETTING_TO_SETUP_MAP, a fix recentres the
     * map. For every request code, a second fix request only stores the position, and its return
     * value replaces location. For LOCATION_SETTING_TO_USE_CURRENT, getCurrentLocation runs only
     * if that second call returned true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
// Check which request we're responding to
        Util.logd("onactivityresult");
        if (requestCode == LOCATION_SETTING_TO_SETUP_MAP) {

            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();

                    GetJekApplication.currentLat = lat;
                    GetJekApplication.currentLng = lng;

                    Util.logd("MyLocation lat " + lat + "," + lng);
                    isLocationSet = true;
                    setUpMap(lat, lng);
                }
            };

            MyLocation myLocation = new MyLocation();
            location = myLocation.getLocation(this, locationResult);

        }

        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {

                double lat = location.getLatitude();
                double lng = location.getLongitude();

                GetJekApplication.currentLat = lat;
                GetJekApplication.currentLng = lng;


            }
        };

        MyLocation myLocation = new MyLocation();
        location = myLocation.getLocation(this, locationResult);

        if (requestCode == LOCATION_SETTING_TO_USE_CURRENT) {

            if (location) {

                getCurrentLocation();
            }

        }
    }


    /**
     * The arguments are often overridden. If the stored position is 0,0, the fallback pair is
     * used. In current mode the stored position is used. The arguments are used as given only in
     * selected mode with a non-zero stored position. Example: current mode, stored (-3.30,
     * 114.59), called with (0, 0), and the camera goes to (-3.30, 114.59).
     */
    private void setUpMap(double lat, double lng) throws IllegalStateException {


        // These locals hide the activity fields of the same names, and only the shared
        // GetJekApplication values are read here.
        double currentLat = GetJekApplication.currentLat;
        double currentLng = GetJekApplication.currentLng;

        Util.logd("setupMap... Lat: " + currentLat);
        Util.logd("setupMap... Lng: " + currentLng);

        if (currentLat == 0 && currentLng == 0) {
            lat = -3.298231;
            lng = 114.586907;
        } else {

            if (locationMode == USE_CURRENT_LOCATION) {
                lat = GetJekApplication.currentLat;
                lng = GetJekApplication.currentLng;
            }

        }


        // Copied into final locals so the Runnable below can capture them.
        final double finalLat = lat;
        final double finalLng = lng;

        if (map == null) {
            Util.logd("map null");
        } else {
            Util.logd("map NOT null");


            try {

                // The camera move is posted to the calling thread's looper, so it runs after the
                // current callback returns, at zoom 17. The catch covers only the post call, not
                // exceptions thrown later inside run.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(finalLat, finalLng), 17));
                        map.getUiSettings().setZoomControlsEnabled(true);
                        map.getUiSettings().setMyLocationButtonEnabled(true);
                        map.getUiSettings().setCompassEnabled(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * The Up arrow finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns at most one Address. It returns an empty list when either coordinate is exactly 0 or
     * anything in the try throws. An empty geocoder result also ends up empty, because the log
     * line's get(0) throws and is caught.
     */
    public List<Address> getAddress(Double lat, Double lng) {

        if (lat != 0 && lng != 0) {

            Geocoder geocoder;
            List<Address> address;


            geocoder = new Geocoder(this);

            try {
                address = geocoder.getFromLocation(lat, lng, 1);

                Util.logd("address = " + address.get(0).getAddressLine(0) + ", city = " + address.get(0).getAddressLine(1)
                        + ", country = " + address.get(0).getAddressLine(2));
                return address;

            } catch (Exception e) {
                e.printStackTrace();
                // This writes the activity's address field from the worker thread, not the local
                // list.
                this.address = "";
            }


        }

        return new ArrayList<>();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The fix is always stored, but the map recentres only in current mode, so a centre the user
     * picked is not pulled back.
     */
    @Override
    public void onMyLocationChange(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        GetJekApplication.currentLng = latLng.longitude;
        GetJekApplication.currentLat = latLng.latitude;

        if (locationMode == USE_CURRENT_LOCATION) {
            setUpMap(latLng.latitude, latLng.longitude);
        }
    }

    /**
     * Assigns map, so setUpMap can move the camera from here on. setMyLocationEnabled needs a
     * location permission already granted, or it throws SecurityException.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideSoftKeyboard(searchEditText);
            }
        });

        map.setMyLocationEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);

        // The first call made with map set, so it actually centres the camera.
        setUpMap(currentLat, currentLng);


        // Each camera change starts its own geocoding task, and they all share the single address
        // field. lat and lng are captured per change, so the coordinates returned on a tap are the
        // centre that this task geocoded.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                LatLng latLng = cameraPosition.target;
                final double lat = latLng.latitude;
                final double lng = latLng.longitude;

                Util.logd(lat + ", " + lng);

                new AsyncTask() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        address = "";

                        Util.logd(lat + ", " + lng);
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {

                        try {

                            // Runs on a worker thread because Geocoder.getFromLocation blocks on
                            // the lookup.
                            List<Address> listAddress = getAddress(lat, lng);

                            if (listAddress.size() > 0) {
                                address = listAddress.get(0).getAddressLine(0)
                                        + (listAddress.get(0).getAddressLine(1) == null ? "" : ", " + listAddress.get(0).getAddressLine(1));
                                isLocationSet = true;

                            }

                        } catch (Exception e) {
                            address = "";
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object object) {
                        super.onPostExecute(object);

                        // Custom Info Window
                        if (address.equals("")) {
                            customInfoWindow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(PickLocationActivity.this, "Mencari lokasi...",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });


                        } else {
                            // address is checked again at tap time, because a newer camera change
                            // may have cleared it in its onPreExecute. The extras pair this
                            // change's coordinates with the address as it stands at the tap.
                            customInfoWindow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!address.equals("")) {

                                        Util.logd("selected " + lat + ", " + lng);
                                        //send address name, lat, lng back to the caller
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("location_type", USE_SELECTED_LOCATION);
                                        returnIntent.putExtra("location_name", address);
                                        returnIntent.putExtra("lat", lat);
                                        returnIntent.putExtra("lng", lng);

                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                    } else {
                                        Toast.makeText(PickLocationActivity.this, "Mencari lokasi...",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });


                            // The same "Unnamed Rd," removal as in getCurrentLocation, applied
                            // before the address is shown and later returned.
                            address = address.replace("Unnamed Rd,", "");
                            Util.logd("address: " + address);
                            addressTextView.setText(address);
                            addressProgressBar.setVisibility(View.GONE);


                            // A successful geocode re-enables the current-location row that
                            // getCurrentLocation disabled.
                            currentLocationLayout.setBackgroundResource(R.drawable.custom_bg);
                            currentLocationLayout.setClickable(true);
                            currentLocationImageView.setVisibility(View.VISIBLE);
                            currentLocationProgressBar.setVisibility(View.GONE);
                            currentLocationTextView.setText("PAKAI LOKASI SEKARANG");
                            currentLocationTextView.setTextColor(oldColors);

                            // From here on, setUpMap and onMyLocationChange stop recentring on the
                            // device position until getCurrentLocation resets the mode.
                            locationMode = USE_SELECTED_LOCATION;
                        }

                    }
                }.execute();

            }
        });


    }
}

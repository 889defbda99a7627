/*
 * Lets a customer choose a taxi pickup and destination, shows nearby drivers on a map, measures
 * the driving route, asks the server for a fare and hands everything to an order summary screen.
 * Pickup and destination pickers report back through onActivityResult, and a destination result
 * starts a directions request whose summed leg distance is then sent in a price request. The
 * nearby-driver request fills both the map markers and the drivers list that the price step checks
 * before enabling the order button. The map callbacks, location callbacks and setUpMap all write
 * fromLat and fromLng, and locationMode decides whether the device location may overwrite the
 * chosen pickup.
 */
package com.quameto.forcustomers;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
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

// fungsi utama untuk memilih lokasi
// termasuk untuk driver terdekat

public class TaxiActivity extends BaseActivity implements
		OnMapReadyCallback, HomeActivity.AppLocationListener,
		GoogleMap.OnMyLocationChangeListener {

	/**
	 * Registered for "registrationComplete" local broadcasts in onResume and unregistered in
	 * onPause, so the two calls must stay paired.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Holds the map fragment; its touch listener stops the surrounding scroll view from taking map
	 * gestures.
	 */
	private WorkaroundMapFragment fragment;
	/**
	 * Stays null until onMapReady runs, so every map call here either checks for null or goes
	 * through setUpMap.
	 */
	private GoogleMap map;
	private HomeActivity.AppLocationListener listener;

	private ImageButton contactPickButton;
	private Button orderButton;
	private EditText fromEditText;
	private EditText fromDetailEditText;
	private EditText toEditText;
	private EditText toDetailEditText;
	private EditText toPhoneEditText;
	private EditText noteEditText;

	private boolean isTimerRun = false;
	private Toolbar toolbar;

	/**
	 * These form values are copied from the fields only after the order button's checks pass, and
	 * then go straight into the summary intent.
	 */
	private String location;
	private String locationDetail;
	private String locationTo;
	private String locationDetailTo;
	private String toPhone;
	String note;
	private String gcmId;

	/**
	 * Pickup coordinates come from the pickup picker result, from onLocationChanged and setUpMap
	 * while locationMode is CURRENT_LOCATION, or from the fixed default in setUpMap.
	 */
	private double fromLat;
	private double fromLng;
	/**
	 * Destination coordinates are set only by a destination picker result.
	 */
	private double toLat;
	private double toLng;
	private double lat;
	private double lng;
	/**
	 * Route length in meters, summed over the legs of the first route; for example legs of 2500
	 * and 1300 give 3800.
	 */
	private long distance;

	/**
	 * Fare as the server's string; "0" means no fare yet, and the order button parses it as a long
	 * and requires it to be above zero.
	 */
	private String price = "0";
	/**
	 * The fare parts are stored from the price response and passed on to the summary unchanged.
	 */
	private String priceFirst;
	private String priceNext;
	private String distanceFirst;
	private String distanceNext;
	private String duration;

	private ProgressBar orderProgressBar;

	/**
	 * Defaults to 0, which equals CURRENT_LOCATION, so the device location drives the pickup until
	 * the picker reports a selected place.
	 */
	private int locationMode;

	/**
	 * Used both as the pickup picker's request code and as the picker's "location_type" value; the
	 * destination picker uses 2, the contact picker 5 and sign-up 9.
	 */
	private final int SELECTED_LOCATION = 1;
	private final int CURRENT_LOCATION = 0;


	private SharedPreferences sPref;

	private TextView distanceTextView;
	private TextView priceTextView;
	private RelativeLayout resultLayout;
	private ScrollView scrollView;

	private ImageView overlayImageView;

	private boolean isValid;



	// get taxi drivers
	private ArrayList drivers = new ArrayList();
	/**
	 * Built once as a field and added to a fresh queue on every resume and every pickup pick.
	 * Volley reads getParams when it sends the request, so each send carries the location current
	 * at that moment.
	 */
	StringRequest postDriversNearbyRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-taxidrivernearby", new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Util.logd("c-taxidrivernearby decoded response : " + response);
			// the response may arrive before the map is ready
			if (map != null) {
				// Old markers and names are cleared and the camera reset before the new list is
				// parsed, so only this response's drivers are drawn and counted.
				map.clear();
				drivers.clear();
			}
			// Runs even while map is null, in which case setUpMap asks the fragment for the map
			// again.
			setUpMap();
			// The body is passed through Util.decrypt first; the result is expected to be JSON
			// with a "message" array of objects holding string "lat", "lng" and "name".
			String decryptedString = Util.decrypt(response);
			Util.logd("c-taxidrivernearby decoded response : " + decryptedString);
			try {
				JSONObject job = new JSONObject(decryptedString);

				// A null or absent "message" leaves the map without markers and the list as it
				// stood.
				if (!job.isNull("message")) {
					String lat = "";
					String lng = "";
					String name = "";
					JSONArray message = job.getJSONArray("message");
					// While map is null no markers or names are added, so the price step then
					// counts no drivers.
					if (map != null) {
						for (int i = 0; i < message.length(); i++) {
							JSONObject driverJson = message.getJSONObject(i);
							lat = driverJson.getString("lat");
							lng = driverJson.getString("lng");
							name = driverJson.getString("name");
							Double latitude = Double.parseDouble(lat);
							Double longitude = Double.parseDouble(lng);

							Util.logd("adding a customerMarker at " + lat + ", " + lng);
							map.addMarker(new MarkerOptions()
									.position(new LatLng(latitude, longitude))
									.title(name)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.taximarker)));

							drivers.add(name);
						}


					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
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
			Map<String, String> params = new HashMap<>();

			// A zero in either coordinate is treated as unknown and replaced by the same fixed
			// default position setUpMap uses; all values are sent as strings, with a radius of
			// "10".
			params.put("lat", "" + (GetJekApplication.currentLat == 0 ? -3.298231 : GetJekApplication.currentLat));
			params.put("lng", "" + (GetJekApplication.currentLng == 0 ? 114.586907 : GetJekApplication.currentLng));
			params.put("radius", "10");

			Util.logd("c-drivernearby params: " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng + ", 5 , " + UserPreferences.getPostCredentials(TaxiActivity.this).get("userid"));


			return params;
		}
	};
	/**
	 * A new request is built for each destination result, so it always carries the current pickup
	 * and destination.
	 */
	private JsonObjectRequest measureDistanceRequest;
	/** The last destination result; a new pickup measures the way to it again. */
	private Intent destination;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_taxi);


		scrollView = (ScrollView) findViewById(R.id.order_scrollView);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle("");
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("AMANG TAXI");
		((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.new_taksi));

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		fragment = (WorkaroundMapFragment) fm.findFragmentById(R.id.order_map_fragment);

		// When the layout has no map fragment, one is created and committed here; getMapAsync then
		// delivers the map to onMapReady.
		if (fragment == null) {
			fragment = WorkaroundMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.order_map_fragment, fragment).commit();
		}

		fragment.getMapAsync(this);

		fragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
			@Override
			public void onTouch() {
				// Keeps the scroll view from intercepting touches that start on the map, so
				// panning the map does not scroll the form.
				scrollView.requestDisallowInterceptTouchEvent(true);
			}


		});

		Log.i("getjek", "oncreateview ride");


		fromEditText = (EditText) findViewById(R.id.order_from_editText);
		toEditText = (EditText) findViewById(R.id.order_to_editText);

		// Gaining focus and clicking both open the pickup picker, starting it at the device
		// location under request code SELECTED_LOCATION.
		fromEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.logd("hasFocus " + (hasFocus ? "true" : "false"));
				if (hasFocus) {
					Intent addLocationToEditTextIntent = new Intent(TaxiActivity.this, PickLocationActivity.class);
					addLocationToEditTextIntent.putExtra("lat", GetJekApplication.currentLat);
					addLocationToEditTextIntent.putExtra("lng", GetJekApplication.currentLng);

					startActivityForResult(addLocationToEditTextIntent, SELECTED_LOCATION);
				}
			}
		});

		fromEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addLocationToEditTextIntent = new Intent(TaxiActivity.this, PickLocationActivity.class);
				addLocationToEditTextIntent.putExtra("lat", GetJekApplication.currentLat);
				addLocationToEditTextIntent.putExtra("lng", GetJekApplication.currentLng);

				startActivityForResult(addLocationToEditTextIntent, SELECTED_LOCATION);
			}
		});

		fromDetailEditText = (EditText) findViewById(R.id.order_from_detail_editText);

		// The destination picker gets no starting coordinates and answers under request code 2.
		toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Intent addLocationToEditTextIntent = new Intent(TaxiActivity.this, PickLocationActivity.class);
					Util.logd("lat " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng);

					startActivityForResult(addLocationToEditTextIntent, 2);
				}
			}
		});

		toEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addLocationToEditTextIntent = new Intent(TaxiActivity.this, PickLocationActivity.class);
				Util.logd("lat " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng);

				startActivityForResult(addLocationToEditTextIntent, 2);
			}
		});

		toDetailEditText = (EditText) findViewById(R.id.order_to_detail_editText);

		toPhoneEditText = (EditText) findViewById(R.id.order_to_phone_detail_editText);

		contactPickButton = (ImageButton) findViewById(R.id.contact_pickButton);

		noteEditText = (EditText) findViewById(R.id.note_editText);


		contactPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is restricted to phone entries; its result, under request code 5,
				// fills the phone field.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				startActivityForResult(contactPickerIntent, 5);
			}
		});

		orderButton = (Button) findViewById(R.id.order_order_button);
		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From, from detail, destination and phone must each be at least 3 characters
				// long, and the price must be positive; destination detail and note are not
				// checked. Right after a new destination the price is "0", so the form stays
				// invalid until the fare arrives.
				if (fromEditText.getText().length() >= 3 && fromDetailEditText.getText().length() >= 3 && toEditText.getText().length() >= 3 && toPhoneEditText.getText().length() >= 3 && Long.parseLong(price) > 0) {
					// A token longer than 10 characters counts as signed in; otherwise the sign-up
					// screen opens under request code 9, whose result is only logged.
					if (UserPreferences.getPostCredentials(TaxiActivity.this).get("token").toString().length() > 10) {


						location = fromEditText.getText().toString();
						locationDetail = fromDetailEditText.getText().toString();
						locationTo = toEditText.getText().toString();
						locationDetailTo = toDetailEditText.getText().toString();
						toPhone = toPhoneEditText.getText().toString();
						note = noteEditText.getText().toString();

								Intent askConfirmationIntent = new Intent(TaxiActivity.this, OrderSummaryActivity.class);

								// Local time formatted as year, month, day, underscore, hour,
								// minute, second, sent as "date_insert".
								String dateStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

								// The service "4", endpoint "c-order4", payment fields and
								// fem_only flag are fixed here. Distance is sent as a long in
								// meters, and the coordinates as strings.
								askConfirmationIntent.putExtra("payment_type", "0");
								askConfirmationIntent.putExtra("payment_status", "0");
								askConfirmationIntent.putExtra("service", "4");
								askConfirmationIntent.putExtra("price", price);
								askConfirmationIntent.putExtra("lat_from", "" + fromLat);
								askConfirmationIntent.putExtra("lng_from", "" + fromLng);
								askConfirmationIntent.putExtra("lat_to", "" + toLat);
								askConfirmationIntent.putExtra("lng_to", "" + toLng);
								askConfirmationIntent.putExtra("location_from", location);
								askConfirmationIntent.putExtra("location_detail_from", locationDetail);
								askConfirmationIntent.putExtra("location_to", locationTo);
								askConfirmationIntent.putExtra("location_detail_to", locationDetailTo);
								askConfirmationIntent.putExtra("phone", toPhone);
								askConfirmationIntent.putExtra("note", note);
								askConfirmationIntent.putExtra("price_first", priceFirst);
								askConfirmationIntent.putExtra("price_next", priceNext);
								askConfirmationIntent.putExtra("distance_first", distanceFirst);
								askConfirmationIntent.putExtra("distance_next", distanceNext);
								askConfirmationIntent.putExtra("fem_only", "0");
								askConfirmationIntent.putExtra("distance", distance);
								askConfirmationIntent.putExtra("duration", duration);
								askConfirmationIntent.putExtra("gcm_id", gcmId);
								askConfirmationIntent.putExtra("api_endpoint", "c-order4");
								askConfirmationIntent.putExtra("date_insert", dateStamp);

								startActivity(askConfirmationIntent);

					}

	else  // belum sign in
					{
						startActivityForResult(new Intent(TaxiActivity.this, SignUpActivity.class), 9);
					}

				} else // form tidak valid
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(TaxiActivity.this);
					dialog
							.setTitle("Validasi")
							.setMessage("Mohon lengkapi form dengan isian yang valid")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNeutralButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
				}
			}
		});

		resultLayout = (RelativeLayout) findViewById(R.id.order_result_layout);
		distanceTextView = (TextView) findViewById(R.id.order_distance_textView);
		priceTextView = (TextView) findViewById(R.id.order_price_textView);

		// Hidden until a directions response arrives, and hidden again whenever a new destination
		// is picked.
		resultLayout.setVisibility(View.GONE);


		orderProgressBar = (ProgressBar) findViewById(R.id.order_progressBar);
		getSharedPreferences("user_info", MODE_PRIVATE);
	}



	@Override
	public void onResume() {
		super.onResume();

		fragment.getMapAsync(this);

		Volley.newRequestQueue(TaxiActivity.this).add(postDriversNearbyRequest);

		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));
	}

	@Override
	public void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Util.logd("Fragment onActivityResult request code " + requestCode);

		if (requestCode == SELECTED_LOCATION && resultCode == RESULT_OK) {
			fromEditText.setText(data.getStringExtra("location_name"));

			// Both branches store the same extras and differ only in locationMode. A missing type
			// counts as current location, while a type other than 0 or 1 updates the text but
			// leaves the coordinates unchanged.
			if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
				locationMode = CURRENT_LOCATION;
				fromLat = data.getDoubleExtra("lat", 0);
				fromLng = data.getDoubleExtra("lng", 0);
			} else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
				locationMode = SELECTED_LOCATION;
				fromLat = data.getDoubleExtra("lat", 0);
				fromLng = data.getDoubleExtra("lng", 0);
			}
			// The driver query that follows still sends the device location from its getParams,
			// not the chosen pickup.
			Volley.newRequestQueue(TaxiActivity.this).add(postDriversNearbyRequest);
			// A destination chosen before is measured again from the new pickup.
			if (destination != null) onActivityResult(2, RESULT_OK, destination);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			destination = data;
			toEditText.setText(data.getStringExtra("location_name"));
			// The earlier fare is not this destination's: no order until its own arrives.
			price = "0";
			resultLayout.setVisibility(View.GONE);

			// The destination type does not change locationMode; both branches read the same
			// extras.
			if (data.getIntExtra("location_type", CURRENT_LOCATION) == CURRENT_LOCATION) {
				toLat = data.getDoubleExtra("lat", 0);
				toLng = data.getDoubleExtra("lng", 0);
			} else if (data.getIntExtra("location_type", SELECTED_LOCATION) == SELECTED_LOCATION) {
				toLat = data.getDoubleExtra("lat", 0);
				toLng = data.getDoubleExtra("lng", 0);
			}

			// Asks for a driving route that avoids tolls, from the current pickup to the
			// destination.
			String url = Constants.googleDirectionApiUrl + "json?mode=driving&avoid=tolls&key=" + getString(R.string.browser_key)    +
					"&origin=" + fromLat + "," + fromLng + "&destination=" + toLat + "," + toLng;
			Util.logd("url: " + url);

			measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Util.logd("json: " + response.toString());

							try {
								// Reset so that a second response does not add to the previous
								// total.
								distance = 0;

								JSONArray routes = response.getJSONArray("routes");
								// An empty "routes" array throws JSONException here. It is caught
								// below, nothing is shown, and price stays "0".
								JSONObject route = routes.getJSONObject(0);
								JSONArray legs = route.getJSONArray("legs");

								// sum the distance of all legs of the first route
								for (int i = 0; i < legs.length(); i++) {
									distance += legs.getJSONObject(i).getJSONObject("distance").getLong("value");

									// duration ends up holding the time "text" of the last leg.
									duration = legs.getJSONObject(i).getJSONObject("duration").getString("text");

								}

								Util.logd(""+distance);
								// Meters shown as kilometers; for example 3800 shows as "ESTIMASI:
								// 3.8KM".
								distanceTextView.setText("ESTIMASI: " + (distance)/1000.0 + "KM");

								priceTextView.setText("TARIF: Rp 0,-");
								resultLayout.setVisibility(View.VISIBLE);


								// Sent only after the directions response, because its getParams
								// reads distance when the request is sent.
								StringRequest postPriceRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-getprice4", new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										String messages = "";
										String decryptedString = Util.decrypt(response);
										Util.logd("decoded response : " + decryptedString);
										try {
											JSONObject job = new JSONObject(decryptedString);

											if (!job.isNull("message")) {
												job = job.getJSONObject("message");
												// All fare values are read as strings; a missing key
												// throws JSONException, which is caught below and
												// leaves the displayed fare at zero.
												price = job.getString("price");
												priceFirst = job.getString("price_first");
												priceNext = job.getString("price_next");

												distanceFirst = job.getString("distance_first");
												distanceNext = job.getString("distance_next");



												// The French locale groups thousands with a
												// space-like separator, so a price of 15000 shows as
												// "15 000".
												DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.FRANCE);
												decimalFormat.setDecimalFormatSymbols(decimalFormat.getDecimalFormatSymbols());

												String resultPrice = decimalFormat.format(Long.parseLong(price));

												priceTextView.setText("TARIF: Rp " + resultPrice + ",-");


												// The driver count sets isValid last: with drivers
												// present it is true whatever the token check found,
												// and with none the toast reports no drivers.
												if (UserPreferences.getPostCredentials(TaxiActivity.this).get("token").toString().length() > 10) {
													isValid = true;
												} else {
													messages = "Sesi kosong. Silakan login";
												}

												if (drivers.size() <= 0) {
													messages = "Tidak ada driver di sekitar Anda";
													isValid = false;
												} else {
													isValid = true;
												}


												if (isValid) {
													// Enables the button; the click handler still
													// repeats all of the form and price checks.
													orderButton.setEnabled(true);
												} else {
													Toast.makeText(TaxiActivity.this, messages, Toast.LENGTH_SHORT).show();
												}
											}
										} catch (JSONException e1) {
											e1.printStackTrace();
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
										Map<String, String> params = new HashMap<>();

										// For example 3800 meters is sent as "3.8", and the user's
										// credentials are merged into the same parameters.
										String distanceKm = "" + distance / 1000.0;
										params.put("distance", distanceKm);
										params.putAll(UserPreferences.getPostCredentials(TaxiActivity.this));

										Util.logd("distance: " + distanceKm + ", " + UserPreferences.getPostCredentials(TaxiActivity.this).get("userid"));

										return params;
									}
								};
								// Allows 30 seconds per attempt, with Volley's default retry count
								// and backoff.
								postPriceRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

								Volley.newRequestQueue(TaxiActivity.this).add(postPriceRequest);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
				}
			});

			Volley.newRequestQueue(this).add(measureDistanceRequest);

		}
		else if (  requestCode == 9 ||   requestCode == 10) {
			Util.logd("request signup or signin");
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			Uri contactData = data.getData();

			try {
				// Reads the first row of the picked contact into the phone field; any exception,
				// such as an empty cursor or missing data, is printed and the field is left as it
				// was.
				Cursor contactCursor = getContentResolver().query(contactData, null, null, null, null);
				contactCursor.moveToFirst();
				int phoneColumn = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int nameColumn = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				String number = contactCursor.getString(phoneColumn);

				String displayName = contactCursor.getString(nameColumn);

				toPhoneEditText.setText(number);
				contactCursor.close();

			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		setUpMap();
	}

	@Override
	public void onLocationChanged(Double lat, Double lng) {
		Util.logd("onLocationChanged");
		if (locationMode == CURRENT_LOCATION) {
			Util.logd("change to current location");
			fromLat = lat;
			fromLng =lng;
		} else {
			Util.logd("keep selected location");
		}
	}

	/**
	 * With the map ready, it moves the pickup and the camera to the device location at zoom 14 (or
	 * to the default in current-location mode) and turns on the map controls. With no map yet, it
	 * asks the fragment again, and onMapReady calls back here.
	 */
	public void setUpMap() {
		Util.logd("map NOT null");
		if (map != null) {
			double lat = GetJekApplication.currentLat;
			double lng = GetJekApplication.currentLng;
			Util.logd("setupMap... Lat: " + lat);
			Util.logd("setupMap... Lng: " + lng);

			if (locationMode == CURRENT_LOCATION) {
				// A zero in either coordinate means no device location is known yet.
				if ( lat != 0 && lng != 0) {
				fromLat = GetJekApplication.currentLat;
				fromLng = GetJekApplication.currentLng;
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14);
						map.moveCamera(cameraUpdate);
				} else {
				// fall back to the default position when no location is known yet
				fromLat = -3.298231;
				fromLng = 114.586907;
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(fromLat, fromLng), 14);
				map.moveCamera(cameraUpdate);
				}
			}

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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.global_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();



		switch (id) {
			case R.id.action_credit:
				// Any non-empty token opens the credit screen and closes this one, a looser check
				// than the longer-than-10 rule used for ordering; otherwise the sign-up screen
				// opens under 9.
				if (UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
					Intent creditIntent = new Intent(this, CreditActivity.class);
					creditIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(creditIntent);
					finish();
				} else {
					startActivityForResult(new Intent(TaxiActivity.this, SignUpActivity.class), 9);
				}
				return true;

		}

		return false;
	}

	@Override
	public void onMyLocationChange(Location location) {
		LatLng newlatlng = new LatLng(location.getLatitude(), location.getLongitude());

		GetJekApplication.currentLng = newlatlng.longitude;
		GetJekApplication.currentLat = newlatlng.latitude;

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

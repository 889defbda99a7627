/*
 * Shows the driver of the active order on a map, with buttons that recenter on the pickup point or
 * on the driver. onCreate loads the pickup coordinates from the order's preferences and the last
 * known driver position from "driver_info", then requests the map; onMapReady configures it and
 * setUpMap places the camera and a driver marker. While the activity is started, a local broadcast
 * receiver takes tracking results, stores the new driver position and moves the marker and the
 * camera. Driver coordinates are kept as strings and parsed each time they are used, and the zoom
 * field follows the user's camera changes.
 */
package com.quameto.forcustomers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback{

	private GoogleMap mMap;
	private Toolbar toolbar;
	private CharSequence mTitle;

	private SupportMapFragment mapFragment;

	private double myLat;
	private double myLng;

	private String orderId;
	private Button myPositionButton;
	private Button driverPositionButton;
	private LocationManager mLocationManager;
	private String driverId;
	private String driverLat;
	private String driverLng;
	private BroadcastReceiver driverLocationGcmReceiver;
	private Marker driverMarker;
	/**
	 * Starting zoom; the camera listener keeps it current so tracking updates reuse the user's
	 * zoom.
	 */
	private float zoom = 14F;
	private String token;
	private PendingIntent mLocationListeners;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle("");
		TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
		toolbarTitle.setText("POSISI DRIVER");
		setSupportActionBar(toolbar);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		SharedPreferences getjekPrefs = getSharedPreferences("user_info", MODE_PRIVATE);
		String email = getjekPrefs.getString("email","");
		String phone = getjekPrefs.getString("phone","");

		// A currentLat of exactly 0 is taken as no known position, and fixed fallback coordinates
		// are used.
		if (GetJekApplication.currentLat != 0) {
			myLat = GetJekApplication.currentLat;
			myLng = GetJekApplication.currentLng;
		}else{
			myLat =  -3.298231;
			myLng =  114.586907;
		}


		Util.logd("email: "+email+", phone: "+phone+", lat: "+myLat+", lng: "+myLng);

		SharedPreferences orders = getSharedPreferences("order_info", MODE_PRIVATE);
		orderId = orders.getString("active_orderId", "");
		SharedPreferences orderInfos = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
		driverId = orderInfos.getString("driver","");
		// These replace the values set above: the order's stored pickup point wins, and the same
		// fallback numbers apply when the order has none. A stored value that is not numeric makes
		// parseDouble throw.
		myLat = Double.parseDouble(orderInfos.getString("fromLat", "-3.298231"));
		myLng = Double.parseDouble(orderInfos.getString("fromLng","114.586907"));

		SharedPreferences driverInfos = getSharedPreferences("driver_info", MODE_PRIVATE);
		// The driver id read from the order is replaced by the one in "driver_info"; the position
		// defaults to "0.0", so with nothing stored the marker starts at latitude 0, longitude 0.
		driverId = driverInfos.getString("driverId","");
		driverLat = driverInfos.getString("com.getjek.customer.service.DRIVER_LAT", "0.0");
		driverLng = driverInfos.getString("com.getjek.customer.service.DRIVER_LNG", "0.0");

		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle("");
		// The toolbar is looked up and installed again, with its menu cleared first.
		toolbar.getMenu().clear();
		setSupportActionBar(toolbar);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady; until then mMap stays null and the receiver and
		// both buttons return early.
		mapFragment.getMapAsync(this);
		mTitle = getTitle();

		// Both extras must be present and numeric, or parseDouble throws. This moves the marker and
		// the camera, keeping the user's current zoom; before the map is ready only the position is
		// kept, and setUpMap places the marker there.
		driverLocationGcmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				driverId = intent.getStringExtra("com.getjek.customer.service.DRIVER_ID");
				driverLat = intent.getStringExtra("com.getjek.customer.service.DRIVER_LAT");
				driverLng = intent.getStringExtra("com.getjek.customer.service.DRIVER_LNG");
				Util.logd("onReceive di mapsactivity " + driverLat + ", " + driverLng);
				if (mMap == null)
					return;
				LatLng latLng = new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng));
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
				// driverMarker exists once mMap is set, because onMapReady calls setUpMap right
				// after assigning mMap, on the main thread.
				driverMarker.setPosition(latLng);
			}
		};

		myPositionButton = findViewById(R.id.maps_my_position_button);
		driverPositionButton = findViewById(R.id.maps_driver_position_button);

		myPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				if (mMap == null)
					return;
				LatLng latLng = new LatLng(myLat, myLng);
				// Unlike tracking updates, both buttons animate to a fixed zoom of 14, ignoring
				// the user's zoom.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			}
		});

		driverPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMap == null)
					return;
				LatLng latLng = new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng));
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
				// The marker is also moved to the stored position, matching the camera target.
				driverMarker.setPosition(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng)));
			}
		});
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Registered here and removed in onStop, so tracking results are handled only while the
		// activity is visible; LocalBroadcastManager delivers only broadcasts sent within this
		// app.
		LocalBroadcastManager.getInstance(this).registerReceiver(driverLocationGcmReceiver, new IntentFilter("com.getjek.customer.service.TRACKING_RESULT"));
	}

	@Override
	protected void onStop(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(driverLocationGcmReceiver);
		super.onStop();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Asks again only while the map has not come yet, so a later resume keeps the camera and
		// marker where they are; at start, both this call and onCreate's may call back.
		if(mapFragment != null && mMap == null)
			mapFragment.getMapAsync(this);
	}

	/**
	 * Moves the camera to the pickup position and adds the driver marker.
	 * <p/>
	 * This should only be called when we are sure that {@link #mMap} is not null.
	 */
    private void setUpMap(){
		// Clearing first removes a marker from an earlier call, since onMapReady may run more than
		// once at start.
		mMap.clear();
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat, myLng), 14));
		// The marker starts at the last stored driver position, not at the pickup point the camera
		// shows, and its info window opens at once.
		driverMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng))).title("Posisi Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.getjekmarker)));
		driverMarker.showInfoWindow();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflates global_menu, which differs from the menu used on the order list screen.
		getMenuInflater().inflate(R.menu.global_menu, menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		switch (item.getItemId()){
			case R.id.action_credit:
				// A non-empty stored token opens the credit screen and finishes this one;
				// otherwise sign-up starts for a result with request code 9.
				if(UserPreferences.getPostCredentials(this).get("token").toString().length()>0){
					Intent intent = new Intent(this, CreditActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(this, SignUpActivity.class);
					startActivityForResult(intent, 9);
				}
				return true;
		}
		return false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap){
		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		// The location layer needs location permission to have been granted; without it this call
		// throws a SecurityException, so it is turned on only with the permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			mMap.setMyLocationEnabled(true);
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
			@Override
			public void onCameraChange(CameraPosition cameraPosition){
				// Each camera change stores the zoom, which the tracking receiver reuses on its
				// next move.
				zoom = cameraPosition.zoom;
			}
		});

		if(mMap != null)
			setUpMap();
	}
}

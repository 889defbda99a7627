/*
 * Builds the home screen: onCreate fetches a news list from the server, runs it through
 * Util.decrypt, and shows the pictures in an image slider, falling back to one bundled image if
 * the request fails. Six option tiles open the ordering screens; two of them first write a
 * service_id into the value_apps preferences and then open the same CategoryActivity. Between
 * onStart and onStop a local broadcast receiver takes order-status updates, records the active
 * order in preferences and, on status "3", asks for a driver rating. The rating is sent by the
 * rateRequest field, which reads the rating and driver id only when Volley builds its body.
 */
package com.quameto.forcustomers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    /**
     * Request code handled in onActivityResult, where a result dismisses gpsDialog if one has been
     * created.
     */
    static final int GPS_TURN_ON = 3;
    private static final int LOCATION_SETTING = 4;
    private long distance;

    /**
     * A result for either sign-in or sign-up calls invalidateOptionsMenu, so the menu is rebuilt
     * after the user may have logged in.
     */
    private static final int REQUEST_SIGNIN = 10;
    private static final int REQUEST_SIGNUP = 9;
    
    private CharSequence[] titles = {"Get Ride", "Get Food"};
    private double lat, lng;
    private String address = " ";
    private Menu menu;

    private String orderId;
    private String status;

    private Toolbar toolbar;

    private BroadcastReceiver orderStatusUpdateGcmReceiver;

    private AlertDialog gpsDialog;

    private ProgressDialog progressDialog;
    private AlertDialog dialog;

    private JsonObjectRequest measureDistanceRequest;
    
    public AppLocationListener listener;

    /**
     * Holds the most recently created instance, set in onCreate; getInstance returns null until
     * some instance has run onCreate.
     */
    private static HomeActivity singleton;
    
    /**
     * True from onCreate or onStart until onStop.
     */
    private boolean isActivityRunning;
    private boolean isTimerRun;
    private RatingBar ratingBar;
    private SliderLayout mDemoSlider;
	
	private LinearLayout option1Layout, option2Layout, option3Layout, option4Layout, option5Layout, option6Layout;

    public HomeActivity() {
    }

    public static HomeActivity getInstance(){
        return singleton;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        singleton = this;

        isActivityRunning = true;
        
        // GET to base2Url + "c-news"; the body is passed through Util.decrypt before it is parsed
        // as JSON.
        StringRequest getNewsRequest  = new StringRequest(Request.Method.GET, Constants.base2Url+"c-news",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String news = Util.decrypt(response);
                        Util.logd("c-news : "+news);

                        JSONObject responseJson = null;
                        try {
                            responseJson = new JSONObject(news);
                        // Slides are built only when "response" is "success" and "message" is not
                        // null; any other reply leaves the slider without slides.
                        if(responseJson.getString("response").equals("success")){
                        
                        	if(!responseJson.isNull("message")){
                                
                                JSONArray newsJson = responseJson.getJSONArray("message");
                                

                        		 mDemoSlider = (SliderLayout) findViewById(R.id.slider);
                                // Keyed by news name, so two items with the same name keep only
                                // the later picture, and HashMap iteration means slide order need
                                // not follow the server's order.
                                HashMap<String,String> url_maps = new HashMap<String, String>();

                                for(int i = 0; i < newsJson.length(); i++){
                                    JSONObject news_content = newsJson.getJSONObject(i);
                                    String nama_news = news_content.getString("name");
                                    String gambar_news = news_content.getString("picture");
                                    Util.logd("c-news isi : " + nama_news + " dan "+ Constants.rootUrl+gambar_news);

                                    // Picture paths are relative: a picture of "img/a.jpg" becomes
                                    // rootUrl + "img/a.jpg".
                                    url_maps.put(nama_news, Constants.rootUrl+gambar_news);
                                }

                                for(String name : url_maps.keySet()){
                                    TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                                    textSliderView
                                            .image(url_maps.get(name));
                                    mDemoSlider.addSlider(textSliderView);
                                }
                                 // Each slide stays 4000 ms before the accordion transition to the
                                 // next.
                                 mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                                 mDemoSlider.setDuration(4000);

			                }
                        
                        }
                        
                        
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            
            Util.logd("c-news : gagal");
            
            // fall back to the bundled default news image
            mDemoSlider = (SliderLayout) findViewById(R.id.slider);
                                // Holds a drawable resource id instead of a URL, so the fallback
                                // slide needs no network.
                                HashMap<String,Integer> url_maps = new HashMap<String, Integer>();

                                url_maps.put("News Defaut",R.drawable.newsdefault);
                               

                                for(String name : url_maps.keySet()){
                                    TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                                    textSliderView
                                            .image(url_maps.get(name));
                                    mDemoSlider.addSlider(textSliderView);
                                }
                                 mDemoSlider.setDuration(4000);
            
            volleyError.printStackTrace();

        }
        });

        // A new queue is created for this request instead of the shared GetJekApplication queue
        // used for rating.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(getNewsRequest);

        // Timeout of 30000 ms with one retry; the multiplier of 1.0 adds the current timeout
        // again, so the retry waits up to 60000 ms.
        getNewsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
        1.0f));
        		

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Clears the default title before the toolbar becomes the action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        
        // Registered in onStart and unregistered in onStop, so status updates arriving while the
        // activity is stopped never reach it.
        orderStatusUpdateGcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status = intent.getStringExtra("com.getjek.customer.service.status");
                orderId = intent.getStringExtra("com.getjek.customer.service.ORDER_ID");

                // Status "3" opens the rating dialog only while GetJekApplication.isRatingSent is
                // false; rateRequest sets that flag when its reply arrives.
                if(status.equals("3") && !GetJekApplication.isRatingSent) {


                    AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    ratingDialogBuilder.setTitle("Feedback");
                    View view = getLayoutInflater().inflate(R.layout.dialog_rating, null);
                    ratingBar = (RatingBar) view.findViewById(R.id.dialog_ratingBar);
                    ratingDialogBuilder.setView(view);
                    // The positive button stores the bar's value in the rating field before
                    // queueing rateRequest, because getParams reads that field only when the
                    // request is sent.
                    ratingDialogBuilder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            rating = ratingBar.getRating();
                            dialogInterface.dismiss();
                            // rateRequest's listeners dismiss this dialog, so it has to exist
                            // before the request is queued.
                            progressDialog = new ProgressDialog(HomeActivity.this);
                            progressDialog.setMessage("Mengirim rating...");
                            progressDialog.show();
                            RequestQueue requestQueue = GetJekApplication.getRequestQueue(HomeActivity.this);
                            requestQueue.add(rateRequest);
                        }
                    });
                    ratingDialogBuilder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    ratingDialogBuilder.show();
                }
                // Any status other than "4" marks this order as active: for order "57" with status
                // "2", order_info gets active_orderId=57 and order_info_57 gets orderid=57 and
                // status=2. Status "4" blanks active_orderId and empties order_info_57.
                if (!status.equals("4")) {
                    // commit writes synchronously, so the values are on disk before onReceive
                    // returns.
                    getSharedPreferences("order_info", MODE_PRIVATE)
                            .edit()
                            .putString("active_orderId", orderId)
                            .commit();

                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE)
                            .edit()
                            .putString("orderid", orderId)
                            .commit();

                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE)
                            .edit()
                            .putString("status", status)
                            .commit();
                } else {
                    getSharedPreferences("order_info", MODE_PRIVATE)
                            .edit()
                            .putString("active_orderId", "")
                            .commit();

                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE)
                            .edit()
                            .clear()
                            .commit();
                }
            }
        };

        // Logs the stored push id, or an empty string if none is stored.
        Util.logd("gcmid: " + getSharedPreferences("user_info", MODE_PRIVATE).getString("gcm_id", ""));
        
			option1Layout = (LinearLayout) findViewById(R.id.home_option1_layout);
			option2Layout = (LinearLayout) findViewById(R.id.home_option2_layout);
			option3Layout = (LinearLayout) findViewById(R.id.home_option3_layout);
			option4Layout = (LinearLayout) findViewById(R.id.home_option4_layout);
            option5Layout = (LinearLayout) findViewById(R.id.home_option5_layout);
            option6Layout = (LinearLayout) findViewById(R.id.home_option6_layout);


				//order ride
            option1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(HomeActivity.this, RideActivity.class);
                    startActivity(i);
                }
            });

			//order delivery
			option2Layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    Intent i = new Intent(HomeActivity.this, CategoryActivity.class);

                    // The delivery and food tiles differ only in the service_id written here, 0
                    // for this one and 1 for option5, before opening the same CategoryActivity;
                    // commit finishes before startActivity.
                    SharedPreferences valueApps = getSharedPreferences("value_apps",MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = valueApps.edit();
                    prefEditor.putInt("service_id", 0);
                    prefEditor.commit();
                    
                    startActivity(i);
				}
			});


			//order module
			option3Layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					// Send tile, opening SendActivity.
					Intent i = new Intent(HomeActivity.this, SendActivity.class);
					startActivity(i);
				}
			});


			//order taxi jek
			option4Layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Taxi tile, opening TaxiActivity.
					Intent i = new Intent(HomeActivity.this, TaxiActivity.class);
					startActivity(i);
				}
			});

            //order food
            option5Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(HomeActivity.this, CategoryActivity.class);

                    SharedPreferences valueApps = getSharedPreferences("value_apps",MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = valueApps.edit();
                    // Food tile sets service_id 1.
                    prefEditor.putInt("service_id", 1);
                    prefEditor.commit();

                    startActivity(i);
                }
            });

            //order pharmacy
            option6Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pharmacy tile, opening ApotikActivity.
                    Intent i = new Intent(HomeActivity.this, ApotikActivity.class);
                    startActivity(i);
                }
            });
				
    }

    /**
     * Returns the lat field boxed as a Double.
     */
    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        isActivityRunning = true;
        // Listens only for the order-status action; onStop removes the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusUpdateGcmReceiver,
                new IntentFilter("com.getjek.customer.service.ORDER_STATUS_UPDATE"));
    }
    
    
    @Override
    protected void onStop() {
        // Unregisters before super.onStop, mirroring the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusUpdateGcmReceiver);
        isActivityRunning = false;
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the latest menu instance so it can be reached outside the menu callbacks.
        this.menu = menu;
        Util.logd("ini...");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both branches inflate menu_home, so the menu does not depend on whether a token is
        // stored.
        if (UserPreferences.getPostCredentials(HomeActivity.this).get("token").toString().length() > 0) {
            getMenuInflater().inflate(R.menu.menu_home, menu);
            return true;
        } else {
            getMenuInflater().inflate(R.menu.menu_home, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent menuIntent;

        // Settings opens MenuActivity. Credit and log open their screens only when the stored
        // token is non-empty; otherwise they start sign-up for REQUEST_SIGNUP, whose result
        // refreshes the menu. Any other item returns false so default handling continues.
        switch(id) {
            case R.id.action_settings:
                menuIntent = new Intent(HomeActivity.this, MenuActivity.class);
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(menuIntent);
                return true;
            case R.id.action_credit:
                if (UserPreferences.getPostCredentials(HomeActivity.this).get("token").toString().length() > 0) {
                    Intent i = new Intent(HomeActivity.this, CreditActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                } else {
                    Intent signUpIntent = new Intent(HomeActivity.this, SignUpActivity.class);
                    startActivityForResult(signUpIntent, REQUEST_SIGNUP);
                }
                return true;

            case R.id.action_log:
                if (UserPreferences.getPostCredentials(HomeActivity.this).get("token").toString().length() > 0) {
                    Intent i = new Intent(HomeActivity.this, LogsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                } else {
                    Intent signUpIntent = new Intent(HomeActivity.this, SignUpActivity.class);
                    startActivityForResult(signUpIntent, REQUEST_SIGNUP);
                }
                return true;

        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Util.logd("Activity onActivityResult");

        // Request codes not listed here fall through with no action beyond the log line.
        switch (requestCode) {
            case GPS_TURN_ON:
                if (gpsDialog != null) {
                    gpsDialog.dismiss();
                }
                break;
            case REQUEST_SIGNIN:
            case REQUEST_SIGNUP:
                invalidateOptionsMenu();
                break;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the dialog only if it is both created and showing, so a pause does not leave it
        // attached.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    /**
     * Callback for receiving a latitude and longitude pair.
     */
    public interface AppLocationListener {
        public void onLocationChanged(Double lat, Double lng);
    }

    /**
     * Built when the activity object is constructed, so the same request object is queued each
     * time the rating button is pressed. It posts to baseUrl + "c-ratedriver".
     */
    StringRequest rateRequest  = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-ratedriver",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    String serviceResponse = Util.decrypt(response);
                    Util.logd("c-ratedriver decoded response : "+serviceResponse);

                    // Set before parsing, so any reply, even one that is not valid JSON, counts as
                    // a sent rating and stops further rating dialogs.
                    GetJekApplication.isRatingSent = true;

                    try {
                        JSONObject responseJson = new JSONObject(serviceResponse);
                        JSONObject messageJson = responseJson.getJSONObject("message");

                        SharedPreferences.Editor editor = getSharedPreferences("user_info", 0).edit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            progressDialog.dismiss();
            Toast.makeText(HomeActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            volleyError.printStackTrace();
        }
    }) {

        // Runs when Volley builds the body, so it reads the driver id saved in driver_info and the
        // rating chosen in the dialog at that moment; for example, a rating of 4 is sent as "4.0".
        // Credentials are added last and replace any entry with the same key.
        @Override
        protected Map<String, String> getParams() {
            String driverId = getSharedPreferences("driver_info", MODE_PRIVATE).getString("driverId", "");
            Map<String, String> params = new HashMap<>();
            params.put("driver", driverId);
            params.put("star", rating+"");

            params.putAll(UserPreferences.getPostCredentials(HomeActivity.this));
            Util.logd("c-ratedriver params: " + driverId + ", " + rating);
            return params;
        }
    };

    /**
     * Written by the rating dialog's positive button; it is 0.0 until then.
     */
    private float rating;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set closes the screen through the default back
        // handling.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Klik BACK dua kali untuk exit", Toast.LENGTH_SHORT).show();

        // Without a second press within 2000 ms the flag is reset and Home stays open.
        new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
			    doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

}

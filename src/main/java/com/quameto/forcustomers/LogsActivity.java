/*
 * Shows the customer's order list as two swipeable tabs, built from a ViewPagerAdapter linked to a
 * SlidingTabLayout. On each resume it reads the active order id from the "order_info" preferences,
 * then that order's own preferences file. When the stored status is "3" it opens a feedback dialog
 * with a rating bar and a comment field. Sending copies the rating and comment into fields, queues
 * the rateRequest field, whose getParams reads those fields when the request is sent, and clears
 * the active order id so the dialog does not return. The options menu and the back key move to
 * other screens and finish this one.
 */
package com.quameto.forcustomers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.quameto.forcustomers.adapter.ViewPagerAdapter;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogsActivity extends AppCompatActivity{

	Toolbar toolbar;

	ViewPager pager;
	
	ViewPagerAdapter adapter;
	
	SlidingTabLayout tabs;
	
	/**
	 * Passed to the adapter together with Numboftabs; the array holds two titles to match the
	 * count of 2, in page order.
	 */
	CharSequence Titles[]={"Diproses","Selesai"};
	
	int Numboftabs =2;

	public static final int MODE_COMPLETED_ORDERS =5;

	private RatingBar ratingBar;
	private EditText commentEditText;

	private ProgressDialog progressDialog;

	/**
	 * Set from the dialog just before rateRequest is queued and read back in its getParams;
	 * comment starts empty rather than null.
	 */
	private float rating;

	private String comment ="";
	private String orderId;
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);

		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle("");
		TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
		toolbarTitle.setText("DAFTAR ORDER");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
        adapter =  new ViewPagerAdapter(getSupportFragmentManager(),Titles,Numboftabs);
 
        // Assigning ViewPager View and setting the adapter
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
 
        // Assiging the Sliding Tab Layout View
        tabs = findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
 
        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same indicator color is returned for every tab position.
                return getResources().getColor(R.color.tabsScrollColor);
            }        
        });
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu){
		Util.logd("ini...");
		return true;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_home, menu);

		// The first menu item is disabled and given the inactive icon, so it shows on this screen
		// but cannot be tapped.
		menu.getItem(0).setEnabled(false);

		// The getDrawable overload that takes a theme exists from API 21; older versions use the
		// one-argument form.
		if(Build.VERSION.SDK_INT >= 21)
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.list_dots_inactive, getTheme()));
		else
			menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.list_dots_inactive));

		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		switch (item.getItemId()){
			case R.id.action_credit:
				// A non-empty stored token counts as signed in and opens the credit screen,
				// finishing this one; otherwise the sign-up screen is started for a result with
				// request code 9 and this activity stays open.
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
			case R.id.action_log:
				// Starts a new instance of this same screen and finishes the current one, which
				// rebuilds the tabs.
				Intent intent = new Intent(this, LogsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
				finish();
				return true;
			case R.id.action_settings:
				intent = new Intent(this, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
				finish();
				return true;
		}
		// Returning false leaves any item not matched here to other handlers.
		return false;
	}

    @Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences orderPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
		// With no active order the id is empty and the lookup below reads the file "order_info_";
		// if it holds no status, the default "" skips the dialog.
		orderId = orderPreferences.getString("active_orderId","");
		SharedPreferences orderInfos = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
		status = orderInfos.getString("status","");
		// Status "3" is the only value that opens the dialog. The negative button leaves the
		// active id in place, so the dialog comes back on every later resume until a rating is
		// sent.
		if(status.equals("3")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LogsActivity.this);
			builder.setTitle("Feedback");
			View v = getLayoutInflater().inflate(R.layout.dialog_rating, null);
			ratingBar = v.findViewById(R.id.dialog_ratingBar);
			commentEditText = v.findViewById(R.id.comment_editText);
			builder.setView(v);
			builder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Values are copied into fields before dismissing, because the request object
					// reads rating and comment only when Volley calls getParams.
					rating = ratingBar.getRating();
					comment = commentEditText.getText().toString();
					dialogInterface.dismiss();
					// kirim ke server
					progressDialog = new ProgressDialog(LogsActivity.this);
					progressDialog.setMessage("Mengirim rating...");
					progressDialog.show();
					RequestQueue rq = GetJekApplication.getRequestQueue(LogsActivity.this);
					rq.add(rateRequest);
					// hapus order id, agar dia tidak lagi menampilkan diaog ini
					SharedPreferences.Editor editor = orderPreferences.edit();
					// The id is cleared right after queuing, without waiting for the reply, so the
					// next resume finds no order whether or not the send succeeds.
					editor.putString("active_orderId", "");
					editor.commit();
				}
			});
			builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Passing 0 for both animations removes the transition when leaving this screen.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed(){
		// Back always goes to HomeActivity; CLEAR_TOP removes any activities above an existing
		// HomeActivity instance, and this one is finished.
		Intent returnIntent = new Intent(this, HomeActivity.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(returnIntent);
		finish();
	}

    /**
     * Built when the activity is constructed, so the URL is fixed then, while the body parameters
     * are computed later in getParams.
     */
    StringRequest rateRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+ "c-ratedriver", new Response.Listener<String>() {
		@Override
		public void onResponse(String s) {
			// The body is passed through Util.decrypt before JSON parsing. The flag in
			// GetJekApplication is set as soon as a reply arrives, before parsing, so it is true
			// even when the JSON fails to parse.
			progressDialog.dismiss();
			String decodedResponse = Util.decrypt(s);
			Util.logd("c-ratedriver decoded response : " + decodedResponse);
			GetJekApplication.isRatingSent = true;
			try{
				JSONObject resultObject = new JSONObject(decodedResponse);
				JSONObject message = resultObject.getJSONObject("message");
				getSharedPreferences("user_info", MODE_PRIVATE).edit();
			}catch(JSONException je){
				je.printStackTrace();
			}
		}
	}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// On a network or server error the progress dialog closes and the error message shows
			// in a short toast; the active order id has already been cleared.
			progressDialog.dismiss();
			Toast.makeText(LogsActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
			volleyError.printStackTrace();
		}
	}){
		@Override
		protected Map<String, String> getParams(){
			// The driver id comes from the "driver_info" preferences and is "" when none is
			// stored.
			SharedPreferences driverInfos = getSharedPreferences("driver_info", MODE_PRIVATE);
			String driverId = driverInfos.getString("driverId", "");

			Map<String, String> params = new HashMap<>();
			params.put("driver", driverId);
			params.put("star", rating + "");
			params.put("comment", comment + "");

			// Credentials are merged last, so any credential key named driver, star or comment
			// would replace that value.
			params.putAll(UserPreferences.getPostCredentials(LogsActivity.this));

			Util.logd("c-ratedriver params: "+driverId+", "+rating);
			return params;
		}
	};
}

/*
 * Keeps the customer on a waiting screen after an order is placed, until a driver accepts, the
 * wait times out or the customer cancels. The active order id is read from the "order_info"
 * preferences; per-order data lives in preferences named "order_info_" plus that id, and the
 * reorder and cancel responses write to them. waitTask runs sixty seconds after creation, and
 * again sixty seconds after a successful reorder. It shows a no-answer state that offers a
 * reorder, and it stops CountDownService. A driver-approval local broadcast, or a stored status
 * other than "" or "0" found in onResume, shows the accepted state and leaves the screen one
 * second later. Receivers exist only between onStart and onStop, so broadcasts sent while the
 * screen is stopped are missed.
 */
package com.quameto.forcustomers;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.service.CountDownService;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private ProgressWheel progressWheel;
	private TextView statusTextView, bookingTimeTextView;
	private Button reorderButton, cancelButton;
	private BroadcastReceiver driverApprovalGcmReceiver, countingReceiver;
	
	/**
	 * orderId is set from broadcast or intent extras, then replaced in onResume by the stored
	 * active id.
	 */
	private String driverId,orderId,driverLat,driverLng;
	/**
	 * sPref is the "order_info" file. sharedPreferences holds whichever file a request callback or
	 * getParams opened last.
	 */
	private SharedPreferences sPref, sharedPreferences;
	/**
	 * A main-thread handler that schedules waitTask; a new one is created each time a one-minute
	 * wait starts.
	 */
	private Handler handler;
	private TextView countDownTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting);
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        progressWheel = (ProgressWheel) findViewById(R.id.waiting_progress_wheel);
        statusTextView = (TextView) findViewById(R.id.waiting_status_textView);
        bookingTimeTextView = (TextView) findViewById(R.id.waiting_booking_time_textView);
        
        sPref = getSharedPreferences("order_info", MODE_PRIVATE);
        orderId = sPref.getString("active_orderId", "");
        
        SharedPreferences sharedPreferences = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE);        
        // Shows the stored insertDate after the label; with no stored value, only the label
        // appears.
        bookingTimeTextView.setText("Dibooking pada : " + sharedPreferences.getString("insertDate", ""));
        
        handler = new Handler();
        // Starts the first wait: waitTask runs 60 000 ms, one minute, from now.
        handler.postDelayed(waitTask, 60000);
        
        reorderButton = (Button) findViewById(R.id.waiting_reorder_button);
        cancelButton = (Button) findViewById(R.id.waiting_cancel_button);
        
        countDownTextView = (TextView) findViewById(R.id.countDownTextView);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder();
			}
		});
        
        reorderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the waiting state and restarts the countdown service before the reorder
				// request is sent, so the countdown runs while the request is in flight.
				progressWheel.setVisibility(View.VISIBLE);
		        reorderButton.setVisibility(View.GONE);
		        statusTextView.setText("Menunggu...");
		        
		        Intent timerService = new Intent(WaitingActivity.this, CountDownService.class);
		        startService(timerService);
		        
		        reorder();
			}
		});

		driverApprovalGcmReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The approval broadcast carries the accepted driver and order ids under these
				// extra keys.
				driverId = intent.getStringExtra("com.getjek.customer.service.DRIVER_ID");
		        orderId = intent.getStringExtra("com.getjek.customer.service.ORDER_ID");
		        
		        Util.logd("onReceive " + driverLat + ", " + driverLng);
		        
		        statusTextView.setTextColor(getResources().getColor(R.color.green_medium));
		        statusTextView.setText("Pemesanan diterima");
		        reorderButton.setVisibility(View.GONE);
		        cancelButton.setVisibility(View.GONE);
		        progressWheel.setVisibility(View.GONE);

				// One second after the accepted state appears, HomeActivity starts and this screen
				// finishes.
				Runnable runnable = new Runnable() {
					public void run() {
						WaitingActivity.this.startActivity(new Intent(WaitingActivity.this, HomeActivity.class));
						WaitingActivity.this.finish();
					}				
				};
				
				Handler handler = new Handler();
				handler.postDelayed(runnable, 1000);
			}
		};

        countingReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each countdown broadcast carries its display text under "time"; a broadcast
				// without it leaves the current text.
				String count = intent.getStringExtra("time");
				if(count != null)
					countDownTextView.setText(count);
			}
		};
	}
	
	/**
	 * Resends the active order through c-resentorder. A parsed reply starts a new one-minute wait;
	 * a parse or network failure shows the no-answer state at once through waitTask.
	 */
	private void reorder() {
		StringRequest reorderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-resentorder",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						reorderButton.setVisibility(View.GONE);
						
						String decoded = Util.decrypt(response);
			        	Util.logd("c-resentorder decoded response : " + decoded);
			        	
			            try {
			                JSONObject jsonObject = new JSONObject(decoded);
			                jsonObject = jsonObject.getJSONObject("message");
			                
			                String orderId = jsonObject.getString("orderid");
			                String sent = jsonObject.getString("sent");
			                String updateDate = jsonObject.getString("date_update");
			                
			                // The preferences file is chosen by the order id in the response, not
			                // by the active id that was sent.
			                sharedPreferences = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
			    			
							SharedPreferences.Editor editor = sharedPreferences.edit();
							
							editor.putString("sent", sent);
							editor.putString("updateDate", updateDate);
							editor.putString("orderId", orderId);
							
							editor.commit();
							
							isCanceled = false;
							
							// The progress wheel returns and a fresh one-minute wait begins. The
							// countdown service started by the click keeps running until waitTask
							// stops it.
							progressWheel.setVisibility(View.VISIBLE);
							handler = new Handler();
					        handler.postDelayed(waitTask, 60000);			
					        
			            } catch (JSONException e) {
			                e.printStackTrace();			                
			                // A body that is not the expected JSON ends the wait at once, the same
			                // as a network error.
			                waitTask.run();
			            }
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						volleyError.printStackTrace();
						// No reorder went out: the reorder button comes back for another try.
						waitTask.run();
					}
				}) {
			
			@Override
			protected Map<String, String> getParams() {
				// Read when Volley builds the body, so the id sent is the one stored at that
				// moment.
				sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
		        String activeOrderId = sharedPreferences.getString("active_orderId", "");
		        
		        Map<String, String> params = new HashMap<String, String>();
				params.put("orderid", activeOrderId);
				// An intent carrying any extras sends its "product" extra unchanged; an intent
				// with no extras sends "0".
				if(getIntent().getExtras() != null)
					params.put("product", getIntent().getStringExtra("product"));
				else
					params.put("product", "0");
				params.putAll(UserPreferences.getPostCredentials(WaitingActivity.this));
				
				return params;
			}
			
		};
		
		// Allows 30 000 ms per attempt, with Volley's default retry count and backoff multiplier.
		reorderRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000,
			    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Each reorder creates a new request queue from this activity.
		Volley.newRequestQueue(this).add(reorderRequest);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(driverApprovalGcmReceiver, new IntentFilter("com.getjek.customer.service.DRIVER_APPROVAL"));     
		LocalBroadcastManager.getInstance(this).registerReceiver(countingReceiver, new IntentFilter(CountDownService.COUNTING));  
	}
	
	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(driverApprovalGcmReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(countingReceiver);
		
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		// These extras are read, but orderId is replaced just below by the stored active id.
		driverId = intent.getStringExtra("com.getjek.customer.service.DRIVER_ID");
        orderId = intent.getStringExtra("com.getjek.customer.service.ORDER_ID");
        
        Util.logd("onReceive " + driverLat + ", " + driverLng);
        
        SharedPreferences sPref = getSharedPreferences("order_info", MODE_PRIVATE);
        orderId = sPref.getString("active_orderId", "");
        SharedPreferences sharedPreferences = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
        String status = sharedPreferences.getString("status", "");
        
        // An empty or "0" status keeps the waiting state; any other value, "1" for example, counts
        // as accepted. The cancel handler stores "0" when the server returns "4".
        if(!status.equals("0") && !status.equals("")) {
	        statusTextView.setTextColor(getResources().getColor(R.color.green_medium));
	        statusTextView.setText("Pemesanan diterima");
	        reorderButton.setVisibility(View.GONE);
	        cancelButton.setVisibility(View.GONE);
	        progressWheel.setVisibility(View.GONE);
	        
			Runnable runnable = new Runnable() {
				public void run() {
					// After one second, opens order details with order_status "0" and finishes
					// this screen.
					Intent intent = new Intent(WaitingActivity.this, OrderDetailActivity.class);
	                intent.putExtra("order_status", "0");
	                startActivity(intent);
					WaitingActivity.this.finish();
				}				
			};
			
			Handler handler = new Handler();
			handler.postDelayed(runnable, 1000);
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

        if (id == R.id.action_credit) {
        	// A non-empty stored token opens CreditActivity and finishes this screen; otherwise
        	// sign-up starts with request code 9.
        	if (UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
                Intent creditIntent = new Intent(this, CreditActivity.class);
                creditIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(creditIntent);
                finish();
            } else {
                startActivityForResult(new Intent(this, SignUpActivity.class), 9);
            }
            return true;
        }

        return false;
    }

	@Override
	public void onBackPressed() {
		// Back never leaves directly. It asks for cancellation, and "No" keeps the user here.
		cancelOrder();
	}
	
    private void cancelOrder() {
    	// setCancelable(false) means only the two buttons close the dialog. "Yes" enqueues the
    	// cancel request and moves to HomeActivity at once, without waiting for the reply.
    	new AlertDialog.Builder(this)
        .setMessage("Apa anda ingin membatalkan pesanan?")
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Volley.newRequestQueue(getApplication()).add(changeOrderRequest);

                Intent intent = new Intent(WaitingActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
            }
        })
        .setNegativeButton("No", null)
        .show();
    }
    
    /**
     * Asks the server to set the active order's status to "4". It is built once with the activity
     * and reused by every cancel.
     */
    private StringRequest changeOrderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-chorder",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					progressWheel.setVisibility(View.GONE);
					reorderButton.setVisibility(View.GONE);
					
					String decoded = Util.decrypt(response);
					isCanceled = true;
		        	Util.logd("c-chorder decoded response : " + decoded);
		        	
		            try {
		                JSONObject jsonObject = new JSONObject(decoded);
		                jsonObject = jsonObject.getJSONObject("message");
		                
		                String orderId = jsonObject.getString("orderid");
		                jsonObject.getString("date_update");
		                String status = jsonObject.getString("status");
		                
		                sharedPreferences = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
		    			
						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						// A returned status of "4" is stored as "0", which onResume treats as not
						// accepted. Any other status is stored unchanged.
						editor.putString("status", status.equals("4") ? "0" : status);
						
						editor.commit();
						
						sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
		    			
						SharedPreferences.Editor activeOrderEditor = sharedPreferences.edit();
						
						// Clears the active order id, so later getParams calls read no active
						// order.
						activeOrderEditor.putString("active_orderId", "");
						
						activeOrderEditor.commit();
						
						handler = new Handler();
				        handler.postDelayed(waitTask, 60000);
		            } catch (JSONException e) {
		                e.printStackTrace();			                
		            }
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// Failures are only logged; the stored status and active id stay as they were.
					volleyError.printStackTrace();
				}
			}) {
		
		@Override
		protected Map<String, String> getParams() {
			sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
	        String activeOrderId = sharedPreferences.getString("active_orderId", "");
	        
	        Map<String, String> params = new HashMap<String, String>();
			params.put("orderid", activeOrderId);
			params.put("status", "4");
			params.putAll(UserPreferences.getPostCredentials(WaitingActivity.this));
			
			return params;
		}
	};
    
    /**
     * Shared by the one-minute timers, reorder failures and the cancel response. It hides the
     * progress wheel, clears the countdown text, stops CountDownService and leaves reorder as the
     * user's next step.
     */
    private Runnable waitTask = new Runnable() {
		public void run() {
			progressWheel.setVisibility(View.GONE);
	        reorderButton.setVisibility(View.VISIBLE);
	        countDownTextView.setText("");
	        
	        Intent timerService = new Intent(WaitingActivity.this, CountDownService.class);
	        stopService(timerService);
	        
	        statusTextView.setText("Tidak ada jawaban");
		}
	};
	
	private boolean isCanceled = false;
}

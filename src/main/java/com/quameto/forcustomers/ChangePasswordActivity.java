/*
 * Lets a signed-in customer change the password by posting the old password and the new one typed
 * twice to the server's c-chpass endpoint. onCreate wires the save button only when Google Play
 * services is available. A click reads the three fields, swaps the button for a progress bar,
 * fetches the Firebase instance ID token and then queues the single changePasswordRequest built
 * with the activity. A local broadcast named registrationComplete, received only between onResume
 * and onPause, queues that same request. The response listener decrypts the body, then either
 * stores the new password or shows the server's message.
 */
package com.quameto.forcustomers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

	private EditText oldEditText,new1EditText,new2EditText;
	private Button saveButton;

	private Toolbar toolbar;



	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int REQUEST_SIGNGIN = 2;
	private String token;
	private String gender;

	private ProgressBar passwordProgressBar;
	/**
	 * Copies of the three fields taken at click time. getParams reads them only when Volley sends
	 * the request, so they must be set before the request is queued.
	 */
	private String oldPassword,newPassword1, newPassword2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password);

		oldEditText = (EditText)findViewById(R.id.password_old_editText);
		new1EditText = (EditText)findViewById(R.id.password_new1_editText);
		new2EditText = (EditText)findViewById(R.id.password_new2_editText);
		saveButton = (Button)findViewById(R.id.password_button);
		passwordProgressBar = (ProgressBar)findViewById(R.id.password_progressBar);

		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle("");
		Menu menu = toolbar.getMenu();
		menu.clear();
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);

		// When Play services is unavailable the listener is never attached, so the save button
		// does nothing; checkPlayServices has already shown a dialog or finished the activity.
		if (checkPlayServices()) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					oldPassword = oldEditText.getText().toString();
					newPassword1 = new1EditText.getText().toString();
					newPassword2 = new2EditText.getText().toString();

					// The button is hidden before the asynchronous token lookup, so it cannot be
					// tapped again while a request is pending; each completion path below shows it
					// again.
					passwordProgressBar.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.GONE);
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(@NonNull Task<InstanceIdResult> task) {
									if (!task.isSuccessful()) {
										// A failed token lookup sends nothing; only the button and
										// progress bar are reset.
										Util.logd(task.getException().toString());
										passwordProgressBar.setVisibility(View.GONE);
										saveButton.setVisibility(View.VISIBLE);
										return;
									}
									token = task.getResult().getToken();
									RequestQueue rQueue = Volley.newRequestQueue(ChangePasswordActivity.this);
									rQueue.add(changePasswordRequest);
								}
							});
				}
			});
		}

		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The token comes from the broadcast's token extra. The sentTokenToServer flag
				// only decides whether a log line is written, and the request is queued either
				// way.
				token = intent.getStringExtra("token");
				SharedPreferences sharedPreferences = getSharedPreferences("user_info",MODE_PRIVATE);
				boolean sentTokenToServer = sharedPreferences.getBoolean("sentTokenToServer", false);
				if(sentTokenToServer) {
					Util.logd("gcm registration succeed with token " + token);
				}

				RequestQueue rQueue = Volley.newRequestQueue(ChangePasswordActivity.this);
				rQueue.add(changePasswordRequest);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the receiver reacts only while the activity
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. A user-resolvable problem shows the
	 * library's fix dialog, and any other code logs and finishes the activity; both return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("getjek", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Must stay declared above changePasswordRequest. Instance fields initialise in textual order,
	 * so moving it below would build the request while url is still null.
	 */
	private String url = Constants.baseUrl+"c-chpass";
	/**
	 * Built once per activity instance and added again on each attempt. Its form data is not fixed
	 * here but computed in getParams at send time.
	 */
	StringRequest changePasswordRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			String decodedMessage = Util.decrypt(response);
			try {
				JSONObject jObj = new JSONObject(decodedMessage);
				// Any value other than failed counts as success. In that case message must be an
				// object with a password field, otherwise the JSONException below is caught and
				// only logged.
				if(!jObj.getString("response").equals("failed")) {
					JSONObject profile = jObj.getJSONObject("message");
					SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);

					SharedPreferences.Editor editor = preferences.edit();
					// Keeps both the plain new password from the form and the password returned by
					// the server, under separate keys. commit writes synchronously before the
					// toast appears.
					editor.putString("password", newPassword1);
					editor.putString("encoded_password", profile.getString("password"));
					editor.commit();

					Toast.makeText(ChangePasswordActivity.this, "Password berhasil diubah", Toast.LENGTH_SHORT).show();
				} else {

					String errorMessage = jObj.getString("message");
					Toast.makeText(ChangePasswordActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					// Only the exact message session not found ends the local session; other
					// failure messages are just shown.
					if(errorMessage.equals("session not found")) {
						UserPreferences.endSession(ChangePasswordActivity.this);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after success, failure and JSON errors alike, so the button comes back in every
			// response case.
			passwordProgressBar.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
		}
	},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					saveButton.setVisibility(View.VISIBLE);
					passwordProgressBar.setVisibility(View.GONE);
					error.printStackTrace();
				}
			}) {
		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<String, String>();

			params.put("oldpass", oldPassword);

			params.put("newpass1", newPassword1);

			params.put("newpass2", newPassword2);

			// Added after the three password entries, so a credential key with the same name would
			// replace them.
			params.putAll(UserPreferences.getPostCredentials(ChangePasswordActivity.this));
			return params;
		}
	};
}

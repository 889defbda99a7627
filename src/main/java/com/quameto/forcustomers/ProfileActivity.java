/*
 * Edits the signed-in user's profile and bank account, sending each one as an encoded POST and
 * storing the returned profile fields in the "user_info" preferences. onCreate fills the form from
 * those preferences and at once queues getBankRequest, which fills in the bank fields. The profile
 * and bank buttons first fetch a Firebase instance-id token and then queue profileRequest or
 * bankRequest. Each getParams reads the activity fields that the click handler set just before, so
 * they must be set before queuing. The receiver below, registered only between onResume and
 * onPause, resends the profile when a "registrationComplete" broadcast arrives. Each response
 * listener decrypts the reply and ends the session when told "session not found".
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Request code passed to the Play services error dialog. It identifies that dialog's result
     * when it comes back to the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int REQUEST_SIGNGIN = 2;
    private Button profileButton, bankButton;
    private EditText userIdEditText, phoneEditText, emailEditText, nameEditText, accountNumberEditText, bankNameEditText, accountNameEditText;
    private Spinner bankSpinner, genderSpinner;
    private Toolbar toolbar;
    /**
     * These URLs are built when the activity instance is created. The three requests below capture
     * them in their field initializers, so they must be declared before those requests.
     */
    private String url = Constants.baseUrl + "c-chprofile";
    /**
     * Values copied from the form at click time and read later by the getParams overrides, which
     * run only when Volley sends the request.
     */
    private String phone, email, name, token, gender, bank, accountNumber, accountName;
    private EditText locationEditText;
    private String bankUrl = Constants.baseUrl + "/a-postbank";
    private String getBankUrl = Constants.baseUrl + "/a-getbank";
    private String[] banks;
    /**
     * Holds the bank names in upper case. onCreate replaces this list, and getBankRequest uses it
     * to turn the server's bank name back into a spinner position.
     */
    private List<String> bankArrayList = new ArrayList<>();
    private ProgressBar profileProgressBar, bankProgressBar;

    /**
     * Built once per activity and queued again on each profile save and each registration
     * broadcast. Its params are read at send time, not here.
     */
    StringRequest profileRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Util.logd("c-chprofile encoded response " + response);
                    String decrypt = Util.decrypt(response);
                    Util.logd("c-chprofile decoded response " + decrypt);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(decrypt);
                        // Any value other than exactly "failed" counts as success, and the reply's
                        // "message" must then be an object holding name, phone, email and gender.
                        if (!responseJson.getString("response").equals("failed")) {
                            JSONObject message = responseJson.getJSONObject("message");


                            // The stored fields replace what onCreate showed, so the form shows
                            // the server's copy the next time it opens. commit writes
                            // synchronously before the toast.
                            SharedPreferences userInfo = getSharedPreferences("user_info", 0);
                            SharedPreferences.Editor editor = userInfo.edit();
                            editor.putString("name", message.getString("name"));
                            Util.logd("name: "+message.getString("name"));
                            editor.putString("phone", message.getString("phone"));
                            editor.putString("email", message.getString("email"));
                            editor.putString("gender", message.getString("gender"));
                            editor.commit();
                            Toast.makeText(ProfileActivity.this, "Profile tersimpan", Toast.LENGTH_SHORT).show();

                        } else {
                            String message = responseJson.getString("message");
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            // Only this exact text ends the session. Any other failure message is
                            // just shown as a toast.
                            if(message.equals("session not found")) {
                                UserPreferences.endSession(ProfileActivity.this);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after both the success and the failure branch, and also after a JSON
                    // error, so the button always comes back once a reply arrives.
                    profileProgressBar.setVisibility(View.GONE);
                    profileButton.setVisibility(View.VISIBLE);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    profileButton.setVisibility(View.VISIBLE);
                    profileProgressBar.setVisibility(View.GONE);
                    error.printStackTrace();
                }
            }

    ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            params.put("phone", phone);
            params.put("name", name);
            // Gender comes from preferences, defaulting to "m", and not from the spinner, which
            // onCreate disables.
            params.put("gender", getSharedPreferences("user_info", 0).getString("gender", "m"));
            params.put("gcm_id", token);
            // Credentials are added last, so a key they share with the fields above replaces that
            // field's value.
            params.putAll(UserPreferences.getPostCredentials(ProfileActivity.this));
            Util.logd("c-chlocation gender " + getSharedPreferences("user_info", 0).getString("gender", "m")+", "
                    +UserPreferences.getPostCredentials(ProfileActivity.this).get("userid").toString());
            return params;
        }
    };

    /**
     * Loads the saved bank account for the current user. Only credentials are posted.
     */
    StringRequest getBankRequest = new StringRequest(Request.Method.POST, getBankUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Util.logd("a-getBank encoded response " + response);
                    String decrypt = Util.decrypt(response);
                    Util.logd("a-getBank decoded response " + decrypt);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(decrypt);
                        // Uses contains rather than equals, so any response text that includes
                        // "failed" counts as a failure here.
                        if (!responseJson.getString("response").contains("failed")) {
                            final JSONObject message = responseJson.getJSONObject("message");
                            accountNameEditText.setText(message.getString("name"));
                            // Select the bank once the spinner has its entries
                            bankSpinner.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Util.logd("bankArrayList " + bankArrayList.size());
                                    try {
                                        // indexOf matches the server's bank name exactly against
                                        // the upper-cased names. A name that differs in case or is
                                        // absent gives -1.
                                        bankSpinner.setSelection(bankArrayList.indexOf(message.getString("bank")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 100);
                            accountNumberEditText.setText(message.getString("number"));

                        } else {
                            String message = responseJson.getString("message");
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            if(message.equals("session not found")) {
                                UserPreferences.endSession(ProfileActivity.this);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    profileProgressBar.setVisibility(View.GONE);
                    profileButton.setVisibility(View.VISIBLE);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    profileButton.setVisibility(View.VISIBLE);
                    profileProgressBar.setVisibility(View.GONE);
                    error.printStackTrace();
                }
            }

    ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.putAll(UserPreferences.getPostCredentials(ProfileActivity.this));
            Util.logd("a-getBank gender " + getSharedPreferences("user_info", 0).getString("gender", "m")+", "
                    +UserPreferences.getPostCredentials(ProfileActivity.this).get("userid").toString());
            return params;
        }
    };
    /**
     * Saves the bank, account number and account name that the bank button copied into fields,
     * then shows the server's stored name and number.
     */
    StringRequest bankRequest = new StringRequest(Request.Method.POST, bankUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Util.logd("a-postBank encoded response " + response);
                    String decrypt = Util.decrypt(response);
                    Util.logd("a-postBank decoded response " + decrypt);
                    JSONObject responseJson;
                    try {
                        responseJson = new JSONObject(decrypt);
                        if (!responseJson.getString("response").equals("failed")) {
                            JSONObject message = responseJson.getJSONObject("message");
                            accountNameEditText.setText(message.getString("name"));
                            accountNumberEditText.setText(message.getString("number"));
                            Toast.makeText(ProfileActivity.this, "Bank tersimpan", Toast.LENGTH_SHORT).show();

                        } else {
                            String message = responseJson.getString("message");
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            if(message.equals("session not found")) {
                                UserPreferences.endSession(ProfileActivity.this);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    bankProgressBar.setVisibility(View.GONE);
                    bankButton.setVisibility(View.VISIBLE);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bankButton.setVisibility(View.VISIBLE);
                    bankProgressBar.setVisibility(View.GONE);
                    error.printStackTrace();
                }
            }

    ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            // bank is the spinner's selected text at click time. The item listener also keeps it
            // current between clicks.
            params.put("bank", bank);
            params.put("number", accountNumber);
            params.put("name", accountName);
            params.putAll(UserPreferences.getPostCredentials(ProfileActivity.this));
            Util.logd("a-postBank gender " + getSharedPreferences("user_info", 0).getString("gender", "m")+", "
                    +UserPreferences.getPostCredentials(ProfileActivity.this).get("userid").toString());
            return params;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        userIdEditText = (EditText) findViewById(R.id.profile_userid_editText);
        phoneEditText = (EditText) findViewById(R.id.profile_phone_editText);
        emailEditText = (EditText) findViewById(R.id.profile_email_editText);
        nameEditText = (EditText) findViewById(R.id.profile_name_editText);
        profileButton = (Button) findViewById(R.id.profile_button);
        bankSpinner = (Spinner) findViewById(R.id.profile_bank_spinner);
        accountNumberEditText = (EditText) findViewById(R.id.profile_number_editText);
        accountNameEditText = (EditText) findViewById(R.id.bank_account_editText);
        bankButton = (Button) findViewById(R.id.bank_button);
        genderSpinner = (Spinner) findViewById(R.id.profile_gender_spinner);
        profileProgressBar = (ProgressBar) findViewById(R.id.profile_progressBar);
        bankProgressBar = (ProgressBar) findViewById(R.id.bank_progressBar);


        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps bank in step with the spinner, so the value matches the latest selection
                // even before the bank button is pressed.
                bank = bankSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        banks = getResources().getStringArray(R.array.bank_options);
        // Arrays.asList writes through to the banks array, so the upper-casing below changes both.
        // The list size is fixed, but set is allowed.
        bankArrayList = Arrays.asList(banks);

        // Upper-cases each name, for example "bca" becomes "BCA", so that indexOf in the getBank
        // reply can match upper-case names from the server.
        for (int i = 0; i < bankArrayList.size(); i++) {
            String currentString = bankArrayList.get(i);
            bankArrayList.set(i, currentString.toUpperCase());
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        Menu menu = toolbar.getMenu();
        menu.clear();
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SharedPreferences userInfo = getSharedPreferences("user_info", 0);
        userIdEditText.setText(userInfo.getString("userid", ""));
        phoneEditText.setText(userInfo.getString("phone", ""));
        nameEditText.setText(userInfo.getString("name", ""));
        emailEditText.setText(userInfo.getString("email", ""));
        // Only "m" selects position 0. Any other stored value, including a missing one read as "",
        // selects position 1.
        int position = userInfo.getString("gender", "").equals("m") ? 0 : 1;
        genderSpinner.setSelection(position);
        // Gender is shown read-only. The value sent with the profile comes from preferences.
        genderSpinner.setEnabled(false);


        // Fetches the bank account as soon as the screen opens, with the same 30 s timeout and
        // retry policy as the other requests.
        getBankRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(ProfileActivity.this);
        requestQueue.add(getBankRequest);

        // The profile button gets its handler only when Play services are available. Otherwise it
        // stays without one and checkPlayServices shows a dialog or closes the screen.
        if (checkPlayServices()) {
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the form into fields before the async token lookup, because
                    // profileRequest.getParams reads them only when it is sent.
                    phone = phoneEditText.getText().toString();
                    email = emailEditText.getText().toString();
                    name = nameEditText.getText().toString();
                    profileProgressBar.setVisibility(View.VISIBLE);
                    // The button is hidden until a reply, an error or a failed token lookup brings
                    // it back, which keeps a second tap from sending twice.
                    profileButton.setVisibility(View.GONE);

                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    // On failure nothing is sent, and the button comes back.
                                    if (!task.isSuccessful()) {
                                        Util.logd(task.getException().toString());
                                        profileProgressBar.setVisibility(View.GONE);
                                        profileButton.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                    // The token is stored in the field that getParams sends as
                                    // "gcm_id", so it must be set before the request is queued.
                                    token = task.getResult().getToken();
                                    // With a backoff multiplier of 1.0, the 30 000 ms timeout
                                    // becomes 60 000 ms for the retry.
                                    profileRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                                    RequestQueue requestQueue = GetJekApplication.getRequestQueue(ProfileActivity.this);
                                    requestQueue.add(profileRequest);
                                }
                            });
                }
            });
        }
        bankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection again at click time, in case no selection event has run yet.
                bank = bankSpinner.getSelectedItem().toString();
                accountNumber = accountNumberEditText.getText().toString();
                accountName = accountNameEditText.getText().toString();
                bankProgressBar.setVisibility(View.VISIBLE);
                bankButton.setVisibility(View.GONE);

                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Util.logd(task.getException().toString());
                                    bankProgressBar.setVisibility(View.GONE);
                                    bankButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                                // The token is stored before bankRequest is queued, although
                                // bankRequest.getParams does not post it.
                                token = task.getResult().getToken();
                                bankRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
                                RequestQueue requestQueue = GetJekApplication.getRequestQueue(ProfileActivity.this);
                                requestQueue.add(bankRequest);
                            }
                        });
            }
        });
        // Takes the registration token from the broadcast and sends the profile again.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                {
                    // The token comes from the broadcast extra and replaces any token fetched by a
                    // button click.
                    token = intent.getStringExtra("token");
                    // The stored flag only decides whether success is logged. The profile is
                    // resent either way.
                    boolean sentToken = getSharedPreferences("user_info", 0).getBoolean("sentTokenToServer", false);
                    if (sentToken) {
                        Util.logd("gcm registration succeed with token "+token);

                    }

                    // Refreshes the fields from the form, because getParams reads them when the
                    // request is sent.
                    phone = phoneEditText.getText().toString();
                    email = emailEditText.getText().toString();
                    name = nameEditText.getText().toString();
                    RequestQueue requestQueue = GetJekApplication.getRequestQueue(ProfileActivity.this);
                    requestQueue.add(profileRequest);
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so registration broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause keeps the receiver from running against a paused
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it either shows the
     * resolution dialog or finishes the activity, and returns false in both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // A problem the user can resolve, such as outdated services, gets the system dialog.
            // Any other error closes the screen.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("getjek", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}

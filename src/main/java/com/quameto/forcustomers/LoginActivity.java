/*
 * Signs a customer in with email and password. onCreate first jumps to HomeActivity when the
 * stored token is longer than ten characters. Otherwise the sign-in button checks both fields and
 * posts them with device info to the login endpoint. On "success" it saves the session, queues a
 * profile request whose nested credit value is stored through UserPreferences, and finishes with
 * RESULT_OK without waiting for that request. The progress bar and the sign-in button swap
 * visibility while a login is pending, and two text links open sign-up and a chat message for
 * password help.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    private ProgressBar loginProgressBar;
    private Button loginEmailSignInButton;
    private EditText emailAutoComplete;
    private EditText passwordEditText;
    private TextView signupButtonTextView, forgotPasswordButtonTextView;

    /**
     * Copied from the fields on each click and read later, when Volley calls getParams to build
     * the login body.
     */
    private String email, password;

    /**
     * Endpoint for the follow-up profile call made after a successful login.
     */
    private String urlGetProfile = Constants.baseUrl + "c-getprofile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A stored token longer than 10 characters counts as an existing session, so HomeActivity
        // opens and this screen finishes. onCreate still goes on below to wire up the views of the
        // finishing activity.
        if (UserPreferences.getPostCredentials(LoginActivity.this).get("token").toString().length() > 10) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        }

        loginProgressBar = findViewById(R.id.login_progressBar);
        emailAutoComplete = findViewById(R.id.login_email_autoComplete);
        passwordEditText = findViewById(R.id.login_password_editText);
        loginEmailSignInButton = findViewById(R.id.login_email_sign_in_button);
        loginEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailAutoComplete.getText().toString();
                password = passwordEditText.getText().toString();

                // The button is hidden before validation, so each failing branch below must show
                // it again. Email is checked first, so if both fields are empty only the email
                // toast appears.
                loginProgressBar.setVisibility(View.VISIBLE);
                loginEmailSignInButton.setVisibility(View.GONE);

                if (email.equals("")) {
                    Toast.makeText(LoginActivity.this, "Mohon isi email anda !", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    loginEmailSignInButton.setVisibility(View.VISIBLE);
                } else if (password.equals("")) {
                    Toast.makeText(LoginActivity.this, "Mohon isi password anda !", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    loginEmailSignInButton.setVisibility(View.VISIBLE);
                } else {

                    // Request a string response from the provided URL.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-login",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    Util.logd("c-login response : " + response);
                                    // The login reply arrives encrypted and is decrypted by
                                    // Util.decrypt before it is parsed as JSON.
                                    String decoded = Util.decrypt(response);
                                    Util.logd("c-login decoded response : " + decoded);

                                    try {

                                        JSONObject jsonObj = new JSONObject(decoded);
                                        String res = jsonObj.getString("response");

                                        // Only the exact value "success" signs the user in; any
                                        // other value shows the server's message.
                                        if (res.equals("success")) {

                                            // Saved before the profile request is built. That
                                            // request's getParams reads credentials from
                                            // UserPreferences when Volley sends it.
                                            UserPreferences.saveSession(LoginActivity.this, jsonObj);


                                            loginProgressBar.setVisibility(View.GONE);
                                            loginEmailSignInButton.setVisibility(View.VISIBLE);


                                            StringRequest getProfileRequest = new StringRequest(Request.Method.POST, urlGetProfile,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {

                                                            Util.logd("c-getprofile encoded response " + response);
                                                            String decoded = Util.decrypt(response);
                                                            Util.logd("c-getprofile decoded response " + decoded);

                                                            try {

                                                                JSONObject jsonObject = new JSONObject(decoded);
                                                                String responseMessage = jsonObject.getString("response");
                                                                // optJSONObject returns null if "message" is missing
                                                                // or not an object. The credit sits two levels down:
                                                                // {"message":{"credit":{"credit":"50000"}}} stores
                                                                // "50000", and a JSON null inner credit stores "".
                                                                JSONObject message = jsonObject.optJSONObject("message");
                                                                if (!responseMessage.equals("failed")) {

                                                                    String credit = "";
                                                                    JSONObject creditJsonObject = message.getJSONObject("credit");
                                                                    if (!creditJsonObject.isNull("credit")) {
                                                                        credit = creditJsonObject.getString("credit");
                                                                    }

                                                                    UserPreferences.setCredit(LoginActivity.this, credit);

                                                                    Util.convertToMoneyFormat(credit);

                                                                } else {
                                                                    Toast.makeText(LoginActivity.this, "Deposit gagal!", Toast.LENGTH_SHORT).show();

                                                                    // On failure, "message" is read again as a plain
                                                                    // string, and "session not found" ends the stored
                                                                    // session.
                                                                    if (jsonObject.getString("message").equals("session not found")) {
                                                                        UserPreferences.endSession(LoginActivity.this);
                                                                    }
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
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

                                                    // The profile body holds only the stored
                                                    // credentials.
                                                    params.putAll(UserPreferences.getPostCredentials(LoginActivity.this));

                                                    return params;
                                                }
                                            };

                                            int socketTimeout = 30000; // 30 seconds
                                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);

                                            getProfileRequest.setRetryPolicy(policy);

                                            // A new queue is created for this request.
                                            RequestQueue requestQueue = Volley.newRequestQueue(LoginActivity.this);
                                            requestQueue.add(getProfileRequest);

                                            // The screen closes right after queueing the profile
                                            // request. The profile callback runs later and writes
                                            // the credit through this activity's context.
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {

                                            // Shows the server's own message and restores the
                                            // button so the user can try again.
                                            String message = jsonObj.getString("message");
                                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();

                                            loginProgressBar.setVisibility(View.GONE);
                                            loginEmailSignInButton.setVisibility(View.VISIBLE);

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failure: restores the button and shows a retry
                            // toast.
                            loginProgressBar.setVisibility(View.GONE);
                            loginEmailSignInButton.setVisibility(View.VISIBLE);
                            Toast.makeText(LoginActivity.this, "Kegagalan di jaringan, silakan coba lagi", Toast.LENGTH_SHORT).show();
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();

                            params.put("email", email);
                            params.put("password", password);

                            // Device info is added after email and password, so a key it shares
                            // with them replaces theirs.
                            params.putAll(Util.getDeviceInfo());

                            Util.logd("email " + email);

                            return params;
                        }
                    };

                    int socketTimeout = 30000; // 30 seconds
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);

                    stringRequest.setRetryPolicy(policy);

                    RequestQueue requestQueue = Volley.newRequestQueue(LoginActivity.this);
                    requestQueue.add(stringRequest);
                }
            }
        });

        // Opens sign-up without finishing, so Back returns to this screen.
        signupButtonTextView = findViewById(R.id.login_sign_up_textView);
        signupButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });

        forgotPasswordButtonTextView = findViewById(R.id.forgot_password_textView);
        forgotPasswordButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a prefilled chat link with ACTION_VIEW, which is handled by whichever
                // installed app accepts the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=620000000000&text=Hai%20Admin%2C%20Bantu%20Saya%20Ubah%20Password%20Aplikasi%20Ride%20App%20Dong..%20%0AEmail%20Saya%20adalah"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

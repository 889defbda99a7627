/*
 * Checks four required fields and posts them, together with Util.getDeviceInfo, to
 * Constants.baseUrl + "c-register" through the shared Volley queue. The answer is passed through
 * Util.decrypt and parsed as JSON. On "success" the object goes to UserPreferences.saveSession;
 * any other answer shows its "message" in a toast. The field values live in instance fields
 * because getParams runs later, when Volley builds the request body.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account creation. A successful c-register answer is stored in "user_info" the way LoginActivity
 * stores a login, then the screen returns RESULT_OK. Signing in instead (through LoginActivity)
 * also returns RESULT_OK.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult, so only a result from LoginActivity can close this screen.
     */
    private static final int REQUEST_LOGIN = 10;

    private Toolbar toolbar;
    private EditText nameEditText, emailEditText, phoneEditText, passwordEditText;
    private Button signUpButton;
    private ProgressBar signUpProgressBar;
    private TextView loginTextView;

    /**
     * Copied from the inputs on each click, before register() runs. getParams reads these copies,
     * not the live fields.
     */
    private String name, email, phone, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("DAFTAR");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        nameEditText = findViewById(R.id.signup_name_editText);
        emailEditText = findViewById(R.id.signup_email_editText);
        phoneEditText = findViewById(R.id.signup_phone_editText);
        passwordEditText = findViewById(R.id.signup_password_editText);
        signUpProgressBar = findViewById(R.id.signup_progressBar);
        signUpButton = findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameEditText.getText().toString();
                email = emailEditText.getText().toString();
                phone = phoneEditText.getText().toString();
                password = passwordEditText.getText().toString();

                // Checks run in order and only the first empty field gets a toast. Whitespace-only
                // input counts as filled.
                if (name.equals("")) {
                    Toast.makeText(SignUpActivity.this, "Mohon isi nama anda !", Toast.LENGTH_SHORT).show();
                } else if (email.equals("")) {
                    Toast.makeText(SignUpActivity.this, "Mohon isi email anda !", Toast.LENGTH_SHORT).show();
                } else if (phone.equals("")) {
                    Toast.makeText(SignUpActivity.this, "Mohon isi nomor telepon anda !", Toast.LENGTH_SHORT).show();
                } else if (password.equals("")) {
                    Toast.makeText(SignUpActivity.this, "Mohon isi password anda !", Toast.LENGTH_SHORT).show();
                } else {
                    register();
                }
            }
        });

        loginTextView = findViewById(R.id.signup_login_textView);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SignUpActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });
    }

    private void register() {
        // Swapping the button for the progress bar blocks a second submit while a request is
        // pending. Both listeners undo the swap.
        signUpProgressBar.setVisibility(View.VISIBLE);
        signUpButton.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-register",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("c-register response : " + response);
                        // Parsing uses the result of Util.decrypt, not the raw body.
                        String decoded = Util.decrypt(response);
                        Util.logd("c-register decoded response : " + decoded);

                        // Restored before parsing, so the button comes back even when the JSON
                        // cannot be read.
                        signUpProgressBar.setVisibility(View.GONE);
                        signUpButton.setVisibility(View.VISIBLE);

                        try {
                            JSONObject jsonObj = new JSONObject(decoded);
                            // A missing "response" key throws JSONException. It is only printed,
                            // so the user sees no toast.
                            if (jsonObj.getString("response").equals("success")) {
                                UserPreferences.saveSession(SignUpActivity.this, jsonObj);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // A missing "message" key also ends in the catch below without a
                                // toast.
                                Toast.makeText(SignUpActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                signUpProgressBar.setVisibility(View.GONE);
                signUpButton.setVisibility(View.VISIBLE);
                Toast.makeText(SignUpActivity.this, "Kegagalan di jaringan, silakan coba lagi", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                params.put("phone", phone);
                params.put("password", password);
                // Added after the four fields, so a device-info key equal to "name", "email",
                // "phone" or "password" would replace that value.
                params.putAll(Util.getDeviceInfo());
                return params;
            }
        };

        int socketTimeout = 30000; // 30 seconds
        // DEFAULT_MAX_RETRIES allows one retry. Volley adds timeout × multiplier on each retry, so
        // with 1.0 the first try waits 30 s and the retry waits 60 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);
        stringRequest.setRetryPolicy(policy);

        // Uses the application-wide queue from GetJekApplication rather than one made for this
        // screen.
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(SignUpActivity.this);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-in counts the same as a sign-up for whoever opened this screen.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // Passes the login's success up, so the opener sees RESULT_OK from either route.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back: the screen finishes without setting a result, so the
        // opener gets RESULT_CANCELED.
        onBackPressed();
        return true;
    }
}

/*
 * Lets a user ask for a password reset by posting the entered email or phone to c-forgotpassword,
 * decoding the reply and showing its message as a toast. While a request is pending, the submit
 * button is hidden and a progress bar shown. Each outcome, whether empty input, a server reply, an
 * unreadable reply or a network error, restores them. Requests go through the shared queue from
 * GetJekApplication, and a link opens the login screen.
 */
package com.quameto.forcustomers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {

    private TextView tvLogin;
    private ProgressBar loginProgressBar;
    private EditText emailOrPhoneEditText;
    private Button forgotPasswordButton;

    /**
     * Captured on each tap and read later by getParams when Volley builds the body. The button is
     * gone while a request is pending, so a second tap cannot overwrite it first.
     */
    private String emailOrPhone;

    private String urlForgotPassword = Constants.base2Url + "c-forgotpassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        tvLogin = (TextView) findViewById(R.id.tvLogin);

        // Starts LoginActivity without finishing this screen, so this screen stays on the back
        // stack under it.
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        loginProgressBar = (ProgressBar) findViewById(R.id.login_progressBar);
        emailOrPhoneEditText = (EditText) findViewById(R.id.forgot_password_email_or_phone);
        forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);


        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                emailOrPhone = emailOrPhoneEditText.getText().toString();

                // Progress is shown before the input is checked, so the empty-input branch has to
                // undo it.
                loginProgressBar.setVisibility(View.VISIBLE);
                forgotPasswordButton.setVisibility(View.GONE);

                // Only an exactly empty string is rejected; input made only of spaces is sent as
                // typed.
                if (emailOrPhone.equals("")) {
                    Toast.makeText(ForgotPasswordActivity.this, "Kolom tidak boleh kosong !", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                } else {

                    StringRequest request = new StringRequest(Request.Method.POST, urlForgotPassword, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Util.logd("c-forgotpassword encoded response " + response);
                            String res = Util.decrypt(response);
                            Util.logd("c-forgotpassword decoded response " + res);

                            try {

                                JSONObject jsObj = new JSONObject(res);

                                // Both outcomes show the server's message, for a long time on
                                // success and a short time otherwise. A reply that can't be read
                                // says the request failed.
                                if (jsObj.getString("response").equals("success")) {
                                    String message = jsObj.getString("message");

                                    Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_LONG).show();

                                } else {
                                    String message = jsObj.getString("message");
                                    Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                Toast.makeText(ForgotPasswordActivity.this, "Permintaan gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            loginProgressBar.setVisibility(View.GONE);
                            forgotPasswordButton.setVisibility(View.VISIBLE);
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A network failure restores the button so the user can retry with the
                            // same or edited input.
                            loginProgressBar.setVisibility(View.GONE);
                            forgotPasswordButton.setVisibility(View.VISIBLE);
                            Toast.makeText(ForgotPasswordActivity.this, "Kegagalan di jaringan, silakan coba lagi", Toast.LENGTH_SHORT).show();
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("emailOrPhone", emailOrPhone);
                            return params;
                        }
                    };
                    // 30-second timeout per attempt with Volley's default retries and backoff.
                    // Each retry rebuilds the body from the same emailOrPhone value.
                    request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    GetJekApplication.getRequestQueue(ForgotPasswordActivity.this).add(request);
                }

            }
        });
    }
}

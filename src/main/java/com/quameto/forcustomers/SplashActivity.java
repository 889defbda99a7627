/*
 * Starts the location update service and makes sure both location permissions are held, asking for
 * fine location and then coarse location in two steps and closing the screen if either is refused.
 * Once both are granted, a stored session token longer than ten characters triggers a profile POST
 * whose decrypted JSON reply saves the user's credit or ends the session. Meanwhile the splash
 * image fades in, and two seconds after the fade ends HomeActivity is opened and this activity
 * finishes.
 */
package com.quameto.forcustomers;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quameto.forcustomers.service.UpdateLocationService;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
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

public class SplashActivity extends AppCompatActivity {
    private ImageView splash;
    private boolean locationValid;
    protected SharedPreferences preferences;
    private boolean isScheduled;
    private TextView banua;
    private TextView merahkan;
    private String ports;
    /**
     * The profile endpoint is the shared base URL plus "c-getprofile". It is used both by the
     * request below and by the debug log in continueSplash.
     */
    private String urlGetProfile = Constants.baseUrl + "c-getprofile";
    /**
     * The request is built once as a field, so its listeners and getParams reach the activity
     * through SplashActivity.this. It is sent only when continueSplash queues it.
     */
    StringRequest getProfileRequest = new StringRequest(Request.Method.POST, urlGetProfile, new Response.Listener<String>() {
        @Override
        public void onResponse(String encryptedResponse) {
            Util.logd("c-getprofile encoded response " + encryptedResponse);
            // The server sends the reply encrypted, so it is decrypted before parsing. If the
            // decrypted text is not valid JSON, the JSONException handler below only prints the
            // trace.
            String response = Util.decrypt(encryptedResponse);
            Util.logd("c-getprofile decoded response " + response);
            try {
                JSONObject responseJson = new JSONObject(response);
                String status = responseJson.getString("response");
                // optJSONObject gives null when "message" is not an object. On failure the message
                // is read again as a plain string and compared with "session not found".
                JSONObject messageObject = responseJson.optJSONObject("message");
                if(!status.equals("failed")) {
                    JSONObject accountObject = messageObject.getJSONObject("credit");
                    String credit = "";
                    // A JSON null credit leaves the empty string, so the stored credit becomes ""
                    // rather than the text "null".
                    if(!accountObject.isNull("credit"))
                        credit = accountObject.getString("credit");
                    UserPreferences.setCredit(SplashActivity.this, credit);
                    Util.convertToMoneyFormat(credit);
                } else {
                    Toast.makeText(SplashActivity.this, "Deposit gagal!", Toast.LENGTH_SHORT).show();
                    // Only the exact message "session not found" clears the session. Any other
                    // failure message just shows the toast.
                    if(responseJson.getString("message").equals("session not found")) {
                        UserPreferences.endSession(SplashActivity.this);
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
            params.putAll(UserPreferences.getPostCredentials(SplashActivity.this));
            return params;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        Intent startServiceIntent = new Intent(this, UpdateLocationService.class);
        startService(startServiceIntent);
        // The prompt is skipped only if both permissions are already granted. Otherwise the
        // fine-location request (code 1) starts a chain that onRequestPermissionsResult continues
        // with the coarse-location request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
           continueSplash();
        }
    }

    private void continueSplash() {
        locationValid = true;
        Intent startServiceIntent = new Intent(this, UpdateLocationService.class);
        startService(startServiceIntent);
        Map<String, String> creds = UserPreferences.getPostCredentials(this);
        String token = creds.get("token").toString();
        // A token longer than ten characters counts as a logged-in session. Shorter tokens skip
        // the profile fetch, but the animation and the move to HomeActivity still happen.
        if(token.length() > 10) {
            // The timeout is 30000 ms with one retry. The backoff multiplier of 1.0 keeps the
            // retry timeout at 30000 ms as well.
            getProfileRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f));
            Util.logd("url " + urlGetProfile);
            Volley.newRequestQueue(SplashActivity.this).add(getProfileRequest);
        }
        startAnimation();
        // Reads the "isScheduled" flag from the "UserAccount" preferences, defaulting to false
        // when it was never written.
        preferences = getSharedPreferences( "UserAccount", 0 );
        isScheduled = preferences.getBoolean("isScheduled", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 and 2 match the two prompts made one after the other. Any other request code
        // falls through and is ignored.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Empty grantResults, as when the dialog is cancelled, counts as a denial and
                    // finishes the activity.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

                } else {
                    finish();
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent startServiceIntent = new Intent(SplashActivity.this, UpdateLocationService.class);
                    startService(startServiceIntent);
                    // Both location permissions are now granted, so the normal splash flow runs
                    // from here.
                    continueSplash();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    public void startAnimation(){
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in2);
        if(myFadeInAnimation == null) {
            Util.logd("null");
        }
        splash = (ImageView) findViewById(R.id.splash_imageView1);
        if(splash == null) {
            Util.logd("null");
        }
        splash.startAnimation(myFadeInAnimation);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fade ends, the handler waits 2000 ms before opening HomeActivity.
                // finish() removes the splash from the back stack, so pressing back does not
                // return to it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }
}

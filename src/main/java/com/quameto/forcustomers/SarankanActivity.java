/*
 * Collects a suggestion (name, city, address, phone and whether the sender is a customer or an
 * owner) and POSTs it to the "c-sarankan" endpoint. The submit button's click handler reads the
 * form into the activity's String fields, checks three of them, maps the radio label to a code and
 * builds a Volley StringRequest. That request's getParams reads the same fields when the body is
 * built. The reply goes through Util.decrypt before JSON parsing: "success" swaps the form for the
 * success layout, and any other outcome brings the button back so the user can try again.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SarankanActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ProgressBar loginProgressBar;
    private LinearLayout layoutSarankan, layoutSuccess;
    private EditText etName, etCity, etAddress, etPhone;
    private Button btnSarankan;
    private RadioGroup radioGroupProposer;
    private RadioButton radioButtonProposer;
    /**
     * Overwritten on every click and read later by getParams when Volley builds the POST body, so
     * they always carry the values from the most recent submit.
     */
    private String name, city, address, phone, proposer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sarankan);

        toolbar = findViewById(R.id.tool_bar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("SARANKAN");
        ImageView toolbarLogo = toolbar.findViewById(R.id.toolbar_logo);
        toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loginProgressBar = findViewById(R.id.login_progressBar);

        layoutSarankan = findViewById(R.id.sarankan_form);
        layoutSuccess = findViewById(R.id.success_form);

        etName = findViewById(R.id.etName);
        etCity = findViewById(R.id.etCity);
        etAddress = findViewById(R.id.etAddress);
        etPhone = findViewById(R.id.etPhone);

        btnSarankan = findViewById(R.id.btnSarankan);

        // The success layout starts hidden and is shown only after a "success" reply, which also
        // hides the form.
        layoutSuccess.setVisibility(View.GONE);

        radioGroupProposer = findViewById(R.id.radioGroupProposer);
        
        btnSarankan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId gives the view id of the selected button, which is
                // looked up so its visible label can be used as the proposer value.
                int selectProposerID = radioGroupProposer.getCheckedRadioButtonId();
                radioButtonProposer = findViewById(selectProposerID);

                name = etName.getText().toString();
                city = etCity.getText().toString();
                address = etAddress.getText().toString();
                phone = etPhone.getText().toString();
                proposer = radioButtonProposer.getText().toString();

                // The progress bar and button are swapped before validation, so each early return
                // below has to swap them back or the screen would be left with no button.
                loginProgressBar.setVisibility(View.VISIBLE);
                btnSarankan.setVisibility(View.GONE);

                // Only name, city and address are required; phone is sent exactly as typed,
                // without any check.
                if (name.equals("")) {
                    Toast.makeText(SarankanActivity.this, "Isian tidak lengkap", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    btnSarankan.setVisibility(View.VISIBLE);
                    return;
                }
                else if (city.equals("")) {
                    Toast.makeText(SarankanActivity.this, "Isian tidak lengkap", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    btnSarankan.setVisibility(View.VISIBLE);
                    return;
                }
                else if (address.equals("")) {
                    Toast.makeText(SarankanActivity.this, "Isian tidak lengkap", Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    btnSarankan.setVisibility(View.VISIBLE);
                    return;
                }
                else {
                    // Turns the radio label into the server's code: "Customer" becomes "0" and
                    // "Owner" becomes "1"; any other label is sent unchanged.
                    if (proposer.equals("Customer"))
                        proposer = "0";
                    else if (proposer.equals("Owner"))
                        proposer = "1";
                }

                // Volley delivers both listeners on the main thread, which is why they can touch
                // the views directly.
                StringRequest sarankanRequest = new StringRequest(Request.Method.POST,
                        Constants.base2Url+"c-sarankan", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("c-sarankan encoded response " + response);
                        // The raw body is passed through Util.decrypt, and the result must be a
                        // JSON object holding a "response" string.
                        String decodeRes = Util.decrypt(response);
                        Util.logd("c-sarankan decoded response " + decodeRes);
                        try {
                            JSONObject responseObject = new JSONObject(decodeRes);

                            String res = responseObject.getString("response");

                            // Only the exact string "success" counts as accepted; any other value
                            // shows the failure toast and brings the button back.
                            if (res.equals("success")) {
                                loginProgressBar.setVisibility(View.GONE);
                                layoutSarankan.setVisibility(View.GONE);
                                layoutSuccess.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(SarankanActivity.this, "Gagal menyarankan", Toast.LENGTH_LONG).show();
                                loginProgressBar.setVisibility(View.GONE);
                                btnSarankan.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Reached when the decoded text is not JSON or has no "response" key;
                            // the button comes back but no message is shown.
                            loginProgressBar.setVisibility(View.GONE);
                            btnSarankan.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers connection errors, error statuses and a timeout after the retry:
                        // restores the button and asks the user to try again.
                        loginProgressBar.setVisibility(View.GONE);
                        btnSarankan.setVisibility(View.VISIBLE);
                        Toast.makeText(SarankanActivity.this, "Kegagalan di jaringan, " +
                                "silakan coba lagi", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }){
                    @Override
                    protected Map<String,String> getParams() throws AuthFailureError {
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("name", name);
                        params.put("city", city);
                        params.put("address", address);
                        params.put("phone", phone);
                        // "type" is fixed at "1" for this screen and does not depend on anything
                        // in the form.
                        params.put("type", "1");
                        params.put("proposer", proposer);
                        return params;
                    }
                };

                // DefaultRetryPolicy adds timeout × multiplier before each retry, so the first
                // attempt waits 30 s and the single retry waits up to 60 s.
                sarankanRequest.setRetryPolicy(new DefaultRetryPolicy(
                        30000,
                        1,
                        1));
                // Sent through the process-wide request queue.
                GetJekApplication.getRequestQueue(SarankanActivity.this).add(sarankanRequest);
            }
        });
    }
}

/*
 * Shows a summary of an order between two locations and submits it to the server. onCreate reads
 * the order details from the launching Intent and fills the views. Pressing the order button
 * fetches a Firebase instance ID token and posts the order with Volley to Constants.baseUrl plus
 * the endpoint named in the Intent. The reply is passed through Util.decrypt and parsed as JSON.
 * On success the order is saved to SharedPreferences, WaitingActivity opens and CountDownService
 * starts; on failure the server's message appears in a dialog.
 */
package com.quameto.forcustomers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.quameto.forcustomers.service.CountDownService;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSummaryActivity extends AppCompatActivity {
    Toolbar toolbar;

    CharSequence Titles[]={"Diproses","Selesai"};
    int Numboftabs =2;

    private TextView fromTextView, toTextView, priceTextView, fromDetailTextView, toDetailTextView, totalTextView, bookingTimeTextView, noteOrItemTextView, noteValueTextView;
    private Spinner paymentTypeSpinner;
    /**
     * Filled once in onCreate from Intent extras and read again later by getParams, which builds
     * the request body from these fields.
     */
    private String location, locationFrom, locationDetail, locationTo, locationDetailTo, paymentType, insertDate, note, service, toPhone, orderId, status, paymentStatus, fromLat, fromLng, toLat, toLng, priceFirst, priceNext, distanceFirst, distanceNext;
    /**
     * Parsed from the "price" extra; it is sent back as the price and subtracted from the stored
     * credit for the total.
     */
    private long price;
    private ProgressBar orderProgressBar;
    private Button orderButton;
    private CardView noteLayout;
    /**
     * gcmId starts as the Intent extra but is replaced by the freshly fetched token before any
     * request is built; apiEndPoint is appended to Constants.baseUrl to form the request URL.
     */
    private String gcmId, apiEndPoint, femOnly;

    private SharedPreferences sPref;
    private CheckBox specificDriverCheckbox;
    /**
     * Refreshed from the EditText on every button press, but only sent when isSpecificDriver is
     * true.
     */
    private String driver = "";
    private EditText driver_value_editText;
    /**
     * Set only by the checkbox listener and read in getParams to decide whether the "driver"
     * parameter is added.
     */
    private boolean isSpecificDriver;

    /**
     * Read from the long extra "distance", defaulting to 0 when absent; getParams divides it by
     * 1000 before sending.
     */
    long distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("PERIKSA");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fromTextView = (TextView) findViewById(R.id.order_summary_from_textView);
        toTextView = findViewById(R.id.order_summary_to_textView);
        fromDetailTextView = findViewById(R.id.order_summary_from_detail_textView);
        toDetailTextView = findViewById(R.id.order_summary_to_detail_textView);

        priceTextView = (TextView) findViewById(R.id.summary_price_textView);
        creditTextView = (TextView) findViewById(R.id.summary_credit_textView);
        totalTextView = (TextView) findViewById(R.id.summary_total_textView);
        bookingTimeTextView = (TextView) findViewById(R.id.order_detail_booking_time_textView);
        paymentTypeSpinner = (Spinner) findViewById(R.id.summary_paywith_spinner);
        orderProgressBar = (ProgressBar) findViewById(R.id.summary_order_progressBar);
        noteOrItemTextView = findViewById(R.id.summary_note_or_item_textView);
        noteValueTextView = findViewById(R.id.summary_note_value_textView);
        noteLayout = findViewById(R.id.summary_note_layout);

        specificDriverCheckbox = findViewById(R.id.specificDriverCheckbox);
        driver_value_editText = findViewById(R.id.driver_value_editText);

        // Every extra is read up front, so all later code, including getParams on Volley's side,
        // sees the values as they were when the screen opened.
        Intent intent = getIntent();
        locationFrom = intent.getStringExtra("location_from");
        locationTo = intent.getStringExtra("location_to");
        locationDetail = intent.getStringExtra("location_detail_from");
        locationDetailTo = intent.getStringExtra("location_detail_to");
        toPhone = intent.getStringExtra("phone");
        note = intent.getStringExtra("note");
        orderId = intent.getStringExtra("orderid");
        distance = intent.getLongExtra("distance", 0);
        service = intent.getStringExtra("service");
        status = intent.getStringExtra("status");
        paymentType = intent.getStringExtra("payment_type");
        paymentStatus = intent.getStringExtra("payment_status");
        // The "price" extra must be a decimal integer string; a missing or non-numeric value makes
        // parseLong throw and onCreate fails.
        price = Long.parseLong(intent.getStringExtra("price"));
        fromLat = intent.getStringExtra("lat_from");
        fromLng = intent.getStringExtra("lng_from");
        toLat = intent.getStringExtra("lat_to");
        toLng = intent.getStringExtra("lng_to");

        // location holds the same "location_from" extra as locationFrom; getParams sends location,
        // while the view shows locationFrom.
        location = intent.getStringExtra("location_from");
        locationDetail = intent.getStringExtra("location_detail_from");
        locationTo = intent.getStringExtra("location_to");
        locationDetailTo = intent.getStringExtra("location_detail_to");
        insertDate = intent.getStringExtra("date_insert");
        priceFirst = intent.getStringExtra("price_first");
        priceNext = intent.getStringExtra("price_next");
        distanceFirst = intent.getStringExtra("distance_first");
        distanceNext = intent.getStringExtra("distance_next");
        femOnly = intent.getStringExtra("fem_only");
        gcmId = intent.getStringExtra("gcm_id");
        apiEndPoint = intent.getStringExtra("api_endpoint");

        fromTextView.setText(locationFrom);
        toTextView.setText(locationTo);
        fromDetailTextView.setText(locationDetail);
        toDetailTextView.setText(locationDetailTo);
        // The price is shown raw with an "Rp " prefix, so 12000 appears as "Rp 12000" with no
        // grouping.
        priceTextView.setText("Rp "+ price);
        creditTextView.setText("-Rp "+ UserPreferences.getOldCredit(this));
        // The total is the stored credit minus the price, so a credit of 50000 and a price of
        // 12000 show "Rp 38000".
        totalTextView.setText("Rp "+(Long.valueOf(UserPreferences.getOldCredit(this)) - price));
        noteValueTextView.setText(note);
        // A note must be at least two characters to show the note card; a one-character note such
        // as "a" hides it.
        if(note.length()>1){
            noteLayout.setVisibility(View.VISIBLE);
        }else noteLayout.setVisibility(View.GONE);

        // Service "0" keeps the default toolbar logo and labels the note "CATATAN", "4" uses the
        // same label with the taxi icon, and any other value switches to "ITEMS" with the send
        // icon.
        if(service.equals("0")) noteOrItemTextView.setText("CATATAN");
        else if(service.equals("4")) {
            noteOrItemTextView.setText("CATATAN");
            ((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.white_taxiicon));
        }
        else {
            noteOrItemTextView.setText("ITEMS");
            ((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.white_sendicon));
        }


        orderButton = (Button) findViewById(R.id.summary_order_button);
        // The press either sends the order, when a token longer than 10 characters is stored, or
        // opens SignUpActivity.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The driver text is read on every press whatever the checkbox state; getParams
                // decides whether to use it.
                driver = driver_value_editText.getText().toString();


                if(UserPreferences.getPostCredentials(OrderSummaryActivity.this).get("token").toString().length() > 10){

                    // The token request completes later; the progress bar shown below this call
                    // stays visible until one of the callback branches restores the button.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed token fetch logs the exception, brings the button back
                            // and returns without sending anything.
                            if (!task.isSuccessful()) {
                                Util.logd(task.getException().toString());
                                orderProgressBar.setVisibility(View.GONE);
                                orderButton.setVisibility(View.VISIBLE);
                                return;
                            }

                            // Replaces the gcmId taken from the Intent, so the value sent is
                            // always the token just fetched.
                            gcmId = task.getResult().getToken();
                            Util.logd("fcm token " + gcmId);

                            // A token of 20 characters or fewer is treated as unusable; the else
                            // branch restores the button and shows a toast without contacting the
                            // server.
                            if(gcmId.length()>20) {

                                StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, Constants.baseUrl + apiEndPoint,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {

                                                Util.logd("Response " + response);
                                                // The button comes back before the reply is parsed,
                                                // so it is visible again even when parsing fails.
                                                orderProgressBar.setVisibility(View.GONE);
                                                orderButton.setVisibility(View.VISIBLE);

                                                // The raw body goes through Util.decrypt first; only
                                                // the result is parsed as JSON.
                                                String decodedResponse = Util.decrypt(response);
                                                Util.logd(apiEndPoint + " decoded response : " + decodedResponse);

                                                try {
                                                    JSONObject jsonObject = new JSONObject(decodedResponse);
                                                    String result = jsonObject.getString("response");
                                                    // Any "response" value other than exactly "failed"
                                                    // counts as success and expects a "message" object
                                                    // holding the order fields.
                                                    if(!result.equals("failed")){
                                                        JSONObject message = jsonObject.getJSONObject("message");
                                                        String orderid, distance, service, status, paymentType, paymentStatus, price, latFrom, lngFrom, latTo, lngTo, locationFrom, locationDetailFrom, locationTo, locationDetailTo, dateInsert;

                                                        // These locals shadow the activity fields of the
                                                        // same names, so the saved order reflects what the
                                                        // server returned, not what was shown on screen.
                                                        orderid = message.getString("orderid");
                                                        distance = message.getString("distance");
                                                        service = message.getString("service");
                                                        status = message.getString("status");
                                                        paymentType = message.getString("payment_type");
                                                        paymentStatus = message.getString("payment_status");
                                                        price = message.getString("price");
                                                        latFrom = message.getString("lat_from");
                                                        lngFrom = message.getString("lng_from");
                                                        latTo = message.getString("lat_to");
                                                        lngTo = message.getString("lng_to");
                                                        locationFrom = message.getString("location_from");
                                                        locationDetailFrom = message.getString("location_detail_from");
                                                        locationTo = message.getString("location_to");
                                                        locationDetailTo = message.getString("location_detail_to");
                                                        dateInsert = message.getString("date_insert");

                                                        Util.logd("insertDate : " + dateInsert);


                                                        // initiate order info
                                                        sPref = getSharedPreferences("order_info", MODE_PRIVATE);
                                                        // Recording the active order id first lets other
                                                        // code find the per-order preference file named
                                                        // after it.
                                                        SharedPreferences.Editor ed = sPref.edit();
                                                        ed.putString("active_orderId", orderid);
                                                        // commit writes synchronously, so the id is stored
                                                        // before the next activity and service start.
                                                        ed.commit();


                                                        // Each order gets its own preferences file,
                                                        // "order_info_" plus its id; for order id 57 that is
                                                        // "order_info_57".
                                                        ed = getSharedPreferences("order_info_" + orderid, MODE_PRIVATE).edit();
                                                        ed.putString("orderId", orderid);
                                                        ed.putString("distance" , distance);
                                                        ed.putString("status" , status);
                                                        ed.putString("paymentType", paymentType);
                                                        ed.putString("paymentStatus" , paymentStatus);
                                                        ed.putString("price" , price);
                                                        ed.putString("fromLat" , latFrom );
                                                        ed.putString("fromLng" , lngFrom );
                                                        ed.putString("toLat" , latTo );
                                                        Util.logd("tolng " + lngTo);
                                                        ed.putString("toLng" , lngTo );
                                                        ed.putString("location", locationFrom);
                                                        ed.putString("locationDetail", locationDetailFrom);
                                                        ed.putString("locationTo", locationTo);
                                                        ed.putString("locationDetailTo", locationDetailTo);
                                                        ed.putString("service", service);
                                                        ed.putString("insertDate", dateInsert);
                                                        // The duration comes from the launching Intent, not
                                                        // from the server reply; a missing extra stores
                                                        // null.
                                                        ed.putString("duration", getIntent().getStringExtra("duration"));
                                                        ed.commit();


                                                        // The summary screen is not finished here, so it
                                                        // stays on the back stack under WaitingActivity.
                                                        Intent intent = new Intent(OrderSummaryActivity.this, WaitingActivity.class);
                                                        startActivity(intent);

                                                        Intent countdownIntent = new Intent(OrderSummaryActivity.this, CountDownService.class);
                                                        startService(countdownIntent);

                                                    } else {

                                                        // On failure "message" is read as a plain string,
                                                        // not an object as in the success branch.
                                                        String message = jsonObject.getString("message");

                                                        AlertDialog.Builder dialog = new AlertDialog.Builder(OrderSummaryActivity.this);
                                                        dialog.setTitle("Gagal");
                                                        dialog.setMessage(message);
                                                        // Copied into a final local so the dialog's click
                                                        // listener can read it.
                                                        final String finalMessage = message;
                                                        dialog.setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d, int which) {
                                                                d.dismiss();

                                                                // Only the exact text "session not found" ends the
                                                                // session, and only once the user closes the dialog.
                                                                if(finalMessage.equals("session not found"))
                                                                    UserPreferences.endSession(OrderSummaryActivity.this);
                                                            }
                                                        });
                                                        dialog.show();

                                                        orderButton.setEnabled(true);

                                                    }

                                                } catch (JSONException e) {
                                                    // A malformed reply is only printed; the user gets
                                                    // no dialog, but the button was already restored.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // A network error or a timeout after the retry restores
                                        // the button so the user can try again.
                                        orderButton.setVisibility(View.VISIBLE);
                                        orderButton.setEnabled(true);
                                        orderProgressBar.setVisibility(View.GONE);
                                        error.printStackTrace();
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        // Volley calls getParams when it builds the POST body, so
                                        // the values come from the fields and spinner at that
                                        // moment.
                                        Map<String, String> params = new HashMap<String, String>();


                                        // The distance is divided by 1000.0 and sent as text, so
                                        // 2500 becomes "2.5" and 0 becomes "0.0".
                                        String distanceStr = distance / 1000.0 + "";
                                        // The spinner position is inverted: position 0 sends "1"
                                        // and position 1 sends "0".
                                        params.put("payment_type", (1-paymentTypeSpinner.getSelectedItemPosition()) + "");
                                        params.put("payment_status", paymentStatus);
                                        params.put("price", price + "");
                                        params.put("lat_from", fromLat + "");
                                        params.put("lng_from", fromLng + "");
                                        params.put("lat_to", toLat + "");
                                        params.put("lng_to", toLng + "");
                                        params.put("location_from", location);
                                        params.put("location_detail_from", locationDetail);
                                        params.put("location_to", locationTo);
                                        params.put("location_detail_to", locationDetailTo);
                                        params.put("phone", toPhone);
                                        params.put("note", note);
                                        // "driver" is left out unless the checkbox is ticked.
                                        if(isSpecificDriver)
                                            params.put("driver", driver);

                                        params.put("price_first", priceFirst);
                                        params.put("price_next", priceNext);
                                        params.put("distance_first", distanceFirst);
                                        params.put("distance_next", distanceNext);

                                        params.put("fem_only", femOnly);
                                        params.put("distance", distanceStr);

                                        params.put("gcm_id", gcmId);
                                        params.put("token", UserPreferences.getPostCredentials(OrderSummaryActivity.this).get("token").toString());
                                        params.put("userid", UserPreferences.getPostCredentials(OrderSummaryActivity.this).get("userid").toString());

                                        // putAll runs last, so any key in the credentials map
                                        // replaces an earlier entry of the same name, including
                                        // token and userid put just above.
                                        params.putAll(UserPreferences.getPostCredentials(OrderSummaryActivity.this));

                                        Util.logd("distance: " + distanceStr
                                                + ", " + UserPreferences.getPostCredentials(OrderSummaryActivity.this).get("userid")
                                                + ", " + fromLat
                                                + ", " + fromLng
                                                + ", " + toLat
                                                + ", " + toLng
                                                + ", " + location
                                                + ", " + locationDetail
                                                + ", " + price
                                                + ", " + priceFirst
                                                + ", " + priceNext
                                                + ", " + distanceFirst
                                                + ", " + distanceNext);

                                        return params;
                                    }
                                };

                                // A 30 second timeout with one retry; with a backoff multiplier of
                                // 1, Volley doubles the timeout for the retry to 60 seconds.
                                stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));

                                // Sent through the application's shared request queue.
                                GetJekApplication.getRequestQueue(OrderSummaryActivity.this).add(stringRequest);
                            }
                            else {

                                // On the short-token path the button must be brought back here,
                                // since no request runs to do it.
                                orderProgressBar.setVisibility(View.GONE);
                                orderButton.setVisibility(View.VISIBLE);
                                orderButton.setEnabled(true);
                                Toast.makeText(OrderSummaryActivity.this, "Gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();

                            }

                        }
                    });

                    // Runs right after the listener is registered, before the token arrives, so
                    // the button is hidden while the fetch and the request are in progress.
                    orderProgressBar.setVisibility(View.VISIBLE);
                    orderButton.setVisibility(View.GONE);

                }
                else {

                    // Request code 9 marks the sign-up result.
                    startActivityForResult(new Intent(OrderSummaryActivity.this, SignUpActivity.class), 9);
                }
            }
        });

        // Unchecking clears driver as well as hiding the field, but the next button press reads
        // the EditText again.
        specificDriverCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isSpecificDriver = true;
                    driver_value_editText.setVisibility(View.VISIBLE);
                }
                else {
                    isSpecificDriver = false;
                    driver = "";
                    driver_value_editText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private TextView creditTextView;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared global menu, which holds the credit action handled below.
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        // Any other item returns false, so the framework's own handling still applies.
        if (id != R.id.action_credit) {
            return false;
        }

        // This check asks only for a non-empty token, unlike the order button, which asks for more
        // than 10 characters.
        if(UserPreferences.getPostCredentials(OrderSummaryActivity.this).get("token").toString().length() > 0){
            // kredit
            Intent intent=new Intent(OrderSummaryActivity.this, CreditActivity.class);
            // Opens the credit screen without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            // The summary is finished, so going back from CreditActivity does not return to this
            // order.
            finish();
        } else startActivityForResult(new Intent(OrderSummaryActivity.this, SignUpActivity.class), 9);

        return true;
    }

}

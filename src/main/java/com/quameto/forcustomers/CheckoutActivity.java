/*
 * Runs the checkout screen. It keeps the products with a quantity other than "0" from the
 * application-wide list, lets the user pick a destination and a contact phone, then prices and
 * places a delivery order. Picking a destination stores toLat/toLng, and measureDistance sums the
 * route leg distances. Only then is calculateRequest queued; its reply fills price and the tariff
 * fields and enables the order button. The order button first fetches a Firebase instance token
 * into gcmId and then queues orderRequest, whose getParams reads all those fields at send time. A
 * successful order is saved to SharedPreferences, a waiting screen and a countdown service start,
 * and this screen and the catalog are finished.
 */
package com.quameto.forcustomers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.quameto.forcustomers.model.Product;
import com.quameto.forcustomers.service.CountDownService;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    private static final String LAT = "lat";
    private static final String LNG = "lng";
    /**
     * Request code for PickLocationActivity. onActivityResult uses it to store the destination and
     * start the distance measurement.
     */
    private static final int PICK_TO_LOCATION = 2;
    /**
     * Shared by the order button and the credit menu item. onActivityResult has no branch for it,
     * so returning from sign-up only rebuilds calculateRequest.
     */
    private static final int REQUEST_SIGNUP = 9;
    private Toolbar toolbar;

    /**
     * fromLat/fromLng are the pickup point from the intent extras, toLat/toLng the destination
     * from the picker, and lat/lng the device position. A zero destination coordinate is treated
     * as a failed lookup.
     */
    private double fromLat, fromLng, toLat, toLng, lat, lng;
    private String phone, note;
    private String location, locationDetail, locationTo, locationDetailTo;
    /**
     * Sum of price times quantity over all products, computed by the runnable posted in onCreate.
     * The price reply adds it to the shipping price to show the total.
     */
    private int totalProductPrice;

    private EditText toEditText, toDetailEditText, noteEditText, phoneEditText, driver_value_editText;
    private TextView shippingCostTextView, totalPriceTextView, priceTextView, distanceTextView, serviceFeeTextView;
    private ImageButton contactPickButton;
    private Spinner paywithSpinner;

    private ProgressBar orderProgressBar;
    private CardView resultLayout;
    private ProgressWheel progressWheel;
    private CheckBox specificDriverCheckbox;
    Location longestLocation;
    private ArrayList<Product> selectedProducts;
    float previousDistance = 0;
    /**
     * Values of the "location_type" extra returned by PickLocationActivity, compared in
     * onActivityResult.
     */
    private final static int USE_CURRENT_LOCATION = 0;
    private final static int USE_SELECTED_LOCATION = 1;
    private final static int GPS_TURN_ON = 3;
    /**
     * Shipping price string from the last c-getprice1 reply. getParams sends it as both "price"
     * and "total".
     */
    private String price;
    private ProgressDialog progressDialog;

    private JsonObjectRequest measureDistanceRequest;
    /**
     * Route length in metres, summed over the route legs. It is sent in kilometres: legs of 1200
     * and 3450 give 4650, sent as "4.65".
     */
    private long distance;
    private Button orderButton;
    private String url;

    private SharedPreferences sPref;
    /**
     * Built when the activity is constructed, but its getParams and listeners run only when the
     * order button queues it. They therefore read whatever the fields hold at that moment.
     */
    private StringRequest orderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-order1", new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Gson gson = new Gson();
            Util.logd("c-order1 coded response : " + response);

            // The progress bar is swapped back for the button before parsing, so a later parse
            // failure still leaves the button usable.
            orderProgressBar.setVisibility(View.GONE);
            orderButton.setVisibility(View.VISIBLE);

            // The body is passed through Util.decrypt before it is parsed as JSON. Both the raw
            // and the decoded text are logged.
            String decoded_response = Util.decrypt(response);
            Util.logd("c-order1 decoded response : " + decoded_response );

            JSONObject object;
            JSONObject order;
            try {
                object = new JSONObject(decoded_response);
                if(object.getString("response").equals("success")){
                    order = object.getJSONObject("message");
                    String orderid                  = order.getString("orderid");
                    String distance                 = order.getString("distance");
                    String service                  = order.getString("service");
                    String status                   = order.getString("status");
                    String payment_type             = order.getString("payment_type");
                    String payment_status           = order.getString("payment_status");
                    String price                    = order.getString("price");
                    String lat_from                 = order.getString("lat_from");
                    String lng_from                 = order.getString("lng_from");
                    String lat_to                   = order.getString("lat_to");
                    String lng_to                   = order.getString("lng_to");
                    String location_from            = order.getString("location_from");
                    String location_detail_from     = order.getString("location_detail_from");
                    String location_to              = order.getString("location_to");
                    String location_detail_to       = order.getString("location_detail_to");
                    String date_insert              = order.getString("date_insert");

                    // "order_info" holds only the id of the active order. The details go to a
                    // separate file per order named "order_info_" plus the id; for order 57 that
                    // is "order_info_57".
                    sPref = getSharedPreferences("order_info", MODE_PRIVATE);
                    SharedPreferences.Editor sEditor = sPref.edit();
                    sEditor.putString("active_orderId", orderid);
                    // commit writes synchronously, so the values are stored before the waiting
                    // screen and the service are started below.
                    sEditor.commit();

                    //put all info
                    SharedPreferences.Editor orderInfo = getSharedPreferences("order_info_"+orderid, MODE_PRIVATE).edit();
                    orderInfo.putString("orderId", orderid);
                    orderInfo.putString("distance", distance);
                    orderInfo.putString("status", status);
                    orderInfo.putString("paymentType", payment_type);
                    orderInfo.putString("paymentStatus", payment_status);
                    orderInfo.putString("price", price);
                    orderInfo.putString("fromLat", lat_from);
                    orderInfo.putString("fromLng", lng_from);
                    orderInfo.putString("toLat", lat_to);
                    orderInfo.putString("toLng", lng_to);
                    orderInfo.putString("location", location_from);
                    orderInfo.putString("locationDetail", location_detail_from);
                    orderInfo.putString("locationTo", location_to);
                    orderInfo.putString("locationDetailTo", location_detail_to);
                    orderInfo.putString("service", service);
                    orderInfo.putString("insertDate", date_insert);
                    orderInfo.commit();

                    Util.logd("status "+ status);

                    Intent intent = new Intent(CheckoutActivity.this, WaitingActivity.class);
                    // Only the selected products (quantity not "0") are passed on, serialised by
                    // Gson as a JSON array.
                    intent.putExtra("product", gson.toJson(selectedProducts));
                    startActivity(intent);

                    Intent countdown_service = new Intent(CheckoutActivity.this, CountDownService.class);
                    startService(countdown_service); // menjalankan countdownservice

                    // Both this screen and the catalog screen are finished, so neither remains on
                    // the back stack behind the waiting screen.
                    CheckoutActivity.this.finish();
                    CatalogActivity.getInstance().finish();

                }
                else {
                    // Any non-success reply shows its "message" text. Closing the dialog, by
                    // button or by cancelling, finishes this screen. The exact text "session not
                    // found" also ends the stored session.
                    final String message = object.getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
                    builder.setTitle("Gagal");
                    builder.setMessage(message);
                    builder.setNeutralButton("Tutup", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            CheckoutActivity.this.finish();
                            if(message.equals("session not found")){
                                UserPreferences.endSession(CheckoutActivity.this);
                            }
                        }
                    });
                    // Cancelling (back key or a touch outside) repeats the button's handling, so
                    // the screen closes either way.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CheckoutActivity.this.finish();
                            if(message.equals("session not found")){
                                UserPreferences.endSession(CheckoutActivity.this);
                            }
                        }
                    });
                    builder.show();
                }
            } catch (JSONException e) {
                // A malformed reply is only printed. The button is already visible again, so the
                // user can retry.
                e.printStackTrace();
            }

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On a network error or timeout, the button is restored and re-enabled for another
            // attempt.
            orderButton.setVisibility(View.VISIBLE);
            orderButton.setEnabled(true);
            orderProgressBar.setVisibility(View.GONE);
            error.printStackTrace();
        }
    }){
        @Override
        protected Map<String, String> getParams() {
            Gson gson = new Gson();
            Util.logd("checkout activity kirim data");

            // Distance in kilometres as text, e.g. 4650 metres gives "4.65".
            String d = "" + ((double)distance/1000);
            Util.logd("CheckoutActivity userid value " + UserPreferences.getPostCredentials(CheckoutActivity.this).get("userid").toString() );
            Util.logd("CheckoutActivity gcm_id value " + gcmId);
            Util.logd("CheckoutActivity json product " + gson.toJson(GetJekApplication.allProducts) );
            Util.logd("CheckoutActivity fem_onlyvalue : 0");
            Util.logd("CheckoutActivity payment_type value : " + (1-paywithSpinner.getSelectedItemPosition()) );
            Util.logd("CheckoutActivity payment_status value : 0" );
            Util.logd("CheckoutActivity price value : " + price);
            Util.logd("CheckoutActivity lat_from value : " + fromLat );
            Util.logd("CheckoutActivity lng_from value : " + fromLng );
            Util.logd("CheckoutActivity lat_to value : " + toLat );
            Util.logd("CheckoutActivity lng_to value : " + toLng );
            Util.logd("CheckoutActivity location_from value : " + location );
            Util.logd("CheckoutActivity location_detail_from value : " + locationDetail );
            Util.logd("CheckoutActivity location_to value : " + locationTo );
            Util.logd("CheckoutActivity location_detail_to value : " + locationDetailTo );
            Util.logd("CheckoutActivity price_first value : " + priceFirst );
            Util.logd("CheckoutActivity price_next value : " + priceNext );
            Util.logd("CheckoutActivity distance_first value : " + distanceFirst );
            Util.logd("CheckoutActivity distance_next value : " + distanceNext );
            Util.logd("CheckoutActivity distance value : " + d );
            Util.logd("CheckoutActivity product value : " + gson.toJson(selectedProducts) );
            Util.logd("CheckoutActivity userid value : " + UserPreferences.getPostCredentials(CheckoutActivity.this).get("userid").toString() );
            Util.logd("CheckoutActivity total value : " + price);

            Map<String,String> params = new HashMap<String,String>();

            // The server value is 1 minus the spinner position: position 0 sends "1" and position
            // 1 sends "0".
            params.put("payment_type", ""+(1-paywithSpinner.getSelectedItemPosition()) );
            params.put("payment_status", "" + 0);
            // Both keys carry the shipping price from the c-getprice1 reply.
            params.put("price", price);
            params.put("total", price);
            params.put("phone", phone);
            params.put("lat_from", ""+fromLat);
            params.put("lng_from", ""+fromLng);
            params.put("lat_to", ""+toLat);
            params.put("lng_to", ""+toLng);
            params.put("location_from", location);
            params.put("location_detail_from", locationDetail);
            params.put("location_to", locationTo);
            params.put("location_detail_to", locationDetailTo);
            params.put("note", note);

            // The driver value is sent only while the checkbox is checked. The click handler
            // copies it from driver_value_editText just before sending.
            if(isSpecificDriver) {
                Util.logd("to driver : "+ driver);
                params.put("driver", driver);
            }

            // Tariff values returned by the last c-getprice1 reply, sent back unchanged.
            params.put("price_first", priceFirst);
            params.put("price_next", priceNext);
            params.put("distance_first", distanceFirst);
            params.put("distance_next", distanceNext);
            // Filled by the Firebase callback just before this request is queued.
            params.put("gcm_id", gcmId);

            params.put("distance", d);
            params.put("fem_only", "0");

            // Unlike the price request, which sends every product, this sends only the products
            // with a quantity other than "0".
            params.put("product", gson.toJson(selectedProducts));

            params.put("token", UserPreferences.getPostCredentials(CheckoutActivity.this).get("token").toString());
            params.put("userid", UserPreferences.getPostCredentials(CheckoutActivity.this).get("userid").toString());
            // putAll runs last, so any key in the credentials map, including token and userid,
            // overwrites an entry of the same name put above.
            params.putAll(UserPreferences.getPostCredentials(CheckoutActivity.this));
            return params;
        }
        // Replaces each null value with an empty string in the same map and returns it. Replacing
        // the value of an existing key while iterating does not change the map's structure.
        private Map<String,String> checkParams(Map<String,String> map){
            for(Map.Entry<String,String> entry : map.entrySet()){
                if(entry.getValue()==null){
                    map.put(entry.getKey(), "");
                }
            }
            return map;
        }
    };

    /**
     * Starts empty and is replaced by the Firebase instance token on each order attempt.
     */
    private String gcmId = "";
    /**
     * Rebuilt on every onActivityResult call. Only measureDistance queues it, once a distance is
     * known.
     */
    private StringRequest calculateRequest;
    private int counter = 1;
    private boolean isTimerRun, isBroke;
    private String priceFirst, priceNext, distanceFirst, distanceNext;
    /**
     * Cleared when the checkbox is unchecked, and reassigned from the edit text on every order
     * click.
     */
    private String driver = "";
    private boolean isSpecificDriver;
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back key.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        ((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("PERIKSA");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The device position comes from application state. A value of 0 means it is unknown, and
        // a fixed fallback coordinate is used instead.
        lat = GetJekApplication.currentLat ==0? -3.298231 : GetJekApplication.currentLat;
        lng = GetJekApplication.currentLng ==0? 114.586907 : GetJekApplication.currentLng;

        // Pickup coordinates default to 0 when the extras are missing.
        fromLat = getIntent().getDoubleExtra("fromLat", 0);
        fromLng = getIntent().getDoubleExtra("fromLng", 0);
        location = getIntent().getStringExtra("name");
        locationDetail = getIntent().getStringExtra("location");
        selectedProducts = new ArrayList<Product>();
        for (Product product : GetJekApplication.allProducts){
            Util.logd("all id: "+product.getProduct_id());
            Util.logd("all price: "+product.getProduct_price());
            Util.logd("all quantity: "+product.getProduct_qty());
            // Quantities are compared as strings, so only the exact text "0" excludes a product.
            if(!product.getProduct_qty().equals("0")){
                selectedProducts.add(product);
            }
        }
        Util.logd("lng : "+lng + ", fromLng : "+fromLng);
        Util.logd("selectedProducts size "+selectedProducts.size());
        for (Product product : selectedProducts){
            Util.logd("id: "+product.getProduct_id());
            Util.logd("price: "+product.getProduct_price());
            Util.logd("quantity: "+product.getProduct_qty());
        }
        resultLayout = (CardView) findViewById(R.id.checkout_result_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.checkout_progress_wheel);
        progressWheel.setVisibility(View.GONE);

        toEditText = (EditText) findViewById(R.id.checkout_to_editText);
        // Both a click and gaining focus open the picker, centred on the current position, so the
        // destination text is never typed in directly.
        toEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                intent.putExtra(LAT, lat);
                intent.putExtra(LNG, lng);
                startActivityForResult(intent, PICK_TO_LOCATION);
            }
        });
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                    intent.putExtra(LAT, lat);
                    intent.putExtra(LNG, lng);
                    startActivityForResult(intent, PICK_TO_LOCATION);
                }
            }
        });


        toDetailEditText = (EditText) findViewById(R.id.checkout_to_detail_editText);
        noteEditText = (EditText) findViewById(R.id.checkout_note_value_editText);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        distanceTextView = (TextView) findViewById(R.id.checkout_total_distance_textView);
        priceTextView = (TextView) findViewById(R.id.checkout_product_price_textView);
        shippingCostTextView = (TextView) findViewById(R.id.checkout_shipping_cost_textView);
        totalPriceTextView = (TextView) findViewById(R.id.checkout_total_price_textView);
        serviceFeeTextView = (TextView) findViewById(R.id.checkout_service_fee_textView);

        phoneEditText = (EditText) findViewById(R.id.checkout_to_phone_editText);
        contactPickButton = (ImageButton) findViewById(R.id.contact_pickButton);

        paywithSpinner = (Spinner) findViewById(R.id.checkout_paywith_spinner);
        specificDriverCheckbox = (CheckBox) findViewById(R.id.specificDriverCheckbox);
        driver_value_editText = (EditText) findViewById(R.id.driver_value_editText);

        // Opens the contacts picker limited to phone entries. Request code 5 is handled in
        // onActivityResult.
        contactPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(i, 5);
            }
        });

        Util.checkDeposit(CheckoutActivity.this, null);

        // Posted to priceTextView so it runs on the UI thread after the view is attached. Example:
        // 2 × 15000 plus 1 × 8000 gives 38000. Products with quantity 0 add nothing, and a price
        // or quantity that is not numeric throws in Integer.parseInt.
        Runnable updatePriceRunnable = new Runnable() {
            @Override
            public void run() {
                totalProductPrice = 0;
                for (Product p : GetJekApplication.allProducts) {
                    int pr = Integer.parseInt(p.getProduct_price())*Integer.parseInt(p.getProduct_qty());
                    totalProductPrice+= pr;
                }

                String formattedTotal = Util.convertToMoneyFormat(""+totalProductPrice);
                priceTextView.setText(getString(R.string.label_product_price) + " " + formattedTotal );
                totalPriceTextView.setText(formattedTotal);

            }
        }; priceTextView.post(updatePriceRunnable);

        orderProgressBar = (ProgressBar) findViewById(R.id.checkout_order_progressBar);
        orderProgressBar.setVisibility(View.GONE);
        orderButton = (Button) findViewById(R.id.checkout_order_button);
        // The button stays disabled until a price reply arrives, so an order always carries a
        // price and tariff values.
        orderButton.setEnabled(false);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires at least three characters in both the destination detail and the phone
                // field. Otherwise a validation dialog is shown and nothing is sent.
                if(toDetailEditText.getText().length()>=3 && phoneEditText.getText().length()>=3){
                    driver = driver_value_editText.getText().toString();
                    // A token longer than 10 characters counts as signed in. Otherwise the sign-up
                    // screen opens instead of sending the order.
                    if(UserPreferences.getPostCredentials(CheckoutActivity.this).get("token").toString().length()>10) {
                        orderProgressBar.setVisibility(View.VISIBLE);
                        orderButton.setVisibility(View.GONE);
                        // The form values are copied into fields here because orderRequest's
                        // getParams reads the fields, not the views.
                        locationTo = toEditText.getText().toString();
                        locationDetailTo = toDetailEditText.getText().toString();
                        phone = phoneEditText.getText().toString();
                        note = noteEditText.getText().toString();
                        // The token is fetched asynchronously. The order is queued only from this
                        // callback, and a failure restores the button.
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(Task<InstanceIdResult> task) {
                                        if (!task.isSuccessful()) {
                                            Util.logd(task.getException().toString());
                                            orderProgressBar.setVisibility(View.GONE);
                                            orderButton.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        gcmId = task.getResult().getToken();
                                        Util.logd("fcm token " + gcmId);
                                        // A token of 20 characters or fewer is rejected with a
                                        // toast, and the button is re-enabled.
                                        if (gcmId.length() > 20) {
                                            // 30-second timeout, one retry, backoff multiplier 1.
                                            orderRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
                                            Volley.newRequestQueue(CheckoutActivity.this).add(orderRequest);
                                        } else {
                                            orderProgressBar.setVisibility(View.GONE);
                                            orderButton.setVisibility(View.VISIBLE);
                                            orderButton.setEnabled(true);
                                            Toast.makeText(CheckoutActivity.this, "Gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {
                        startActivityForResult(new Intent(CheckoutActivity.this, SignUpActivity.class), REQUEST_SIGNUP);

                    }
                } else {
                    new AlertDialog.Builder(CheckoutActivity.this)
                            .setTitle( "Validasi")
                            .setMessage( "Mohon lengkapi form dengan isian yang valid" )
                            .setNeutralButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing and dismiss dialog
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });

        // Checking shows the driver field and flags the driver for getParams. Unchecking hides it
        // and clears the value.
        specificDriverCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    isSpecificDriver = true;
                    driver_value_editText.setVisibility(View.VISIBLE);
                } else {
                    isSpecificDriver = false;
                    driver = "";
                    driver_value_editText.setVisibility(View.GONE);
                }
            }
        });

    }

    public void onResume() {
        super.onResume();
    }
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recreated on every activity result, including the contact and sign-up returns. It is
        // only sent from measureDistance, after the distance has been summed.
        calculateRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-getprice1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // progressDialog is created in measureDistance, the only path that queues this
                // request.
                progressDialog.dismiss();
                String decoded_response = Util.decrypt(response);
                Util.logd("c-getprice1 decoded response : " + decoded_response );

                JSONObject object;
                JSONObject message;
                try {
                    object = new JSONObject(decoded_response);
                    message = object.getJSONObject("message");
                    // These values are kept in fields for orderRequest to send back with the
                    // order.
                    price = message.getString("price");
                    String service_fee = message.getString("service_fee");
                    priceFirst = message.getString("price_first");
                    priceNext = message.getString("price_next");
                    distanceFirst = message.getString("distance_first");
                    distanceNext = message.getString("distance_next");

                    String formattedPrice = Util.convertToMoneyFormat(price);
                    // Integer.parseInt needs price as whole-number text. Example: 38000 of
                    // products plus 12000 shipping shows 50000.
                    String totalPrice = Util.convertToMoneyFormat(""+(totalProductPrice+Integer.parseInt(price)));
                    String serviceFeeFormatted = Util.convertToMoneyFormat(service_fee);
                    shippingCostTextView.setText(getString(R.string.label_shipping_cost) + " " + formattedPrice);
                    totalPriceTextView.setText(totalPrice);
                    serviceFeeTextView.setText(serviceFeeFormatted);

                    // Enabling the button here lets an order go out only after a successful price
                    // reply.
                    orderButton.setEnabled(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Gson gson = new Gson();
                Map<String,String> params = new HashMap<String,String>();
                // Kilometres derived from the metre sum, with the full product list, including
                // zero quantities, as JSON.
                params.put("distance", ""+((double)distance/1000));
                params.put("product", gson.toJson(GetJekApplication.allProducts));
                Util.logd("JSON : " + gson.toJson(GetJekApplication.allProducts));
                params.putAll(UserPreferences.getPostCredentials(CheckoutActivity.this));
                return params;
            }
        };

        switch (requestCode){
            case PICK_TO_LOCATION : if(resultCode == RESULT_OK){
                toEditText.setText(data.getStringExtra("location_name"));
                // A missing type defaults to the current position. A type that matches neither
                // constant leaves the previous destination unchanged.
                if(data.getIntExtra("location_type", USE_CURRENT_LOCATION) == USE_CURRENT_LOCATION) { //current location
                    toLat = lat;
                    toLng = lng;
                    Util.logd("CURRENT tolat " + toLat +", "+ toLng);
                } else if(data.getIntExtra("location_type", USE_SELECTED_LOCATION) == USE_SELECTED_LOCATION) { //specified location
                    toLat = data.getDoubleExtra("lat", 0);
                    toLng = data.getDoubleExtra("lng", 0);
                    Util.logd("SELECTED tolat " + toLat +", "+ toLng);
                }
                // A zero on either axis is treated as a failed lookup. The retry button reopens
                // the picker without the LAT/LNG extras.
                if(toLat!=0 && toLng!=0){
                    measureDistance();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Galat");
                    builder.setMessage("Gagal mengambil informasi lokasi. Aktifkan GPS Anda dan coba lagi");
                    builder.setPositiveButton("Coba lagi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                            startActivityForResult(intent, PICK_TO_LOCATION);
                        }
                    });
                    builder.setNegativeButton("Batalkan", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            }
                break;
            // Contact pick: the returned URI is queried and the number from the first row goes
            // into the phone field. Any exception, such as an empty or null cursor, is only
            // printed.
            case 5 : if(resultCode == RESULT_OK)
            {
                if(resultCode == RESULT_OK){
                    try {
                        Uri contacts = data.getData();
                        Cursor cursor = getContentResolver().query(contacts, null, null, null, null);
                        cursor.moveToFirst();
                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        String number = cursor.getString(phoneIndex);
                        String name = cursor.getString(nameIndex);
                        phoneEditText.setText(number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
                break;
        }


    }

    public void measureDistance(){

        // The dialog stays up across both requests. It is dismissed by the price reply or by any
        // failure along the way.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Menghitung jarak");
        progressDialog.show();
        // Driving route that avoids tolls, from the pickup point to the destination. The key is
        // read from the browser_key string resource.
        String requestUrl = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key=" +
                ""+getString(R.string.browser_key) +
                "&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
        Util.logd("url: "+requestUrl);
        measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Util.logd("json: "+response.toString());
                try {
                    distance = 0;
                    // Only the first route is used, and its legs' "distance.value" entries are
                    // added up in metres.
                    JSONArray legs = response.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
                    for (int i=0; i<legs.length(); i++) {
                        distance += legs.getJSONObject(i).getJSONObject("distance").getLong("value");
                    }

                    // The price request is queued only after distance is set, because its
                    // getParams reads that field.
                    calculateRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
                    Volley.newRequestQueue(CheckoutActivity.this).add(calculateRequest);
                    // Shown in kilometres, e.g. 4650 metres gives "Jarak : 4.65 km".
                    distanceTextView.setText("Jarak : " + ((double)distance/1000) + " km");
                } catch (JSONException e) {
                    // When parsing fails, no price request is sent, so the order button keeps its
                    // previous state.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
            }
        });

        // Sent as a POST with no body, using the same 30-second, one-retry policy as the other
        // requests.
        measureDistanceRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1));
        Volley.newRequestQueue(this).add(measureDistanceRequest);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_credit :
                // Any non-empty token counts here. With one, the credit screen opens without
                // animation. Otherwise the sign-up screen opens with the same request code used by
                // the order button.
                if(UserPreferences.getPostCredentials(this).get("token").toString().length()>0){
                    Intent intent = new Intent(this, CreditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                } else {
                    startActivityForResult(new Intent(CheckoutActivity.this, SignUpActivity.class), REQUEST_SIGNUP);
                }
                return true;
        }
        // Items other than the credit action are reported as not handled here.
        return false;
    }

}

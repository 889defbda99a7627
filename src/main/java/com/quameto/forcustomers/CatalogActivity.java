/*
 * Shows one partner's product catalog as swipeable category tabs and starts checkout for the
 * chosen products. onCreate reads the partner's id, name, location, coordinates and open flag from
 * the intent, fills the header and binds an empty pager; getCategory then posts to the server and,
 * once the decrypted reply arrives, replaces the pager adapter with one holding a tab per
 * category. The checkout button reads the shared GetJekApplication.allProducts list, which
 * onDestroy clears, and opens CheckoutActivity only when some product has a non-zero quantity and
 * the partner is open. The static singleton exposes the most recently created instance.
 */
package com.quameto.forcustomers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.quameto.forcustomers.adapter.CategoryPagerAdapter;
import com.quameto.forcustomers.model.Category;
import com.quameto.forcustomers.model.Product;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends AppCompatActivity {
    public static final int CATEGORY = 3;
    public static final int MODE_MERCHANT_PRODUCTS = 3;
    public static final int NEARBY = 2;
    /**
     * Assigned in onCreate, so getInstance returns null until an instance has been created and the
     * latest one afterwards.
     */
    private static CatalogActivity singleton;
    private RelativeLayout resultLayout;
    private TextView distanceTextView;
    private TextView locationTextView;
    private Button checkoutButton;
    private ProgressBar orderProgressBar;
    private ViewPager pager;
    private CategoryPagerAdapter adapter;
    private SlidingTabLayout tabs;
    private Toolbar toolbar;
    /**
     * Filled by getCategory; its size becomes numboftabs, the tab count handed to the pager
     * adapter.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private String location;
    private String name;
    private String partnerId;
    private String partnerName;
    private String categoryId = "";
    private int categoryPos;

    private Double lat;
    private Double lng;

    private double fromLat;
    private double fromLng;
    /**
     * Open flag from the intent, kept as a string: "1" means open, and "0" brings up the closed
     * dialog at checkout.
     */
    private String isOpen;

    private int numboftabs;

    /**
     * Posts the partner id plus the stored user credentials, decrypts the reply and turns each
     * entry of its message array into a Category appended to categories. It then builds a new
     * pager adapter with the resulting tab count and re-attaches the sliding tabs, replacing the
     * pager bound in onCreate. A JSON error or network failure is only logged and leaves the pager
     * as it was.
     */
    public void getCategory() {

        StringRequest request = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-productcat", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Util.logd("c-productCat code response : " + response);
                response = Util.decrypt(response);
                Util.logd("c-productCat decoded response : " + response);
                try {
                    Util.logd("catalogactivity masuk try awal");
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray jsonArrayMessage = jsonObj.getJSONArray("message");
                    for (int i = 0; i < jsonArrayMessage.length(); i++) {
                        JSONObject temp = jsonArrayMessage.getJSONObject(i);
                        String name = temp.getString("name");
                        String id = temp.getString("category_id");
                        // The picture value is prefixed with baseUrl, e.g. uploads/a.png becomes
                        // baseUrl followed by uploads/a.png.
                        String pic = Constants.baseUrl + temp.getString("picture");
                        Category category = new Category(id, name, pic);
                        categories.add(category);
                        Util.logd("catalogactivity masuk for awal");
                    }
                    numboftabs = categories.size();

                    adapter = new CategoryPagerAdapter(getSupportFragmentManager(), partnerId, partnerName, categories, isOpen, numboftabs);
                    pager.setAdapter(adapter);
                    tabs.setDistributeEvenly(true);

                    tabs.setBackgroundColor(getResources().getColor(R.color.white));

                    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                        @Override
                        public int getIndicatorColor(int position) {
                            return getResources().getColor(R.color.black);
                        }
                    });


                    tabs.setViewPager(pager);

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
                Util.logd("partnerId " + partnerId);
                params.put("partner", partnerId);
                // Credentials are merged after the partner key, so a credential stored under the
                // key partner would overwrite it.
                params.putAll(UserPreferences.getPostCredentials(CatalogActivity.this));
                return params;
            }
        };
        // A new Volley queue is created for this request instead of using the shared
        // GetJekApplication queue that BelanjaActivity uses.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);

    }

    public static CatalogActivity getInstance() {
        return singleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stored before anything else so getInstance can return this activity while it is still
        // being set up.
        singleton = this;
        setContentView(R.layout.activity_catalog);
        resultLayout = (RelativeLayout) findViewById(R.id.order_result_layout);
        distanceTextView = (TextView) findViewById(R.id.catalog_order_distance_textView);
        locationTextView = (TextView) findViewById(R.id.catalog_order_location_textView);
        locationTextView.setSelected(true);
        locationTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        checkoutButton = (Button) findViewById(R.id.catalog_to_nota_button);
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        partnerName = getIntent().getStringExtra("name");
        partnerId = getIntent().getStringExtra("partner_id");
        //set toolbar logo
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        isOpen = getIntent().getStringExtra("isOpen");
        name = getIntent().getStringExtra("name");
        location = getIntent().getStringExtra("location");
        // lat and lng arrive as strings and must parse as numbers, e.g. "-6.2" becomes -6.2; a
        // missing or non-numeric extra makes Double.parseDouble throw and onCreate fail.
        fromLat = Double.parseDouble(getIntent().getStringExtra("lat"));
        fromLng = Double.parseDouble(getIntent().getStringExtra("lng"));

        // Runs asynchronously; the empty adapter bound further below is shown until the response
        // replaces it.
        getCategory();

        locationTextView.setText(location);
        // isOpen must be present; "1" shows a green BUKA label and any other value a red TUTUP
        // label.
        if (isOpen.equals("1")) {
            distanceTextView.setBackgroundColor(getResources().getColor(R.color.green_dark));
            distanceTextView.setText("BUKA");
        } else {
            distanceTextView.setBackgroundColor(getResources().getColor(R.color.closeRed));
            distanceTextView.setText("TUTUP");
        }

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anggap belanjaan kosong
                boolean isCartExists = false;

                // Cek apakah benar kosong
                for (Product mProduct : GetJekApplication.allProducts) {
                    if (!mProduct.getProduct_qty().equals("0")) {
                        isCartExists = true;
                        break;
                    }
                }

                // When the cart is empty and the partner is closed, both blocks run, and the
                // closed title and message, set last, are the ones shown.
                if (!(isCartExists) || !(isOpen.equals("1"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                    if (!isCartExists) {
                        builder.setTitle("Belanja Kosong");
                        builder.setMessage("Anda belum menambah apapun.");
                    }
                    if (isOpen.equals("0")) {
                        builder.setTitle("Merchant Tutup");
                        builder.setMessage("Mohon maaf, silakan coba pesan di lain waktu");
                    }
                    builder
                            .setNegativeButton("Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    ;
                    builder.show();
                } else {
                    // orderProgressBar is looked up after this listener is set, but it is only
                    // read on click, once onCreate has finished.
                    orderProgressBar.setVisibility(View.VISIBLE);
                    checkoutButton.setVisibility(View.GONE);
                    Intent intent = new Intent(CatalogActivity.this, CheckoutActivity.class);
                    intent.putExtra("partnerId", partnerId);
                    intent.putExtra("name", name);
                    // The coordinates are passed on as doubles, not as the strings this activity
                    // received.
                    intent.putExtra("fromLat", fromLat);
                    intent.putExtra("fromLng", fromLng);
                    intent.putExtra("location", location);
                    startActivity(intent);
                    orderProgressBar.setVisibility(View.GONE);
                    checkoutButton.setVisibility(View.VISIBLE);
                }
            }
        });

        orderProgressBar = (ProgressBar) findViewById(R.id.catalog_order_progressBar);
        orderProgressBar.setVisibility(View.GONE);

        // numboftabs is still 0 and categories is empty here, because Volley delivers the response
        // on the main thread only after onCreate returns, so the pager starts with no tabs.
        adapter = new CategoryPagerAdapter(getSupportFragmentManager(), partnerId, partnerName, categories, isOpen, numboftabs);
        pager.setAdapter(adapter);
        tabs.setDistributeEvenly(true);

        tabs.setBackgroundColor(getResources().getColor(R.color.white));

        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.black);
            }
        });
        tabs.setViewPager(pager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_credit:
                Map<String, String> postCredentials = UserPreferences.getPostCredentials(CatalogActivity.this);
                // A non-empty stored token opens CreditActivity and finishes this screen;
                // otherwise SignUpActivity is started with request code 9.
                if (postCredentials.get("token").toString().length() > 0) {
                    Intent intent = new Intent(CatalogActivity.this, CreditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(CatalogActivity.this, SignUpActivity.class);
                    startActivityForResult(intent, 9);
                }
                break;
            default:
                // Other items are left unhandled by returning false.
                return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared product list that the checkout check reads, so quantities chosen here
        // do not carry into the next catalog that is opened.
        GetJekApplication.allProducts.clear();
    }

}

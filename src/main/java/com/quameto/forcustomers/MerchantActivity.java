/*
 * Lists merchant partners for one category in a single-column grid. On create it shows a list
 * taken from GetJekApplication.listOfPartnerList at the position passed in the intent. A
 * pull-to-refresh resets page to 1 and calls getFoodAll, which posts location, radius, category
 * and page and swaps in the partners from the reply. The scroll listener allows pulling only while
 * the grid is at its top. The response and error listeners stop the refresh spinner, hide the
 * progress wheel and show the error layout, but the error layout only for page 1. The toolbar
 * credit action leads to sign-up when no token is stored.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quameto.forcustomers.adapter.ListViewAdapter;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantActivity extends AppCompatActivity {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // foods list will be in grid format
    private GridView foodListView;
    private ListViewAdapter adapter;
    private ArrayList<Map<String, String>> list;

    private Spinner viewbySpinner;

    private LinearLayout errorLayout;
    private TextView errorTextView;

    /**
     * Sent as the "radius" parameter in each request; this class never changes it from 10.
     */
    private int radius = 10;
    /**
     * Filled from GetJekApplication inside getParams when the request is sent, not when the
     * activity starts.
     */
    private double lat, lng;
    /**
     * Page number sent to the server; the refresh sets it back to 1 before each request, and the
     * error layout appears only when it is 1.
     */
    private int page = 1;
    private boolean isTimerRun;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressWheel foodProgressWheel;

    private int preLast;

    private OnFragmentInteractionListener mListener;

    private RelativeLayout sarankanLayout;
    private Toolbar toolbar;
    /**
     * Position in GetJekApplication.listOfPartnerList whose list seeds the grid; it comes from the
     * "selectedCategoryPosition" extra.
     */
    private int index = 0;
    /**
     * Read from the "categoryId" extra and sent unchanged as "category_id".
     */
    private String categoryId;

    /**
     * Display modes passed to ListViewAdapter; this activity uses MODE_MERCHANT_NEARBY both for
     * the cached list and for refreshed results.
     */
    public static final int MODE_MERCHANT_CATEGORY = 0;
    public static final int MODE_MERCHANT_NEARBY = 1;

    // code to get nearby partners from server
    private void getFoodAll() {
        // Posts the location, radius, category and page. Partners from the reply fill a new list,
        // then the grid is rebuilt from it.
        StringRequest foodRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnernearby",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                        String decodedResponse;

                        // The spinner is stopped first, so it ends whatever the reply holds.
                        swipeRefresh.setRefreshing(false);
                        Util.logd("merchantactivity c-partnernearby code response : " + rawResponse);
                        decodedResponse = Util.decrypt(rawResponse);
                        Util.logd("merchantactivity c-partnernearby decoded response : " + decodedResponse);


                        try {
                            JSONObject jObj = new JSONObject(decodedResponse);
                            // Only a "success" reply with a non-null "message" array replaces the
                            // list. Anything else keeps the previous list and shows the error
                            // layout on page 1.
                            if (jObj.getString("response").equals("success") && !jObj.isNull("message")) {

                                // Successfully fetched the partners
                                JSONArray partners = jObj.getJSONArray("message");

                                // A new list, so the reply replaces the partners shown and the cached
                                // category list in GetJekApplication.listOfPartnerList stays as is.
                                list = new ArrayList<>();
                                // Each key is read with getString, which throws JSONException when
                                // the key is missing. The loop then stops and the catch runs, and
                                // the list keeps the partners added before that entry, which the
                                // code after the catch still shows.
                                for (int x = 0; x < partners.length(); x++) {
                                    JSONObject partner = partners.getJSONObject(x);

                                    // read the keys
                                    String id = partner.getString("id");
                                    String name = partner.getString("name");
                                    String picture = partner.getString("picture");
                                    String userId = partner.getString("userid");
                                    String location = partner.getString("location");
                                    String isOpen = partner.getString("isOpen");
                                    // These strings shadow the double fields lat and lng, so
                                    // reading a partner's position leaves the request coordinates
                                    // untouched.
                                    String lat = partner.getString("lat");
                                    String lng = partner.getString("lng");

                                    Map<String, String> foodPartner = new HashMap<>();
                                    foodPartner.put("name", name);
                                    foodPartner.put("picture", picture);
                                    foodPartner.put("userId", userId);
                                    foodPartner.put("lat", lat);
                                    foodPartner.put("lng", lng);
                                    foodPartner.put("location", location);
                                    foodPartner.put("isOpen", isOpen);

                                    // finally add this partner to the list
                                    list.add(foodPartner);
                                    Util.logd("adding a parner at " + lat + ", " + lng);
                                }
                                errorLayout.setVisibility(View.GONE);

                            } else {
                                swipeRefresh.setRefreshing(false);

                                if (page == 1) {
                                    errorLayout.setVisibility(View.VISIBLE);
                                }

                                foodProgressWheel.setVisibility(View.GONE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeRefresh.setRefreshing(false);

                            if (page == 1) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }

                            foodProgressWheel.setVisibility(View.GONE);

                        } // try catch

                        // show the list in the grid view
                        foodListView.setVisibility(View.VISIBLE);
                        foodProgressWheel.setVisibility(View.GONE);

                        // The adapter is rebuilt in MODE_MERCHANT_NEARBY, matching onCreate, so
                        // the grid shows the full accumulated list.
                        adapter = new ListViewAdapter(MerchantActivity.this, list, MODE_MERCHANT_NEARBY);
                        foodListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.logd("gagal bro");
                foodProgressWheel.setVisibility(View.GONE);

                if (page == 1) {
                    errorLayout.setVisibility(View.VISIBLE);
                }

                swipeRefresh.setRefreshing(false);

                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The user's current location; if either coordinate is exactly 0.0, fixed
                // fallback coordinates are used.
                lat = GetJekApplication.currentLat;
                lng = GetJekApplication.currentLng;
                if ((lat == 0.0) || (lng == 0.0)) {
                    lat = -3.298231;
                    lng = 114.586907;
                }

                // server will handle the pagination
                params.put("lat", Double.toString(lat));
                params.put("lng", Double.toString(lng));
                // radius is sent as a decimal string, in km.
                params.put("radius", radius + "");
                params.put("category_id", categoryId);
                params.put("page", page + "");

                // The values from UserPreferences.getUserLocation are only written to the log, not
                // sent.
                Util.logd("connect params: page " + page + " " + Double.toString(lat) + ", "
                        + Double.toString(lng) + ", " + radius + " , "
                        + UserPreferences.getUserLocation(MerchantActivity.this).get("lat") + ", " + UserPreferences.getUserLocation(MerchantActivity.this).get("lng"));

                return params;
            }
        };

        // Each attempt may wait 30 s before timing out, with Volley's default retry count and
        // backoff multiplier.
        foodRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // adding a timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Util.logd("merchantactivity " +  Constants.baseUrl + "c-partnernearby");

        // Volley.newRequestQueue creates and starts a new queue on each call, unlike MenuActivity,
        // which sends through GetJekApplication's queue.
        Volley.newRequestQueue(this).add(foodRequest);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_food);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        Util.logd("masuk akhirnya");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("MAKANAN");
        ((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        sarankanLayout = (RelativeLayout) findViewById(R.id.sarankan);




        sarankanLayout.setVisibility(View.VISIBLE);

        // A missing "selectedCategoryPosition" extra gives 0, so the first cached list is shown.
        index = getIntent().getIntExtra("selectedCategoryPosition", 0);
        categoryId = getIntent().getStringExtra("categoryId");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.food_swipeRefresh);
        viewbySpinner = (Spinner) findViewById(R.id.food_viewby_spinner);
        foodListView = (GridView) findViewById(R.id.food_nearby_listView); // find the list view
        // One column makes the grid lay out like a vertical list.
        foodListView.setNumColumns(1);
        foodProgressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        // The wheel starts hidden, and the request listeners only ever hide it.
        foodProgressWheel.setVisibility(View.GONE);

        sarankanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent suggestIntent = new Intent(MerchantActivity.this, SarankanActivity.class);
                startActivity(suggestIntent);
            }
        });



        // pull-to-refresh is only enabled while the list is scrolled to the top
        foodListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback, so the refresh gesture is switched off as soon as
                // the first row leaves the top edge.
                if (listIsAtTop())
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }

            private boolean listIsAtTop() {
                // An empty grid counts as being at the top; otherwise the first child view must
                // sit exactly at y 0.
                return foodListView.getChildCount() == 0 || foodListView.getChildAt(0).getTop() == 0;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        foodProgressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);

        // Until the first refresh, the grid shows this cached list without making any network
        // request.
        list = GetJekApplication.listOfPartnerList.get(index);

        adapter = new ListViewAdapter(MerchantActivity.this, list, MODE_MERCHANT_NEARBY);
        foodListView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Util.logd("masuk swipe");
                // reset everything as it was on start
                errorLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(true);

                // make the partner request all over again
                page = 1; // reset the page number
                getFoodAll();  // make a connection to server
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    /**
     * method handling toolbar buttons touch events
     *
     * @param item MenuItem object
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_credit:
                // A non-empty token opens the credit screen without animation and finishes this
                // one; otherwise sign-up starts with request code 9, the same code MenuActivity
                // uses.
                if (UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
                    Intent i = new Intent(this, CreditActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    finish();

                } else {
                    Intent i = new Intent(this, SignUpActivity.class);
                    startActivityForResult(i, 9);
                }
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Forwards the uri only when mListener is set; without a listener the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback for interaction events.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Loads food categories, each with its nested partner entries, from the c-partnercat endpoint and
 * shows the categories in a grid. The loader is getFoodAll. It runs on create, on a spinner
 * selection, on pull-to-refresh and on taps of the error views. It decodes and parses the reply,
 * replaces list, and rebuilds the adapter. It also fills GetJekApplication.listOfPartnerList in
 * the same order, so grid row x and shared partner list x describe one category. The field page is
 * only ever 1, so every failed load shows the error layout.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.android.volley.AuthFailureError;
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

public class FoodActivity extends AppCompatActivity {

    /**
     * Mode handed to ListViewAdapter each time this screen builds one, so the grid here always
     * renders category rows.
     */
    public static final int MODE_MERCHANT_CATEGORY = 0;
    public static final int MODE_MERCHANT_NEARBY = 1;

    private Toolbar toolbar;
    private GridView foodListView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressWheel foodProgressWheel;
    private TextView errorTextView;
    private LinearLayout errorLayout;
    /**
     * One map per category with name, picture and id keys. A successful load replaces this
     * reference with a new list instead of refilling it, which is why the adapter is rebuilt after
     * every reply.
     */
    private ArrayList<Map<String, String>> list;
    private boolean isTimerRun;
    /**
     * Starts at 1 and is only ever set back to 1. The failure paths show the error layout when it
     * is 1, so in practice every failed load shows it.
     */
    private int page = 1;
    private int preLast;
    /**
     * Assigned inside getParams from the shared current position or the fallback, so these hold
     * the coordinates of the last request sent.
     */
    private double lat;
    private double lng;
    private int radius;
    private ListViewAdapter adapter;
    private Spinner viewbySpinner;
    private RelativeLayout sarankanLayout;

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_food);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("MAKANAN");
        ((ImageView) toolbar.findViewById(R.id.toolbar_logo)).setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        sarankanLayout = (RelativeLayout) findViewById(R.id.sarankan);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.food_swipeRefresh);
        viewbySpinner = (Spinner) findViewById(R.id.food_viewby_spinner);
        foodListView = (GridView) findViewById(R.id.food_nearby_listView);
        // Swipe-to-refresh is enabled only while the grid sits at its top, so a downward drag in
        // the middle of the list scrolls it rather than starting a reload.
        foodListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listIsAtTop()) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
            private boolean listIsAtTop() {
                // An empty grid counts as being at the top, so refresh stays available before
                // anything has loaded.
                if(foodListView.getChildCount() == 0) return true;
                return foodListView.getChildAt(0).getTop() == 0;
            }
        });

        foodProgressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);

        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        // Tapping the error text resets page to 1 before reloading. Tapping elsewhere on the error
        // layout reloads without touching page, which makes no difference while page never leaves
        // 1.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                page = 1;
                getFoodAll();
            }
        });
        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getFoodAll();
            }
        });

        // getFoodAll turns the spinner off again on its success, error and parse-failure paths.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Util.logd("masuk swipe");
                errorLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(true);
                page = 1;
                getFoodAll();
            }
        });

        list = new ArrayList<>();
        adapter = new ListViewAdapter(this, list, MODE_MERCHANT_CATEGORY);
        foodListView.setAdapter(adapter);

        // Any selection clears the current rows and reloads. The request does not send the
        // selected position, so every choice fetches the same data.
        viewbySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                page = 1;
                list.clear();
                getFoodAll();
                GetJekApplication.viewPartnerBy = 3;
                Util.logd("selected " + (position + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first load starts only after the adapter is attached, so a reply never finds the
        // grid without one.
        getFoodAll();
        foodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (viewbySpinner.getSelectedItemPosition() != 0) {
                    viewbySpinner.getSelectedItemPosition();
                }
            }
        });
    }

    /**
     * Sends one POST with the position, parent_id 0, version 1 and the stored credentials, then
     * rebuilds the grid from the reply. Each call makes a new Volley queue rather than using
     * GetJekApplication.getRequestQueue. No earlier call is cancelled, so overlapping triggers may
     * deliver replies in any order and the last reply to arrive wins.
     */
    private void getFoodAll() {

        Util.logd(Constants.baseUrl + "c-partnercat");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnercat", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                swipeRefresh.setRefreshing(false);

                Util.logd("c-partnercat code response : " + response);

                // The body is logged as received, then passed through Util.decrypt, and only the
                // result is parsed as JSON.
                String res = Util.decrypt(response);
                Util.logd("c-partnercat decoded response : " + res);

                System.out.println("c-partnercat decoded response : " + res);
                try {
                    final JSONObject jsonObject = new JSONObject(res);
                    // Success also requires a non-null message array. A success reply with a null
                    // message falls to the else branch and, not being a version reply, is handled
                    // as a failure.
                    if (jsonObject.getString("response").equals("success") && !jsonObject.isNull("message")) {
                        Util.logd("koneksi page 0");

                        JSONArray jsonArray = jsonObject.getJSONArray("message");
                        // The shared partner list is cleared together with the new list so that
                        // their indexes line up with the categories about to be added.
                        list = new ArrayList<>();
                        GetJekApplication.listOfPartnerList.clear();
                        Map<String, String> partner = null;
                        // Category x appends its partners at index x of listOfPartnerList.
                        // Example: two categories, the first with three partners and the second
                        // with none, give list size 2 and partner lists of sizes 3 and 0.
                        for (int x = 0; x < jsonArray.length(); x++) {

                            JSONObject subJsObj = jsonArray.getJSONObject(x);
                            String id = subJsObj.getString("id");
                            String name = subJsObj.getString("name");

                            Util.logd("c-partnercat id : " + id);
                            Util.logd("c-partnercat name : " + name);

                            String picture = subJsObj.getString("picture");
                            ArrayList<Map<String, String>> partnerList = new ArrayList<Map<String, String>>();
                            // isNull is true both for an absent key and for JSON null, so either
                            // case adds an empty list and keeps the index alignment.
                            if (!subJsObj.isNull("partner")) {
                                JSONArray partnerArray = subJsObj.getJSONArray("partner");

                                for (int y = 0; y < partnerArray.length(); y++) {
                                    JSONObject partnerObject = partnerArray.getJSONObject(y);
                                    String partnerId = partnerObject.getString("id");
                                    String partnerName = partnerObject.getString("name");
                                    String partnerPicture = partnerObject.getString("picture");
                                    String partnerUserId = partnerObject.getString("userid");
                                    String partnerLocation = partnerObject.getString("location");
                                    String partnerIsOpen = partnerObject.getString("isOpen");
                                    String partnerLat = partnerObject.getString("lat");
                                    String partnerLng = partnerObject.getString("lng");

                                    // Each partner map also carries its parent category id under
                                    // categoryId, so a partner can be traced back to its grid row.
                                    partner = new HashMap<>();
                                    partner.put("id", partnerId);
                                    partner.put("name", partnerName);
                                    partner.put("picture", partnerPicture);
                                    partner.put("categoryId", id);
                                    partner.put("userId", partnerUserId);
                                    partner.put("lat", partnerLat);
                                    partner.put("lng", partnerLng);
                                    partner.put("location", partnerLocation);
                                    partner.put("isOpen", partnerIsOpen);
                                    Util.logd("partner name: " + partnerName);
                                    partnerList.add(partner);
                                }
                            }
                            Util.logd("partnerList size: " + partnerList.size());
                            GetJekApplication.listOfPartnerList.add(partnerList);
                            Util.logd("partnerList size: ke " + lat + ", " + lng + " " + GetJekApplication.listOfPartnerList.get(x).size());
                            Map<String, String> map = new HashMap<>();
                            map.put("name", name);
                            map.put("picture", picture);
                            map.put("id", id);
                            list.add(map);
                        }
                    } else {
                        // A version reply opens VersionActivity with the server's message. This
                        // screen is not finished, so it stays underneath.
                        if (jsonObject.getString("response").equals("version")) {
                            String message = jsonObject.getString("message");
                            Intent intent = new Intent(getApplicationContext(), VersionActivity.class);
                            intent.putExtra("message", message);
                            startActivity(intent);
                        } else {
                            Util.logd("koneksi page 1");
                            swipeRefresh.setRefreshing(false);
                            if (page == 1) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                            foodProgressWheel.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    if (page == 1) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    foodProgressWheel.setVisibility(View.GONE);
                }
                // Runs after every reply, good or bad. The grid is rebuilt from whatever list
                // holds at this point, which after a failure is the previous rows or an empty list
                // if the spinner cleared them.
                foodListView.setVisibility(View.VISIBLE);
                foodProgressWheel.setVisibility(View.GONE);

                adapter = new ListViewAdapter(FoodActivity.this, list, MODE_MERCHANT_CATEGORY);
                foodListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // sarankanLayout appears only once some reply has been received, and its click
                // opens SarankanActivity. The listener is set again on every reply.
                sarankanLayout.setVisibility(View.VISIBLE);
                sarankanLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(FoodActivity.this,SarankanActivity.class);
                        startActivity(intent);
                    }
                });
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors leave list and the adapter untouched, so rows from an
                // earlier load stay on screen beneath the error layout.
                error.printStackTrace();
                Util.logd("koneksi error");
                swipeRefresh.setRefreshing(false);
                if (page == 1) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                foodProgressWheel.setVisibility(View.GONE);
            }
        }) {
            // Volley calls this while building the body, so the position is read at send time.
            // Each axis is checked separately against exactly 0. A zero latitude with a real
            // longitude therefore replaces only the latitude.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Fall back to a default position when no location is known yet
                lat = GetJekApplication.currentLat == 0? -3.298231: GetJekApplication.currentLat;
                lng = GetJekApplication.currentLng == 0? 114.586907: GetJekApplication.currentLng;

                Map<String, String> params = new HashMap<>();
                params.put("lat", Double.toString(lat));
                params.put("lng", Double.toString(lng));

                params.put("parent_id", "0");

                params.put("version", "1");
                // Credentials are merged last, so any key they share with the fixed parameters
                // overrides it.
                params.putAll(UserPreferences.getPostCredentials(FoodActivity.this));
                // The 5 appears only in this log line and is not sent.
                Util.logd("params: " + Double.toString(lat) + ", " + Double.toString(lng) + ", " + 5 + " , " + UserPreferences.getPostCredentials(FoodActivity.this).get("userid"));
                return params;
            }
        };
        // 30-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(this).add(request);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_credit:
                // A non-empty stored token counts as signed in. The credit screen then opens and
                // this screen finishes. Without a token, sign-up opens for a result with request
                // code 9 and this screen stays.
                if (UserPreferences.getPostCredentials(FoodActivity.this).get("token").toString().length() > 0) {
                    Intent intentCredit = new Intent(FoodActivity.this, CreditActivity.class);
                    intentCredit.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentCredit);
                    finish();
                } else {
                    Intent signUp = new Intent(FoodActivity.this, SignUpActivity.class);
                    startActivityForResult(signUp, 9);
                }
                return true;
            default:
                return false;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

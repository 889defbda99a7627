/*
 * Lists the cities returned by the server in a vertical RecyclerView, under a toolbar styled for
 * the current service. onCreate reads service_id from the value_apps preferences to pick the
 * toolbar title and icon. It also wires the error layout and its text as retry targets and calls
 * getCity once. getCity queues a GET whose listeners hide the progress wheel, then either bind a
 * CityListViewAdapter over listCity or reveal the error layout. Tapping that layout brings back
 * the wheel and starts a new fetch.
 */
package com.quameto.forcustomers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.CityListViewAdapter;
import com.quameto.forcustomers.model.City;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends AppCompatActivity {

    private LinearLayout errorLayout;
    private TextView errorTextView;
    private Toolbar toolbar;
    /**
     * Only 0, 1 and 2 get their own toolbar title and icon; every other value falls to the last
     * branch.
     */
    private Integer service_id;
    private String service_data;
    RecyclerView rvItem;
    private RecyclerView.Adapter adapter;
    private List<City> listCity;
    private ProgressWheel progressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_view);

        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        rvItem.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(mLayoutManager);

        // Created once and kept. getCity clears and refills this same list, and every adapter it
        // builds wraps this instance.
        listCity = new ArrayList<>();

        toolbar = findViewById(R.id.tool_bar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView toolbar_logo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        SharedPreferences preferences = getSharedPreferences("value_apps", MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so a missing value shows the Food title and icon,
        // while a stored 5 takes the final else branch.
        service_id = preferences.getInt("service_id", 0);
        if (service_id==0) {
            toolbar_title.setText("Food");
            toolbar_logo.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        } else if (service_id==1) {
            toolbar_title.setText("Belanja");
            toolbar_logo.setImageDrawable(getResources().getDrawable(R.drawable.white_marticon));
        } else if (service_id==2) {
            toolbar_title.setText("Tiket");
            toolbar_logo.setImageDrawable(getResources().getDrawable(R.drawable.white_sendicon));
        } else {
            toolbar_title.setText("Amang Ojek");
            toolbar_logo.setImageDrawable(getResources().getDrawable(R.drawable.white_rideicon));
        }
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        // The error text and its surrounding layout retry the same way: show the wheel, hide the
        // error, fetch again.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCity();
            }
        });
        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCity();
            }
        });

        getCity();

    }

    /**
     * GETs base2Url + "c-city", decrypts the body, fills listCity anew with one City per array
     * entry, then sets a new adapter.
     */
    private void getCity() {
        Util.logd("LogJobAdminActivity masuk kedalam private void logjob");
        StringRequest cityRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url+"c-city",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                            Util.logd("c-city code response : " + response);

                            String decodedResponse = Util.decrypt(response);
                            Util.logd("c-city decoded response : " + decodedResponse);
                            try {
                                // The wheel is hidden before parsing, so it also disappears when
                                // the decrypted body is not valid JSON.
                                progressWheel.setVisibility(View.GONE);
                                JSONObject obj = new JSONObject(decodedResponse);
                                String responsechk = obj.getString("response");

                                // Only the exact value success replaces the list. Any other value
                                // keeps the previous entries, which are still bound to a fresh
                                // adapter below.
                                if (responsechk.equals("success")) {
                                    listCity.clear();
                                    JSONArray cities = obj.getJSONArray("message");
                                    String id="";
                                    String name="";
                                    String picture="";

                                    // Each entry needs id, name and picture strings. A missing key
                                    // throws, which leaves the entries parsed so far in listCity
                                    // and shows the error layout instead of binding a new adapter.
                                    for (int i = 0; i < cities.length(); i++) {
                                        JSONObject cityobj = cities.getJSONObject(i);
                                        id = cityobj.getString("id");
                                        name = cityobj.getString("name");
                                        picture = cityobj.getString("picture");
                                        City item = new City(id,name,picture);
                                            listCity.add(item);

                                    }
                                } adapter = new CityListViewAdapter(listCity, CityActivity.this);

                                // specify an adapter
                                rvItem.setAdapter(adapter);



                            } catch (JSONException e) {
                                progressWheel.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                            // Volley routes network failures and timeouts here; the error layout
                            // then serves as the retry control.
                            progressWheel.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            error.printStackTrace();
                    }
                }
        );
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(CityActivity.this);
        // The 30000 ms initial timeout, one retry and backoff multiplier 1.0 combine as follows.
        // Volley grows the timeout by 30000 × 1.0, so a timed-out first try is retried once with
        // 60000 ms before the error listener runs.
        cityRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(cityRequest);

    }
}

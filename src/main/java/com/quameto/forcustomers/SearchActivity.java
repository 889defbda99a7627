/*
 * Lists the partners of one service in one city and filters them as the user types. onCreate reads
 * "service_id" and "city_id" from the launching Intent, picks the toolbar title and icon from the
 * service id and calls getPartners. getPartners GETs the list, decrypts it with Util.decrypt,
 * parses each entry into a Partner appended to partnerCategory and installs a new
 * SearchListViewAdapter. onQueryTextChange passes each typed text to the current adapter's
 * setFilter. Tapping the error layout or its text runs getPartners again, so a failed load can be
 * retried.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.SearchListViewAdapter;
import com.quameto.forcustomers.model.Partner;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    SearchView searchView;
    SearchListViewAdapter adapter;
    SearchListViewAdapter adapters;

    private Toolbar toolbar;
    private String service_id;
    private String city_id;
    /**
     * Backs every SearchListViewAdapter created here; getPartners appends each parsed Partner to
     * it.
     */
    private List<Partner> partnerCategory;

    RecyclerView rvItem;

    private ProgressWheel progressWheel;
    private TextView errorTextView;
    private LinearLayout errorLayout;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_search);
        rvItem = findViewById(R.id.rvItem);
        rvItem.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(mLayoutManager);
        partnerCategory = new ArrayList<>();
        toolbar = findViewById(R.id.tool_bar);
        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        final ImageView toolbarLogo = toolbar.findViewById(R.id.toolbar_logo);


        getSharedPreferences("value_apps", MODE_PRIVATE);
        // The launcher has to supply service_id, since it is compared with equals straight away;
        // city_id is used only in the request path.
        service_id = getIntent().getStringExtra("service_id");
        city_id = getIntent().getStringExtra("city_id");

        // "0" maps to Food, "1" to Belanja, "2" to Tiket; every other value, including unknown
        // ids, falls through to Amang Ojek.
        if (service_id.equals("0")) {
            toolbarTitle.setText("Food");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        }
        else if (service_id.equals("1")) {
            toolbarTitle.setText("Belanja");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_marticon));
        }
        else if (service_id.equals("2")) {
            toolbarTitle.setText("Tiket");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_sendicon));
        }
        else {
            toolbarTitle.setText("Amang Ojek");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_rideicon));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(this);

        progressWheel = findViewById(R.id.food_progress_wheel);

        errorTextView = findViewById(R.id.food_error_textView);
        // The text view and its enclosing layout both retry the same way: show the wheel, hide the
        // error and reload.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);

                getPartners();
            }
        });

        errorLayout = findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);

                getPartners();
            }
        });

        // An adapter exists before the first reply so that typing can call setFilter right away;
        // getPartners replaces it once data arrives.
        adapter = new SearchListViewAdapter(partnerCategory, this);

        getPartners();
    }

    private void getPartners() {
        // The search box is turned back on only inside the response listener; the error listener
        // leaves it disabled.
        searchView.setEnabled(false);

        StringRequest searchRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url+"c-partner/search/" + service_id + "/get/" + city_id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Util.logd("c-search code response : " + response);
                String decodeRes = Util.decrypt(response);
                Util.logd("c-search decoded response : " + decodeRes);

                try {
                    searchView.setEnabled(true);
                    // The old adapter is detached before parsing, so if parsing throws, the list
                    // stays empty and only the error layout shows.
                    rvItem.setAdapter(null);

                    progressWheel.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);

                    JSONObject responseObject = new JSONObject(decodeRes);
                    // A reply other than "success" skips the loop but still installs an adapter
                    // over whatever partnerCategory already holds.
                    if(responseObject.getString("response").equals("success")) {
                        JSONArray messageArray = responseObject.getJSONArray("message");

                        for (int i=0; i<messageArray.length(); i++) {
                            JSONObject partnerObject = messageArray.getJSONObject(i);
                            Partner partner;
                            // Every field is read with getString, so a missing key throws
                            // JSONException, which stops the loop and shows the error layout;
                            // partners added before that entry stay in the list.
                            partner = new Partner(
                                    partnerObject.getString("id"),
                                    partnerObject.getString("userid"),
                                    partnerObject.getString("name"),
                                    partnerObject.getString("picture"),
                                    partnerObject.getString("location"),
                                    partnerObject.getString("isOpen"),
                                    partnerObject.getString("timeOpen"),
                                    partnerObject.getString("lat"),
                                    partnerObject.getString("lng"));
                            partnerCategory.add(partner);
                        }
                    }
                    adapter = new SearchListViewAdapter(partnerCategory, SearchActivity.this);
                    rvItem.setAdapter(adapter);

                } catch (JSONException e) {
                    progressWheel.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressWheel.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                error.printStackTrace();
            }
        });

        // Each call creates its own RequestQueue instead of using a shared one; the policy set
        // below is a 30 s timeout, one retry and a backoff multiplier of 1.
        Volley.newRequestQueue(SearchActivity.this).add(searchRequest);
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Makes the list visible and passes the raw text to setFilter; returning true tells the
        // SearchView that the change was handled.
        rvItem.setVisibility(View.VISIBLE);
        adapter.setFilter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default behaviour, since filtering
        // already follows each keystroke.
        return false;
    }
}

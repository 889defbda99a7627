/*
 * Loads the shopping categories offered for one service in one city and shows them as a two-column
 * grid. onCreate reads service_id and city_id from the launching intent, wires the toolbar, the
 * retry views and the search box, then calls getCategories. On success that request hides the
 * progress wheel, rebuilds listCategory and binds a fresh CategoryListViewAdapter, while a parse
 * or network failure hides the wheel and shows errorLayout instead. Tapping the error text or the
 * error layout shows the wheel again and repeats the request, and the search box opens
 * SearchActivity with the same two ids.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.CategoryListViewAdapter;
import com.quameto.forcustomers.model.Category;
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

public class BelanjaActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView.Adapter adapter;

    private String service_id;
    private String city_id;
    private String selectedCityId;

    RecyclerView rvItem;

    /**
     * Backing list for the grid; it is reused across requests and cleared only when a response
     * reports success.
     */
    private List<Category> listCategory;

    private RelativeLayout box_search;

    private ProgressWheel progressWheel;
    private LinearLayout errorLayout;
    private TextView errorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view);

        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        rvItem.setHasFixedSize(true);
        // Two columns per row, so five categories fill three rows with the last one half filled.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        rvItem.setLayoutManager(gridLayoutManager);
        listCategory = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        //set toolbar title
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Belanja");
        //set toolbar logo
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_marticon));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // getExtras must be non-null here, so this activity has to be started with an intent
        // carrying extras; both ids are later put into the request URL and passed on to
        // SearchActivity.
        service_id = intent.getExtras().getString("service_id");
        city_id = intent.getExtras().getString("city_id");

        progressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);

        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        // Both error views run the same retry: the wheel is shown and the error hidden before
        // getCategories, so the new request's callbacks decide which one ends up visible.
        // errorLayout is looked up just below, but it is only read on click, after onCreate has
        // finished.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCategories();
            }
        });

        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCategories();
            }
        });

        box_search = (RelativeLayout) findViewById(R.id.box_search);
        // Opens search scoped to the same city and service by forwarding both ids as extras.
        box_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BelanjaActivity.this, SearchActivity.class);
                intent.putExtra("city_id", city_id);
                intent.putExtra("service_id", service_id);
                startActivity(intent);
            }
        });

        getCategories();

    }

    private void getCategories(){
        // The URL is built from both ids, e.g. service_id "3" and city_id "7" give base2Url
        // followed by c-city/service/3/get/7.
        StringRequest serviceRequest = new StringRequest(Request.Method.GET, Constants.base2Url+"c-city/service/"+service_id+"/get/"+city_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("c-category code response : "+response);
                        // The body arrives encoded and is replaced by its decrypted form before
                        // any JSON parsing; both versions are logged.
                        response = Util.decrypt(response);
                        Util.logd("c-category decoded response : "+response);
                        try {
                            progressWheel.setVisibility(View.GONE);
                            JSONObject jsonObjectResponse = new JSONObject(response);
                            // Only a "success" response clears and refills the list; any other
                            // value leaves listCategory as it was, and the adapter below is still
                            // rebound with it, so a first non-success answer shows an empty grid.
                            if (jsonObjectResponse.getString("response").equals("success")) {
                                listCategory.clear();
                                JSONArray jsonArrayMessage = jsonObjectResponse.getJSONArray("message");
                                for (int i = 0; i < jsonArrayMessage.length(); i++) {
                                    JSONObject jsonObj = jsonArrayMessage.getJSONObject(i);
                                    String id = jsonObj.getString("id");
                                    String name = jsonObj.getString("name");
                                    // getString throws JSONException if id, name or picture is
                                    // missing, which drops into the catch and shows the error
                                    // layout; categories added before that stay in listCategory.
                                    String picture = jsonObj.getString("picture");
                                    Category category = new Category(id, name, picture);
                                    listCategory.add(category);
                                }
                            }
                            // A new adapter is created on every response rather than notifying the
                            // existing one.
                            adapter = new CategoryListViewAdapter(listCategory,
                                    BelanjaActivity.this);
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
                    public void onErrorResponse(final VolleyError error) {
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                });
        // Uses the shared queue from GetJekApplication rather than creating one per call.
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);
        // Each attempt may wait 30000 ms (30 seconds) before timing out; the retry count and
        // backoff multiplier are Volley's defaults.
        serviceRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(serviceRequest);
    }
}

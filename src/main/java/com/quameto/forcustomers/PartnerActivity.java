/*
 * Shows a list of partners near the user for the category passed in the launching intent, fetched
 * by a POST to the c-partnernearby endpoint. onCreate builds the toolbar from a stored service_id,
 * wires the search box and the error views, then calls getPartners once. getPartners queues a
 * Volley request whose listener decrypts the body, refills partnerCategory and cityIds in step,
 * and installs a new adapter. A failed request or unparsable body hides the spinner and shows the
 * error layout, and tapping that layout or its text repeats the fetch.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.PartnerListViewAdapter;
import com.quameto.forcustomers.model.Partner;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerActivity extends AppCompatActivity{
    RecyclerView rvItem;
    private RecyclerView.Adapter adapter;
    /**
     * Read once from the intent extras in onCreate and sent unchanged with every request,
     * including retries.
     */
    private String category_id;
    private List<Partner> partnerCategory;
    private RelativeLayout box_search;
    /**
     * Read from the "value_apps" preferences, so it reflects whatever another screen last stored
     * and defaults to 0 when nothing was stored.
     */
    private Integer service_id;
    private Toolbar toolbar;
    private ProgressWheel progressWheel;
    private TextView errorTextView;
    private LinearLayout errorLayout;
    /**
     * Kept index-aligned with partnerCategory: entry i is the city_id of partner i, and both are
     * cleared and refilled together on each successful response.
     */
    ArrayList<String> cityIds = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view_search);
        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        // Fixed size is declared because the list is replaced wholesale by a new adapter rather
        // than resized item by item.
        rvItem.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(llm);
        partnerCategory = new ArrayList<Partner>();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView iconToolbar = (ImageView) toolbar.findViewById(R.id.toolbar_logo);

        service_id = getSharedPreferences("value_apps", MODE_PRIVATE).getInt("service_id", 0);

        // Any value other than 0, 1 or 2 falls through to the last branch, and an unset preference
        // gives 0 and so the first title and icon.
        if(service_id == 0){
            mTitle.setText("Food");
            iconToolbar.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        }else if(service_id == 1){
            mTitle.setText("Belanja");
            iconToolbar.setImageDrawable(getResources().getDrawable(R.drawable.white_marticon));
        }else if(service_id == 2){
            mTitle.setText("Tiket");
            iconToolbar.setImageDrawable(getResources().getDrawable(R.drawable.white_sendicon));
        }else{
            mTitle.setText("Amang Ojek");
            iconToolbar.setImageDrawable(getResources().getDrawable(R.drawable.white_rideicon));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        box_search = (RelativeLayout) findViewById(R.id.box_search);
        box_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first partner's city is forwarded; before any successful load, or when
                // the last load returned no partners, an empty string is sent instead.
                startActivity(new Intent(PartnerActivity.this, SearchActivity.class).putExtra("service_id", "" + service_id)
                        .putExtra("city_id", cityIds.isEmpty() ? "" : cityIds.get(0)));
            }
        });

        // The activity must be started with extras present; getExtras() returning null here would
        // throw before any request is made.
        category_id = getIntent().getExtras().getString("category_id");

        progressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        // The listener reads errorLayout when clicked, not now, so it works even though
        // errorLayout is assigned a few lines below.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getPartners();
            }
        });

        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getPartners();
            }
        });

        getPartners();
    }

    private void getPartners(){
        // Each call builds a fresh request, so repeated taps on the error views can queue several
        // requests whose responses each replace the adapter.
        StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-partnernearby", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                Util.logd("partneractivity " + Constants.baseUrl+"c-partnernearby code response : " + response);
                String decodedResponse = Util.decrypt(response);
                Util.logd(Constants.baseUrl+"c-partnernearby decoded response : " + decodedResponse);
                try{
                    // The spinner is hidden before parsing so it disappears whether parsing
                    // succeeds or throws.
                    progressWheel.setVisibility(View.GONE);

                    JSONObject obj = new JSONObject(decodedResponse);

                    // When the response field is anything but "success", the lists are left as
                    // they were and the adapter below is rebuilt from the previous contents,
                    // initially an empty list.
                    if(obj.getString("response").equals("success")){
                        Partner partner = null;
                        partnerCategory.clear();
                        cityIds.clear();
                        JSONArray message = obj.getJSONArray("message");
                        for(int i = 0; i < message.length(); i++){
                            JSONObject partnerObject = message.getJSONObject(i);
                            // Every listed field is read with getString, so a partner object
                            // missing any of them, city_id included, throws and aborts the whole
                            // list via the catch below.
                            partner = new Partner(partnerObject.getString("id"),partnerObject.getString("userid"),
                                    partnerObject.getString("name"),partnerObject.getString("picture"),
                                    partnerObject.getString("location"),partnerObject.getString("isOpen"),
                                    partnerObject.getString("open"),partnerObject.getString("lat"),
                                    partnerObject.getString("lng"));
                            partnerCategory.add(partner);
                            cityIds.add(partnerObject.getString("city_id"));
                        }
                    }

                    // A new adapter is created on each response instead of notifying the existing
                    // one, which also resets the scroll position.
                    adapter = new PartnerListViewAdapter(partnerCategory, PartnerActivity.this, PartnerListViewAdapter.TYPE_STANDARD);
                    rvItem.setAdapter(adapter);

                } catch (JSONException e) {
                    progressWheel.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // An exact 0 is treated as "no location yet" and replaced by fixed fallback
                // coordinates; a real reading of 0 would be replaced too.
                params.put("lat", ""+ (GetJekApplication.currentLat == 0 ? -3.298231 : GetJekApplication.currentLat));
                params.put("lng", ""+ (GetJekApplication.currentLng == 0 ? 114.586907 : GetJekApplication.currentLng));
                // The search radius is fixed at 10 and not user-adjustable.
                params.put("radius", "10");
                // A missing category_id extra is sent as the text "null" because of the string
                // concatenation.
                params.put("category_id", "" + category_id);

                // The log shows the raw stored coordinates, so it prints 0 where the request
                // actually sent the fallback values.
                Util.logd("c-partnernearby params: " + GetJekApplication.currentLat +", "+ GetJekApplication.currentLng+", 10, "+category_id+", "+
                        UserPreferences.getPostCredentials(PartnerActivity.this).get("userid"));
                return params;
            }
        };

        RequestQueue queue = GetJekApplication.getRequestQueue(PartnerActivity.this);
        // With Volley's DefaultRetryPolicy this allows one retry: the first attempt waits 30000
        // ms, the retry 30000 + 30000 × 1.0 = 60000 ms, before the error listener runs.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(postRequest);
    }
}

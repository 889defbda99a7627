/*
 * Sets up a vertical list screen and a toolbar whose title and icon depend on a service id read
 * from the "value_apps" preferences, then asks the server for the city list. onCreate wires the
 * views, picks the header and calls getCity once. getCity sends a GET through the shared Volley
 * queue and logs the reply after Util.decrypt. On a network error the wheel is hidden and the
 * error layout is shown. Tapping that layout or its text hides it, shows the wheel and calls
 * getCity again.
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

import com.quameto.forcustomers.model.Product;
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

public class ProductActivity extends AppCompatActivity {

    private List<Product> listProduct;
    RecyclerView rvItem;
    private RecyclerView.Adapter adapter;
    private Toolbar toolbar;
    private Integer service_id;
    private ProgressWheel progressWheel;
    private TextView errorTextView;
    private LinearLayout errorLayout;
    private String service_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view);

        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        // Tells RecyclerView that its own size does not change with the adapter contents, so item
        // changes do not force the list to be measured again.
        rvItem.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(llm);


        listProduct = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);

        SharedPreferences preferences = getSharedPreferences("value_apps", MODE_PRIVATE);
        // The id defaults to 0 when nothing is stored, so a first run gets the Food header. The
        // value 1 gives Belanja, 2 gives Tiket, and any other value, for example 3 or -1, falls to
        // the last branch.
        service_id = preferences.getInt("service_id", 0);

        if (service_id==0){
            toolbarTitle.setText("Food");
            //Set Icon
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_foodicon));
        } else if (service_id==1){
            toolbarTitle.setText("Belanja");
            //Set Icon
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_marticon));
        } else if (service_id==2){
            //Set Icon
            toolbarTitle.setText("Tiket");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_sendicon));
        } else {
            toolbarTitle.setText("Amang Ojek");
            //Set Icon
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_rideicon));
        }

        // getSupportActionBar below reads the bar installed by this call, so this call has to come
        // first.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        progressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);

        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        // The text view and its enclosing layout get the same handler, so a tap on either one
        // starts the same retry.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressWheel.setVisibility(View.VISIBLE);
                // The error view is hidden before the request goes out, so a second failure can
                // show it again cleanly.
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
        // First fetch. Later fetches come only from the two retry handlers.
        getCity();
    }

    private void getCity(){
        Util.logd("LogJobAdminActivity masuk kedalam private void logjob");
        String url = Constants.base2Url + "c-city";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("c-city code response : " + response);
                        // The body arrives encoded and is passed through Util.decrypt before any
                        // use. Here it is only logged.
                        String decrypt = Util.decrypt(response);

                        Util.logd("c-city decoded response : "+ decrypt);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request swaps the spinning wheel for the tappable error layout,
                        // which leads back to getCity.
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }

        );

        // Each try waits 30 000 ms. With a backoff multiplier of 1.0, Volley adds the current
        // timeout once per retry, so the retry waits 60 000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(ProductActivity.this);
        requestQueue.add(request);
    }

}

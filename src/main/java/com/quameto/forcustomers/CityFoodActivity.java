/*
 * Shows food categories fetched from the server's c-categoryfood endpoint as cards in a vertical
 * RecyclerView. onCreate starts a fetch, wires the error layout and its text as retry controls,
 * binds an empty CityAdapter, and fetches again on each spinner selection. getCityAll's response
 * listener clears the application's listOfProductList and decrypts the body. It then builds one
 * map of id, name and picture per category and binds a new CityAdapter over the maps; failures
 * show the error layout. ItemViewHolder and CityAdapter turn each map into a card with a name and
 * an image loaded by Picasso.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.ListViewAdapter;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFoodActivity extends AppCompatActivity {

    private Spinner viewbySpinner;
    private ListViewAdapter adapter;
    private ProgressWheel foodProgressWheel;
    private TextView errorTextView;
    private LinearLayout errorLayout;
    /**
     * Replaced by a new list at the start of each successful parse. The spinner listener clears
     * whichever list this field points to at that moment.
     */
    private ArrayList<HashMap<String, String>> list_data;
    RecyclerView rvItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_view);

        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        rvItem.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(mLayoutManager);
        // The fetch starts before the progress and error views below are looked up; its listeners
        // touch those fields only once a response arrives.
        getCityAll();

        viewbySpinner = (Spinner) findViewById(R.id.food_viewby_spinner);
        foodProgressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCityAll();
            }
        });
        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                getCityAll();
            }
        });

         list_data = new ArrayList<HashMap<String, String>>();

        // specify an adapter
       CityAdapter adapter = new CityAdapter(CityFoodActivity.this, list_data);
        rvItem.setAdapter(adapter);

        // A Spinner also reports its initial selection after layout, so this listener runs a fetch
        // at start-up as well as on user changes.
        viewbySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // Clears the shown list and notifies the adapter so old cards vanish while the new
                // fetch runs. viewPartnerBy is set to 3 whatever position was chosen.
                list_data.clear();
                rvItem.getAdapter().notifyDataSetChanged();
                getCityAll();
                GetJekApplication.viewPartnerBy = 3;
                Util.logd("selected "+(position+1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getCityAll() {

        StringRequest categoryRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url+"c-categoryfood",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The application's shared product list is emptied on every response,
                        // successful or not, before the body is even decoded.
                        GetJekApplication.listOfProductList.clear();
                        Util.logd("c-cityfood code response : " + response);

                        String decodedResponse = Util.decrypt(response);
                        Util.logd("c-cityfood decoded response : " + decodedResponse);
                        System.out.println("c-categoryfood decoded response : " + decodedResponse);
                        try {
                            Util.logd("masuk database");
                            JSONObject obj = new JSONObject(decodedResponse);
                            String responsechk = obj.getString("response");
                            // Requires both response equal to success and a non-null message. For
                            // example, response success with message null takes the else branch
                            // and shows the error layout.
                            if (responsechk.equals("success") && obj.isNull("message")==false) {
                                Util.logd("response success");
                                JSONArray city = obj.getJSONArray("message");

                                String id = "";
                                String name = "";
                                String picture = "";
                                // A fresh list means earlier categories are dropped rather than
                                // merged.
                                list_data = new ArrayList<HashMap<String, String>>();

                                for (int i = 0; i < city.length(); i++) {
                                    JSONObject cityobj = city.getJSONObject(i);
                                    id = cityobj.getString("id");
                                    name = cityobj.getString("name");
                                    Util.logd("c-categoryfood id : " + id);
                                    Util.logd("c-categoryfood name : " + name);
                                    picture = cityobj.getString("picture");

                                    HashMap<String, String> listcity = new HashMap<String, String>();
                                    // adding each child node to HashMap key => value
                                    listcity.put("id", id);
                                    listcity.put("name", name);
                                    listcity.put("picture", picture);

                                    // adding category to category list
                                    list_data.add(listcity);
                                    Util.logd("adding a category at " + id + ", " + name);
                                    // A new adapter is bound after every entry, so with three
                                    // categories the RecyclerView is rebound three times and the
                                    // last binding holds all three. An empty array binds nothing
                                    // and leaves the previous adapter in place.
                                    CityAdapter adapter = new CityAdapter(CityFoodActivity.this, list_data);
                                    rvItem.setAdapter(adapter);

                                }

                            }else{
                                errorLayout.setVisibility(View.VISIBLE);
                                foodProgressWheel.setVisibility(View.GONE);

                            }
                        } catch (JSONException e) {
                            // Ends here when the body is not valid JSON or an entry lacks id, name
                            // or picture; maps added before the failure stay in list_data.
                            e.printStackTrace();
                            Util.logd("gagal database");
                            errorLayout.setVisibility(View.VISIBLE);
                            foodProgressWheel.setVisibility(View.GONE);
                        }
                        // Runs after every outcome of the response listener, including the error
                        // branches, so once a response arrives the wheel is always hidden and the
                        // list shown.
                        rvItem.setVisibility(View.VISIBLE);
                        foodProgressWheel.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Util.logd("koneksi error");
                        errorLayout.setVisibility(View.VISIBLE);
                        foodProgressWheel.setVisibility(View.GONE);
                    }
                }
        );
        // With one retry and multiplier 1.0, Volley raises the second attempt's timeout from 30000
        // to 60000 ms before giving up.
        categoryRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);
        Util.logd(Constants.base2Url+"c-categoryfood");
        requestQueue.add(categoryRequest);
    }

    /**
     * Static so it holds no activity reference. It keeps the card, image and name views of one
     * listview_item_city row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CardView cvItem;
        public ImageView ivCity;
        public TextView tvCity;

        public ItemViewHolder(View v) {
            super(v);
            cvItem = (CardView) v.findViewById(R.id.cvItem);
            ivCity = (ImageView) v.findViewById(R.id.ivCity);
            tvCity = (TextView) v.findViewById(R.id.tvCity);
        }
    }

    /**
     * Inner rather than static so the card click handler can call the activity's
     * getApplicationContext.
     */
    public class CityAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private Context context;
        /**
         * Holds the list passed at construction and hides the activity field of the same name.
         * Replacing the activity's list_data therefore does not change what an existing adapter
         * shows.
         */
        ArrayList<HashMap<String, String>> list_data;

        public CityAdapter(Context context, ArrayList<HashMap<String, String>> list_data) {
            this.context = context;
            this.list_data = list_data;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_city, parent, false);

            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            holder.tvCity.setText(list_data.get(position).get("name"));

            //load picture
            String url = Constants.rootUrl + list_data.get(position).get("picture");
            Picasso.with(context)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .error(android.R.drawable.stat_notify_error)
                    .into(holder.ivCity);

            // Tapping a card only shows a toast; nothing is opened or passed on.
            holder.cvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), "sukses bro", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so an adapter built with null shows nothing instead of
            // throwing.
            if (list_data != null) {
                return list_data.size();
            }
            return 0;
        }

    }



}

/*
 * Builds a service's landing screen: a toolbar picked from the stored service id, a city spinner,
 * and, for the chosen city, an image slider, a row of categories and rows of nearby and popular
 * partners. Every load is a Volley request whose body goes through Util.decrypt and is then read
 * as JSON with a "response" status and a "message" payload. The loads are chained: onCreate calls
 * getCity, whose answer fills the spinner and calls getPartners, and the nearby-partner answer
 * picks a city and starts getSliders, getSliderCity and getPopularPartners for it. Choosing a city
 * in the spinner starts those same three loads. selectedCityId is the shared state: it gates the
 * search box, and each per-city answer checks it before changing the screen.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.adapter.CategoryListViewAdapter;
import com.quameto.forcustomers.adapter.CityListViewAdapter;
import com.quameto.forcustomers.adapter.PartnerListViewAdapter;
import com.quameto.forcustomers.model.Category;
import com.quameto.forcustomers.model.City;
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
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every list and adapter in fields so that each network answer can clear and refill them.
 * Callbacks run after onCreate has looked up all the views.
 */
public class CategoryActivity  extends AppCompatActivity{

    /**
     * One wheel serves all five requests. Each request shows it when it starts, and every answer
     * path except getSliders hides it, so it can disappear while other requests are still running.
     */
    private ProgressWheel progressWheel;
    private TextView errorTextView;
    RecyclerView rvItem;
    private SliderLayout mDemoSlider;
    private RecyclerView nearestMerchantRecyvlerView;
    private RecyclerView popularMerchantRecyvlerView;
    private TextView popularMerchantTextView;
    private TextView nearestMerchantTextView;
    /**
     * Nearby partners from the last "success" answer of getPartners. The list is cleared and
     * refilled in place, then wrapped in a new adapter after each answer.
     */
    private List<Partner> partnerList = new ArrayList<>();
    /**
     * Popular partners for the selected city, cleared whenever an answer for that city arrives.
     */
    private List<Partner> popularPartnerList = new ArrayList<>();

    private RelativeLayout box_search;

    /**
     * These adapters are replaced with new instances on every answer rather than notified of
     * changes.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.Adapter nearestAdapter;
    private RecyclerView.Adapter popularAdapter;
    /**
     * Shared by all getSliderCity answers. onCreate creates it before any request runs, so
     * callbacks never see it null.
     */
    private List<Category> listCategory;

    /**
     * Read once from preferences in onCreate and put into the slider and category URLs, and into
     * the search intent.
     */
    private Integer service_id;
    private Toolbar toolbar;

    private Spinner citySpinner;
    private CityListViewAdapter cityAdapter;
    /**
     * listCity and listCityId are parallel: the spinner shows listCity, so a spinner position
     * indexes listCityId directly. getCity only appends to both, in the same step.
     */
    private ArrayList<String> listCity = new ArrayList<>();
    private ArrayList<String> listCityId = new ArrayList<>();
    private LinearLayout cityOptionLayout;

    /**
     * Distinct city ids of the nearby partners in first-seen order. For example, partners in
     * cities "5", "5", "7" give ["5", "7"].
     */
    private ArrayList<String> cityIds = new ArrayList<>();

    private LinearLayout errorLayout;
    private String address = "";
    List<Address> addresses = new ArrayList<>();
    /**
     * Empty until a city is chosen, either by the spinner or by the nearby answer. While it is
     * empty the search box does nothing, and each per-city answer is compared against it so that
     * the most recent choice wins.
     */
    private String selectedCityId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedInstanceState goes only to super, so everything is fetched again each time the
        // activity is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view_search_slider);
        rvItem = (RecyclerView) findViewById(R.id.rvItem);
        mDemoSlider = (SliderLayout)findViewById(R.id.slider);
        nearestMerchantRecyvlerView = (RecyclerView) findViewById(R.id.nearestMerchantRecyvlerView);
        popularMerchantRecyvlerView = (RecyclerView) findViewById(R.id.popularMerchantRecyvlerView);
        popularMerchantTextView = (TextView) findViewById(R.id.popularMerchantTextView);
        nearestMerchantTextView = (TextView) findViewById(R.id.nearestMerchantTextView);
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        cityOptionLayout = (LinearLayout) findViewById(R.id.cityOptionLayout);

        rvItem.setHasFixedSize(true);
        // Each of the three rows scrolls sideways and gets its own LinearLayoutManager, because a
        // layout manager can be attached to only one RecyclerView.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        rvItem.setLayoutManager(mLayoutManager);

        LinearLayoutManager nearestMerchantLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        nearestMerchantRecyvlerView.setHasFixedSize(true);
        nearestMerchantRecyvlerView.setLayoutManager(nearestMerchantLayoutManager);

        LinearLayoutManager popularMerchantLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        popularMerchantRecyvlerView.setHasFixedSize(true);
        popularMerchantRecyvlerView.setLayoutManager(popularMerchantLayoutManager);

        listCategory = new ArrayList<Category>();

        toolbar = findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);

        // Reads the "value_apps" preferences. When no "service_id" is stored it defaults to 0, so
        // the Food title and logo are shown.
        SharedPreferences sharedPref = this.getSharedPreferences("value_apps", Context.MODE_PRIVATE);
        service_id = sharedPref.getInt("service_id", 0);
        // Ids 0, 1 and 2 have their own title. Any other value, for example 3 or -1, falls through
        // to the last branch.
        if(service_id == 0){
            toolbarTitle.setText("Food");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_makanan));
        }else if(service_id == 1){
            toolbarTitle.setText("Belanja");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_makanan));
        }else if(service_id == 2){
            toolbarTitle.setText("Travel");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_travel));
        }else {
            toolbarTitle.setText("Amang Ojek");
            toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_ojek));
        }
        // setSupportActionBar must run before getSupportActionBar, which otherwise returns null
        // and the next two calls would throw.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        box_search = (RelativeLayout) findViewById(R.id.box_search);
        box_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Searching needs a city. service_id is sent as a String extra ("" + 2 gives "2"),
                // so the receiver has to read it as a string.
                if (!selectedCityId.equals("")){
                    Intent intent = new Intent(CategoryActivity.this, SearchActivity.class);
                    intent.putExtra("city_id", selectedCityId);
                    intent.putExtra("service_id", "" + service_id);
                    startActivity(intent);
                }
            }
        });

        // The error text and the error layout both restart the chain in the same way.
        progressWheel = (ProgressWheel) findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.food_error_textView);
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying fetches the city list again while it has not loaded (getCity then loads
                // the nearby partners), else only the nearby partners.
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (listCityId.isEmpty()) getCity(); else getPartners();
            }
        });

        // Found after errorTextView's listener is registered. That listener reads this field only
        // when clicked, and by then it holds the view.
        errorLayout = (LinearLayout) findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error before retrying, so a new failure can show it again.
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (listCityId.isEmpty()) getCity(); else getPartners();
            }
        });

        // The spinner can also trigger this listener itself, for example when getPartners calls
        // setSelection, and so start the per-city loads.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards the index lookup. When getCity got no "success", the spinner adapter is
                // empty and listCityId holds nothing.
                if (listCityId.size() > 0){
                    // Empty ids are skipped, so such an entry changes nothing on screen.
                    if (!listCityId.get(position).equals("")){
                        selectedCityId = listCityId.get(position);
                        getSliders(listCityId.get(position));
                        getSliderCity(listCityId.get(position));
                        getPopularPartners(listCityId.get(position));
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Starts the chain; the remaining loads all follow from its answer.
        getCity();
    }

    /**
     * Fills the image slider with the slides for service_id in the given city, or with one local
     * default image when the request fails.
     */
    private void getSliders(final String city_id){
        progressWheel.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url + "c-partner/slider/"+service_id+"/get/"+city_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Answers are encrypted, so decrypting comes before any JSON parsing.
                        String decrypt_response = Util.decrypt(response);
                        Util.logd(Constants.base2Url + "c-partner/slider/"+service_id+"/get/"+city_id+" "+decrypt_response);
                        // An answer for a city other than the one now selected is dropped.
                        if (!city_id.equals(selectedCityId)) return;
                        // Cleared when the answer arrives, so repeated loads of a city do not
                        // show its slides twice.
                        mDemoSlider.removeAllSliders();
                        try {
                            JSONObject responseObject = new JSONObject(decrypt_response);

                            // Any status other than "success" leaves the slider empty, because it
                            // was cleared above.
                            if (responseObject.getString("response").equals("success")){
                                // A null "message" leaves the slider empty, because
                                // removeAllSliders ran above.
                                if (!responseObject.isNull("message")) {


                                    JSONArray array = responseObject.getJSONArray("message");

                                    // Keyed by slide name, so two slides with the same name keep
                                    // only the later picture. For example, names "A", "B", "A"
                                    // give two slides. HashMap order is not the server's order, so
                                    // slides can show in a different sequence.
                                    HashMap<String, String> file_maps = new HashMap<>();

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject slide = array.getJSONObject(i);
                                        String tittle = slide.getString("name");
                                        String gambar = slide.getString("picture");
                                        Util.logd("c-news isi : " + tittle +" dan " + Constants.rootUrl + gambar);
                                        // The server sends a path, which is prefixed with
                                        // Constants.rootUrl to make the image address.
                                        file_maps.put(tittle, Constants.rootUrl + gambar);
                                    }

                                    for (String name : file_maps.keySet()) {
                                        TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                                        textSliderView

                                                .image(file_maps.get(name));
                                        mDemoSlider.addSlider(textSliderView);

                                    }

                                    // Each slide stays for 4000 ms and changes with the accordion
                                    // effect.
                                    mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                                    mDemoSlider.setDuration(4000);
                                }
                            }

                        } catch (JSONException e) {
                            // After a parse error the slider stays empty, and neither the error
                            // layout nor the progress wheel changes.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Runs with no city check: any failure, even for an older city, replaces
                        // the slides with the local default.
                        Util.logd("c-news : gagal");
                        mDemoSlider.removeAllSliders();
                        HashMap<String, Integer> news_default = new HashMap<>();





                        // Holds a single entry, so the loop below adds exactly one slide.
                        news_default.put("News Defaut", R.drawable.newsdefault);


                        for (String name : news_default.keySet()) {
                            TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                            textSliderView

                                    .image(news_default.get(name));
                            mDemoSlider.addSlider(textSliderView);

                        }

                        mDemoSlider.setDuration(4000);

                        error.printStackTrace();
                    }
                }
        );

        // Every request goes through the queue held by GetJekApplication.
        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);

        // Sets a 30000 ms initial timeout with Volley's default retry count and backoff. All five
        // requests use this policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the categories that service_id offers in the given city into rvItem. A "comingsoon"
     * answer opens VersionActivity instead.
     */
    private void getSliderCity(final String city_id){
        progressWheel.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url + "c-city/service/"+service_id+"/get/"+city_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String decrypt_response = Util.decrypt(response);
                        Util.logd("c-city/service/"+service_id+"/get/"+city_id+" decoded response : " + decrypt_response);
                        // An answer for a city other than the one now selected is dropped.
                        if (!city_id.equals(selectedCityId)) return;
                        // Cleared when the answer arrives, so repeated loads of a city do not
                        // append their categories twice.
                        listCategory.clear();
                        try {
                            // Hidden before parsing, so the wheel goes away even when the body is
                            // not valid JSON.
                            progressWheel.setVisibility(View.GONE);
                            JSONObject responseObject = new JSONObject(decrypt_response);

                            // Only "success" fills the list. Other statuses leave it empty after
                            // the clear above.
                            if (responseObject.getString("response").equals("success")){
                                JSONArray array = responseObject.getJSONArray("message");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each of "id", "name" and "picture" must be present. A
                                    // missing key throws JSONException, which shows the error
                                    // layout.
                                    Category category = new Category(
                                            object.getString("id"),
                                            object.getString("name"),
                                            object.getString("picture"));
                                    listCategory.add(category);

                                }
                            }else if (responseObject.getString("response").equals("comingsoon")){
                                // The message text is handed to VersionActivity, which opens on
                                // top of this screen. The category row is left empty below it.
                                String isi = responseObject.getString("message");
                                Intent intent = new Intent(getApplicationContext(), VersionActivity.class);
                                intent.putExtra("message", isi);
                                startActivity(intent);
                            }

                            // Set for every status, so a non-"success" answer shows an empty row
                            // instead of the previous city's categories.
                            adapter = new CategoryListViewAdapter(listCategory, CategoryActivity.this);
                            rvItem.setAdapter(adapter);

                        } catch (JSONException e) {
                            // A body that fails to parse shows the shared error layout. Tapping it
                            // retries from getPartners once cities are loaded.
                            progressWheel.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike getSliders, a failure here shows the error layout instead of
                        // falling back to a default.
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }
        );

        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the current position to the server and fills the nearby row with the answer. The first
     * city found among those partners becomes the selected city.
     */
    private void getPartners(){
        progressWheel.setVisibility(View.VISIBLE);
        // A POST whose form fields come from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.baseUrl + "c-partnernearby",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("categoryactitivy " + Constants.baseUrl + "c-partnernearby code response : " + response);
                        String decrypt_response = Util.decrypt(response);
                        Util.logd(Constants.baseUrl + "c-partnernearby decoded response : " + decrypt_response);
                        try {
                            progressWheel.setVisibility(View.GONE);
                            JSONObject responseObject = new JSONObject(decrypt_response);

                            // Statuses other than "success" keep the previous partnerList, which
                            // is still wrapped in a new adapter further down.
                            if (responseObject.getString("response").equals("success")){
                                // Each answer replaces the partners and their cities of the last.
                                partnerList.clear();
                                cityIds.clear();
                                JSONArray array = responseObject.getJSONArray("message");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Every listed key must be present. One missing key throws,
                                    // and from then on the error layout is shown and the row is
                                    // not refreshed.
                                    Partner item = new Partner(
                                            object.getString("id"),
                                            object.getString("userid"),
                                            object.getString("name"),
                                            object.getString("picture"),
                                            object.getString("location"),
                                            object.getString("isOpen"),
                                            object.getString("open"),
                                            object.getString("lat"),
                                            object.getString("lng"));
                                    partnerList.add(item);

                                    // Only the first partner moves the spinner. indexOf gives a
                                    // spinner position because the city lists are parallel. For
                                    // example, listCityId ["3", "5", "7"] and a first partner in
                                    // "5" give position 1.
                                    if (i==0){
                                        Util.logd("cityid "+ object.getString("city_id"));
                                        int indexOfCityId = listCityId.indexOf(object.getString("city_id"));
                                        Util.logd("indexOfCityId "+indexOfCityId);
                                        // Changing the spinner selection can fire onItemSelected,
                                        // which starts the same three city loads that the loop
                                        // below also starts; their answers replace each other.
                                        citySpinner.setSelection(indexOfCityId);
                                    }
                                    // Keeps each city id once, in the order first seen.
                                    if (!cityIds.contains(object.getString("city_id")))
                                        cityIds.add(object.getString("city_id"));
                                }

                                // The first non-empty city id among the partners, the one the
                                // spinner is set to, becomes selectedCityId and starts the slider,
                                // category and popular loads.
                                for (String cityId : cityIds
                                ) {
                                    // For example, cityIds ["", "7"] selects "7". If every id is
                                    // empty, no per-city load starts.
                                    if (!cityId.equals("")){
                                        selectedCityId = cityId;
                                        getSliders(cityId);
                                        getSliderCity(cityId);
                                        getPopularPartners(cityId);
                                        break;
                                    }
                                }



                            }

                            // Rebuilt after every parsed answer, so the row always shows the
                            // current contents of partnerList.
                            nearestAdapter = new PartnerListViewAdapter(partnerList, CategoryActivity.this, PartnerListViewAdapter.TYPE_THUMBNAIL);
                            nearestMerchantRecyvlerView.setAdapter(nearestAdapter);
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
                        // A network failure shows the error layout. Retrying calls getPartners
                        // again because the city ids are already loaded.
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Reads the position stored in the application object at the moment the request is
                // sent.
                double tempat_lat = GetJekApplication.currentLat;
                double tempat_long = GetJekApplication.currentLng;
                // Fall back to a default location when no position is known
                if (tempat_lat == 0.0){
                    tempat_lat = -3.298231;
                }
                if (tempat_long == 0.0){
                    tempat_long = 114.586907;
                }
                Map<String, String> params = new HashMap<String, String>();
                // String concatenation formats the doubles, so -3.298231 is sent as "-3.298231".
                params.put("lat", tempat_lat+"");
                params.put("lng", tempat_long+"");
                // The radius "10" and the category id "0" are fixed on every call.
                params.put("radius", "10");
                params.put("category_id", "0");


                    // Logs the raw stored position rather than the fallback, plus the user id from
                    // the saved credentials. The user id is not among the sent fields.
                    Util.logd("c-partnernearby params: " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng +", 10, 0, "+ UserPreferences.getPostCredentials(CategoryActivity.this).get("userid"));

                return params;
            }
        };

        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Fills the popular row with partners in the given city, and hides that section when the city
     * has none.
     */
    private void getPopularPartners(final String city_id){
        progressWheel.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.baseUrl + "c-partnerpopular",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd(Constants.baseUrl + "c-partnerpopular code response : " + response);
                        String decrypt_response = Util.decrypt(response);
                        Util.logd(Constants.baseUrl + "c-partnerpopular decoded response : " + decrypt_response);
                        // An answer for a city other than the one now selected is dropped.
                        if (!city_id.equals(selectedCityId)) return;
                        try {
                            // Cleared only after the city check, so an answer for an older city
                            // leaves the list as it is.
                            popularPartnerList.clear();
                            progressWheel.setVisibility(View.GONE);
                            JSONObject responseObject = new JSONObject(decrypt_response);

                            // Any other status leaves the list empty, and the section is then
                            // hidden below.
                            if (responseObject.getString("response").equals("success")){
                                JSONArray array = responseObject.getJSONArray("message");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Uses the same fields as the nearby partners. A missing key
                                    // goes to the catch block and leaves the popular row as it
                                    // was.
                                    Partner item = new Partner(
                                            object.getString("id"),
                                            object.getString("userid"),
                                            object.getString("name"),
                                            object.getString("picture"),
                                            object.getString("location"),
                                            object.getString("isOpen"),
                                            object.getString("open"),
                                            object.getString("lat"),
                                            object.getString("lng"));
                                    popularPartnerList.add(item);

                                }
                            }

                            // A new adapter for each answer for the current city.
                            popularAdapter = new PartnerListViewAdapter(popularPartnerList, CategoryActivity.this, PartnerListViewAdapter.TYPE_THUMBNAIL);
                            popularMerchantRecyvlerView.setAdapter(popularAdapter);

                            // Hidden while the city has no popular partners.
                            if (popularPartnerList.size() == 0){
                                popularMerchantTextView.setVisibility(View.GONE);
                                popularMerchantRecyvlerView.setVisibility(View.GONE);
                            } else {
                                popularMerchantTextView.setVisibility(View.VISIBLE);
                                popularMerchantRecyvlerView.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            progressWheel.setVisibility(View.GONE);
                            // A parse error shows the shared error layout. A retry then calls only
                            // getPartners, which selects a city again.
                            errorLayout.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Same position fallback as getPartners.
                double tempat_lat = GetJekApplication.currentLat;
                double tempat_long = GetJekApplication.currentLng;
                // Fall back to a default location when no position is known
                if (tempat_lat == 0.0){
                    tempat_lat = -3.298231;
                }
                if (tempat_long == 0.0){
                    tempat_long = 114.586907;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("lat", tempat_lat+"");
                params.put("lng", tempat_long+"");
                params.put("radius", "10");
                params.put("category_id", "0");
                // The only field not sent by getPartners, and it limits the answer to the chosen
                // city.
                params.put("city_id", city_id);


                    Util.logd("c-partnernearby params: " + GetJekApplication.currentLat + ", " + GetJekApplication.currentLng +", 10, 0, "+ UserPreferences.getPostCredentials(CategoryActivity.this).get("userid"));

                return params;
            }
        };

        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches every city into the spinner and then calls getPartners.
     */
    private void getCity(){

        // Shown here and hidden in each answer path.
        progressWheel.setVisibility(View.VISIBLE);

        Util.logd("LogJobAdminActivity masuk kedalam private void logjob");
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Constants.base2Url + "c-city",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Util.logd("c-city code response : " + response);
                        String decrypt_response = Util.decrypt(response);
                        Util.logd("c-city decoded response : " + decrypt_response);
                        try {
                            // Hidden before parsing so that it also goes away on malformed bodies.
                            progressWheel.setVisibility(View.GONE);
                            JSONObject responseObject = new JSONObject(decrypt_response);

                            if (responseObject.getString("response").equals("success")){
                                // The city chooser appears only after a "success" answer.
                                cityOptionLayout.setVisibility(View.VISIBLE);
                                JSONArray array = responseObject.getJSONArray("message");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each city needs "id", "name" and "picture". Only the name
                                    // and id are kept, appended to the parallel lists.
                                    City item = new City(
                                            object.getString("id"),
                                            object.getString("name"),
                                            object.getString("picture")
                                            );
                                    // Appended without clearing. The retry handlers call getCity
                                    // only while listCityId is empty, so entries are not doubled.
                                    listCity.add(item.getName());
                                    listCityId.add(item.getId());

                                }
                            }

                            // create an adapter
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(CategoryActivity.this,
                                    android.R.layout.simple_spinner_item, listCity);

                            // Dropdown rows use the platform's standard spinner dropdown layout.
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // set adapter
                            citySpinner.setAdapter(adapter);

                            // Runs after the spinner has its adapter, so the setSelection call in
                            // the nearby answer has entries to point at. It also runs when the
                            // status was not "success".
                            getPartners();
                        } catch (JSONException e) {
                            // A parse error stops the chain here. Retrying calls getCity again
                            // because no city ids were stored.
                            progressWheel.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure stops the chain before getPartners, and the retry
                        // handlers start again from getCity.
                        progressWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        error.printStackTrace();
                    }
                }
        );

        RequestQueue requestQueue = GetJekApplication.getRequestQueue(this);

                // Same timeout and retry policy as the other four requests.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
}

/*
 * Shows one partner's products, optionally narrowed to a category, in a list filled from a POST
 * request. newInstance packs the partner id, partner name, category id and open flag into the
 * arguments, and onCreate reads them back and records the instance as the static singleton.
 * onCreateView hides the list behind a progress wheel and queues foodProductsRequest. When the
 * reply arrives, its decrypted JSON becomes one map per product for a fresh ListViewAdapter, and
 * each product is also appended to the application-wide allProducts list. getParams reads
 * partnerId and categoryId when the request is sent, so onCreate must run before onCreateView
 * queues it.
 */
package com.quameto.forcustomers;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quameto.forcustomers.adapter.ListViewAdapter;
import com.quameto.forcustomers.model.Product;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends Fragment {


	private ArrayList<Map<String, String>> list;
	private ListViewAdapter adapter;
	public static final int MODE_MERCHANT_PRODUCTS = 3;

	public static final int NEARBY = 2;
	public static final int CATEGORY = 3;

	/**
	 * Holds the most recently created instance; getInstance returns null until some instance has
	 * run onCreate.
	 */
	private static CatalogFragment singleton;
	private ListView listView;
	private ProgressWheel progressWheel;
	private Location longestLocation;

	private Double lat, lng;
	
	private String partnerId;
	private String partnerName = "";
	private String isOpen = "";

	public static CatalogFragment getInstance() {
		return singleton;
	}
	private String categoryId = "";
	
	/**
	 * Values go through the arguments Bundle because the framework restores arguments when it
	 * re-creates a fragment, while plain fields would be lost.
	 */
	public static CatalogFragment newInstance(String partnerId, String partnerName, String categoryId, String isOpen) {
		CatalogFragment pageFragment = new CatalogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("partnerId", partnerId);
		bundle.putString("categoryId", categoryId);
		bundle.putString("partnerName", partnerName);
		bundle.putString("isOpen", isOpen);
		pageFragment.setArguments(bundle);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_catalog, container, false);
		listView = (ListView) view.findViewById(R.id.catalog_listView);
		progressWheel = (ProgressWheel) view.findViewById(R.id.catalog_progress_wheel);
		// The list stays hidden until a reply succeeds; on an error only the wheel is hidden,
		// which leaves the area blank.
		listView.setVisibility(View.GONE);

		RequestQueue queue = GetJekApplication.getRequestQueue(getActivity());
		// The same request object is queued each time the view is created, because it is a field
		// built once per fragment instance.
		queue.add(foodProductsRequest);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
		if (getArguments() != null) {
			partnerId = getArguments().getString("partnerId");

			partnerName = getArguments().getString("partnerName");
			categoryId = getArguments().getString("categoryId");
			isOpen = getArguments().getString("isOpen");


		}
		
		list = new ArrayList<Map<String, String>>();
		// Starts with an adapter over an empty list; onResponse replaces both the list and the
		// adapter rather than filling this one.
		adapter = new ListViewAdapter(getActivity(), list, MODE_MERCHANT_PRODUCTS);

	}
	
	 /**
	  * Built as a field initializer, so its listeners reach listView and progressWheel through
	  * this fragment, and those views only exist once onCreateView has run.
	  */
	 protected StringRequest foodProductsRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnerproduct", new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        	listView.setVisibility(View.VISIBLE);
			progressWheel.setVisibility(View.GONE);
			
			Util.logd("c-partnerproduct code response : "+response);
			// The body must pass through Util.decrypt before it is parsed; a JSONException from a
			// malformed body is only printed.
			String decodedResponse = Util.decrypt(response);
			Util.logd("c-partnerproduct decoded response : "+decodedResponse);
			
			try {
				Util.logd("catalogactivity masuk try awal");
				JSONObject object = new JSONObject(decodedResponse);
				JSONArray jarray = object.getJSONArray("message");
				list = new ArrayList<Map<String, String>>();

				for(int i=0; i<jarray.length(); i++){	
					Util.logd("catalogactivity masuk for awal");
					JSONObject obj = jarray.getJSONObject(i);
					
					String id = obj.getString("id");
					String name = obj.getString("name");
					String price = obj.getString("price");
					String description = obj.getString("description");
					// Each getString throws if its key is absent, which ends the loop. Products
					// already added to allProducts stay there, but no adapter is set.
					String availability = obj.getString("available");
					
					String imgSource = "";					
					// A null or empty image array leaves the picture as an empty string; otherwise
					// only the first entry's source is used.
					if (!obj.isNull("img")){
						JSONArray img = obj.getJSONArray("img");
						if (img.length() > 0){
							JSONObject imgDetail = img.getJSONObject(0);
							imgSource = imgDetail.getString("source");
						}
					}
									
					Map<String, String> data = new HashMap<String, String>();
					data.put("name", name);
					data.put("picture", imgSource);
					data.put("id", id);
					data.put("price", price);
					data.put("description", description);
					data.put("available", availability);
					// isOpen and partnerName are copied into every row so the adapter can read
					// them per item.
					data.put("isOpen", isOpen);
					data.put("partnerName", partnerName);
					
					Product product = new Product(
						id, name, price, "0"
					);
					// Nothing here clears allProducts, so each successful load appends every
					// product again; for example, two loads of five products add ten entries.
					GetJekApplication.allProducts.add(product);
					
					list.add(data);
					Util.logd("catalogactivity masuk for akhir");
				}
				adapter = new ListViewAdapter(getActivity(), list, MODE_MERCHANT_PRODUCTS);
				listView.setAdapter(adapter);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressWheel.setVisibility(View.GONE);
			error.printStackTrace();
		}
	}) {

		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<String, String>();
			// Read when Volley builds the POST body, so the values set in onCreate are the ones
			// sent.
			params.put("partner", partnerId);
			params.put("category_id", categoryId);
			Util.logd("partner "+partnerId+", category_id "+categoryId);
			return params;
		}

	};
}

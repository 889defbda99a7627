/*
 * Shows the customer's order history as a list that can be refreshed by pulling down. One POST
 * request object is built per fragment instance and enqueued on view creation and on each pull.
 * Its listener decrypts the body with Util.decrypt, reads the rows under message.data and rebuilds
 * the adapter. The list, adapter, list view and refresh layout are fields shared by onCreateView
 * and the listeners, so onCreateView must have run before any response is handled.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quameto.forcustomers.adapter.ListViewAdapter;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order-history tab. It posts one c-getorderall request when the view is created and on each
 * pull, and lists the rows the server returns.
 */
public class Tab2 extends Fragment {
	
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Each row maps thirteen field names, such as "date", "driver", "price" and "order_id", to the
	 * server's string values.
	 */
	private List<Map<String, String>> list;
    private ListViewAdapter adapter;
    private ListView listView;

    /**
     * The same object serves the first load and every refresh. Volley calls getParams again each
     * time it builds the body.
     */
    StringRequest orderAllRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-getorderall",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					GetJekApplication.listOfProductList.clear();
					Util.logd("c-getorderall code response : " + response);
		        	String decoded = Util.decrypt(response);
		        	Util.logd("c-getorderall decoded response : " + decoded);
		        	System.out.println("c-getorderall decoded response : " + decoded);
		        	
		            try {
		                // The expected shape is {"message": {"data": [row, ...]}}. A missing key,
		                // including any row field, makes getString or getJSONObject throw
		                // JSONException, which stops parsing at that point.
		                JSONObject jsonObject = new JSONObject(decoded);
		                jsonObject = jsonObject.getJSONObject("message");
		                JSONArray data = jsonObject.getJSONArray("data");
		                
		                Map<String, String> map;
		                // A new list replaces the old one, so rows never pile up across refreshes.
		                list = new ArrayList<Map<String, String>>();
		                // Server keys are renamed as they are copied. For example, a row with
		                // "date_update", "lat_from" and "orderid": "12" yields "date", "latFrom"
		                // and "order_id" = "12".
		                for (int i = 0; i < data.length(); i++) {
		                	jsonObject = data.getJSONObject(i);
		                	String date = jsonObject.getString("date_update");
		                	String fromLat = jsonObject.getString("lat_from");
		                	String fromLng = jsonObject.getString("lng_from");
		                	String addressFrom = jsonObject.getString("location_from");
		                	String toLat = jsonObject.getString("lat_to");
		                	String toLng = jsonObject.getString("lng_to");
		                	String addressTo = jsonObject.getString("location_to");
		                	String service = jsonObject.getString("service");
		                	String driver = jsonObject.getString("driver");
		                	String distance = jsonObject.getString("distance");
		                	
	                		String price = jsonObject.getString("price");
	                		String paymentType = jsonObject.getString("payment_type");
	                		String order_id = jsonObject.getString("orderid");
	                		
		                	map = new HashMap<String, String>();
		                	map.put("date", date);
		                	map.put("driver", driver);
		                	map.put("price", price);
		                	map.put("distance", distance);
		                	map.put("paymentType", paymentType);
		                	map.put("service", service);
		                	map.put("locationFrom", addressFrom);
		                	map.put("latFrom", fromLat);
		                	map.put("lngFrom", fromLng);
		                	map.put("locationTo", addressTo);
		                	map.put("latTo", toLat);
		                	map.put("lngTo", toLng);
		                	map.put("order_id", order_id);
		                	
		                	list.add(map);
		                }
		                adapter = new ListViewAdapter(getActivity(), list, LogsActivity.MODE_COMPLETED_ORDERS);
		                listView.setAdapter(adapter);
		                adapter.notifyDataSetChanged();
		            } catch (JSONException e) {
		                e.printStackTrace();
		                
		                // On a parse failure the spinner stops at once; the delayed stop further
		                // down still runs too.
		                swipeRefresh.setRefreshing(false);
		            }
		            
		            listView.setVisibility(View.VISIBLE);
		        	
		        	// The adapter is rebuilt again from whatever list holds now. That is every row
		        	// after success, the rows read before a failure inside the loop, or the
		        	// previous list if parsing broke before a new one was made.
		        	adapter = new ListViewAdapter(getActivity(), list, LogsActivity.MODE_COMPLETED_ORDERS);
	                listView.setAdapter(adapter);
	                adapter.notifyDataSetChanged();
		            
		            swipeRefresh.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							swipeRefresh.setRefreshing(false);
						}
					}, 100);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					volleyError.printStackTrace();
					// A network or server error leaves the current list as it is and only stops
					// the spinner after the same 100 ms delay.
					swipeRefresh.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							swipeRefresh.setRefreshing(false);
						}
					}, 100);
				}
			}) {
		
		@Override
		protected Map<String, String> getParams() {

			// "page" is always "1". The credentials are merged afterwards, so a "page" key among
			// them would replace it.
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", "1");				
			params.putAll(UserPreferences.getPostCredentials(getActivity()));				
			
			Util.logd("params: [token hidden], " + UserPreferences.getPostCredentials(getActivity()).get("userid"));
			
			return params;
		}
		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab2, container, false);
		
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.order_all_swipeRefresh);
		
		list = new ArrayList<Map<String, String>>();
		listView = (ListView) view.findViewById(R.id.history_order_all_listView);
        adapter = new ListViewAdapter(getActivity(), list, LogsActivity.MODE_COMPLETED_ORDERS);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only while the list is at its top, so dragging down
				// elsewhere scrolls the list instead.
				if(this.listIsAtTop())
					swipeRefresh.setEnabled(true);
				else
					swipeRefresh.setEnabled(false);
			}
			
			private boolean listIsAtTop()   {
			    // True when the list has no child views, or when the top edge of its first visible
			    // child is at 0 pixels.
			    return listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0;
			}
		});
        
        // The spinner is switched on 100 ms later through the layout's message queue; the request
        // below is enqueued without waiting for that.
        swipeRefresh.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		}, 100);        

		// The request is sent once per view creation, and again on each pull.
		GetJekApplication.getRequestQueue(getActivity()).add(orderAllRequest);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				GetJekApplication.getRequestQueue(getActivity()).add(orderAllRequest);
			}
		});
		
		return view;
	}
}

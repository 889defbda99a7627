/*
 * Supplies autocomplete rows for a text field from resultList, which is replaced as a whole each
 * time the filter publishes. getFilter builds a fresh Filter whose performFiltering calls
 * autocomplete with the typed text; autocomplete sends that text URL-encoded, with the browser
 * key, to the place autocomplete endpoint and collects each prediction's description.
 * publishResults then either swaps in that list and notifies a change, or empties the list and
 * invalidates it when nothing came back. getCount and getItem read resultList rather than
 * ArrayAdapter's own storage.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quameto.forcustomers.R;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place suggestions for the typed text, one description per row. The filter asks the Places
 * autocomplete web service on the filter's worker thread and publishes the result on the UI
 * thread.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Starts empty, so getCount is 0 before the first filtering; only publishResults, on the UI
     * thread, replaces it.
     */
    private ArrayList<String> resultList = new ArrayList<>();

    public GooglePlacesAutocompleteAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Null or empty text makes no request; the results keep count 0, so publishResults
                // clears the list.
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<String> predictions = autocomplete(constraint.toString());
                    filterResults.values = predictions;
                    filterResults.count = predictions.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // count is 0 both for empty text and for a failed or empty answer, because
                // autocomplete then returns an empty list.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Blocking request; runs on the filter's worker thread. Any failure gives an empty list.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> predictions = new ArrayList<>();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // URLEncoder turns spaces into '+' and escapes reserved characters, so "Jl Sudirman"
            // is sent as input=Jl+Sudirman.
            String url = Constants.googlePlaceApiUrl + "autocomplete/json?key=" + getContext().getString(R.string.browser_key)
                    + "&input=" + URLEncoder.encode(input, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            // Reads the whole answer in chunks of 1024 chars, appending only as many as each read
            // returned.
            char[] buff = new char[1024];
            int read;
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            in.close();

            // If an item lacks a description, the loop stops at it, and the items before it stay
            // in the returned list.
            JSONArray predsJsonArray = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
            for (int i = 0; i < predsJsonArray.length(); i++) {
                predictions.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (IOException e) {
            Util.logd("places autocomplete error: " + e);
        } catch (JSONException e) {
            Util.logd("places autocomplete answer not readable: " + e);
        } finally {
            // conn is still null when building the URL or opening the connection failed, hence the
            // check.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return predictions;
    }
}

package com.quameto.forcustomers.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one leg of a Directions API answer into the points of its path, in travel order.
 */
public class GMapV2Direction {

    /**
     * Decodes the encoded polyline of every step of the leg, one step after the other.
     */
    public ArrayList<LatLng> getDirection(JSONObject leg) throws JSONException {
        ArrayList<LatLng> points = new ArrayList<>();
        JSONArray steps = leg.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            String encoded = steps.getJSONObject(i).getJSONObject("polyline").getString("points");
            points.addAll(decodePoly(encoded));
        }
        return points;
    }

    /**
     * Google's encoded polyline format: per point, the latitude and longitude differences from
     * the previous point in 1e-5 degrees, each zigzag-encoded in 5-bit chunks offset by 63.
     */
    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}

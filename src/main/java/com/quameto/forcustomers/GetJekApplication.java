/*
 * Keeps process-wide state that screens share through static fields: cached lists, the last known
 * position, several flags and one Volley request queue. activityResumed and activityPaused set a
 * visibility flag that isActivityVisible reports.
 */
package com.quameto.forcustomers;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.quameto.forcustomers.model.CustomLocation;
import com.quameto.forcustomers.model.Message;
import com.quameto.forcustomers.model.Product;

import java.util.ArrayList;
import java.util.Map;

public class GetJekApplication extends Application {

    public static ArrayList<Product> allProducts = new ArrayList<>();
    public static ArrayList<Message> messages = new ArrayList<>();

    public static ArrayList<ArrayList<Map<String, String>>> listOfProductList = new ArrayList<>();
    /**
     * Filled by FoodActivity in category order, so entry x holds the partners of that screen's
     * grid row x.
     */
    public static ArrayList<ArrayList<Map<String, String>>> listOfPartnerList = new ArrayList<>();

    public static ArrayList<CustomLocation> locations = new ArrayList<>();
    public static int viewPartnerBy = 1;

    /**
     * Stays 0 until something assigns it, and FoodActivity reads 0 as an unknown position.
     */
    public static double currentLat;
    public static double currentLng;
    public static boolean isRatingSent = true;
    public static boolean isGPSEnabled;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Starts false, so isActivityVisible reports false until activityResumed is first called.
     */
    private static boolean activityVisible;

    private static RequestQueue requestQueue;

    /** The process's one Volley queue: its dispatcher threads are started once and serve every screen. */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built from the application context, so the queue holds no reference to whichever
            // activity first asked for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}

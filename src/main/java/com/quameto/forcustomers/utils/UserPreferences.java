/*
 * Keeps the customer's login session, last known location, pending top-up details, credit balance
 * and a UI flag as key/value pairs in the private SharedPreferences file "user_info". Every method
 * opens that file by name, so they all share one store and a value written by one is visible to
 * the rest. Each setter writes with commit(), which finishes the disk write before returning, so a
 * read right after it sees the new value. saveSession fills the store from a server reply, the
 * top-up getters and setters carry a payment from its start to its confirmation, and endSession
 * wipes the whole file.
 */
package com.quameto.forcustomers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quameto.forcustomers.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserPreferences {

    /**
     * Returns the token and userid pair that callers merge into request parameters; a missing key
     * yields an empty string, so a logged-out user sends both as "" rather than leaving them out.
     * The log line uses "null" as its own default only for display.
     */
    public static Map getPostCredentials(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        HashMap<String, String> post = new HashMap<>();
        post.put("token",sharedPreferences.getString("token",""));
        post.put("userid", sharedPreferences.getString("userid", ""));
        Util.logd(" userid: " + sharedPreferences.getString("userid", "null"));
        return post;
    }

    /**
     * Returns the location text written by saveSession, or an empty string when none is stored.
     */
    public static String getLocation(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("location", "");
    }

    /**
     * Returns lat and lng exactly as stored strings, each "" if never saved; saveUserLocation and
     * saveSession write both together.
     */
    public static Map getUserLocation(Context context){
        HashMap<String,String> location = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        location.put("lat",sharedPreferences.getString("lat",""));
        location.put("lng",sharedPreferences.getString("lng",""));
        return location;
    }

    /**
     * Amount of the pending top-up, read back when the payment is confirmed; deposit resets it to
     * "0".
     */
    public static String getTopupValue(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("new_credit", "");
    }

    /**
     * Transaction id of the pending top-up; an empty value means no top-up is waiting, which is
     * what checkDeposit tests before it calls the server.
     */
    public static String getTopupTrxId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("new_trxid", "");
    }

    public static void setTopupValue(Context context, String nominal) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("new_credit", nominal);
        // commit() writes synchronously and returns a success flag that this method does not read.
        editor.commit();
    }

    public static void setTopupTrxId(Context context, String trxid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("new_trxid", trxid);
        editor.commit();
    }

    public static String getOldCredit(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Two cases give "0": the key is missing, which the default covers, or it holds an empty
        // string, which the ternary covers; for example "" gives "0" and "25000" gives "25000".
        return !sharedPreferences.getString("old_credit", "0").equals("") ? sharedPreferences.getString("old_credit", "0") : "0";
    }

    public static String getOldTrxId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Same rule as getOldCredit: a missing or empty old_trxid becomes "0".
        return !sharedPreferences.getString("old_trxid", "0").equals("") ? sharedPreferences.getString("old_trxid", "0") : "0";
    }

    /**
     * Stores the balance under old_credit, the key getOldCredit reads; deposit calls this with the
     * balance the server returns.
     */
    public static void setCredit(Context context, String credit) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("old_credit", credit);
        editor.commit();
    }

    /**
     * False until setTopupStatus(true), which deposit calls after a successful confirmation.
     */
    public static boolean getTopupStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("topup_status", false);
    }

    public static void setTopupStatus(Context context, boolean status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("topup_status", status);
        editor.commit();
    }

    public static void saveUserLocation(Context context, String lat, String lng) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lat", lat);
        editor.putString("lng", lng);
        editor.commit();
        // Logs only whether a token exists, never its value.
        Util.logd("token present: " + !sharedPreferences.getString("token", "").equals(""));
    }

    /**
     * The saved text is reset to "" by deposit once a top-up is confirmed.
     */
    public static void saveDepositMessage(Context context, String message) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("deposit_message", message);
        editor.commit();
    }

    public static String getDepositMessage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("deposit_message", "");
    }

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Stores the session of a c-login or c-register answer in "user_info"; last_ip is taken from
     * last_device.
     */
    public static void saveSession(Context context, JSONObject jsonObj) throws JSONException {
        // Both lookups throw JSONException if "message" or "session" is missing, and so does any
        // absent field below; the editor is only committed at the end, so such a failure leaves
        // the stored session unchanged.
        JSONObject message = jsonObj.getJSONObject("message");
        String token = jsonObj.getJSONObject("session").getString("token");

        SharedPreferences sharedPref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("name", message.getString("name"));
        editor.putString("userid", message.getString("userid"));
        editor.putString("phone", message.getString("phone"));
        editor.putString("email", message.getString("email"));
        // The reply's password field is kept under the key encoded_password.
        editor.putString("encoded_password", message.getString("password"));
        editor.putString("gender", message.getString("gender"));
        editor.putString("picture", message.getString("picture"));
        editor.putString("banned", message.getString("banned"));
        editor.putString("date_join", message.getString("date_join"));
        editor.putString("last_access", message.getString("last_access"));
        editor.putString("last_device", message.getString("last_device"));
        editor.putString("last_ip", message.getString("last_device"));
        editor.putString("lat", message.getString("lat"));
        editor.putString("lng", message.getString("lng"));
        editor.putString("location", message.getString("location"));
        editor.putString("phone_valid", message.getString("phone_valid"));
        editor.putString("gcm_id", message.getString("gcm_id"));
        // The token comes from the session object, not from message.
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * Needs an Activity rather than a Context because it starts the home screen and closes the
     * current one.
     */
    public static void endSession(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() removes every key in user_info, so top-up state, location and the
        // hide_location_tips_dialog flag go along with the session.
        editor.clear();
        // Committed before the home screen starts, so that screen opens with an empty store.
        editor.commit();

        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
        // Finishing removes the current activity from the back stack, so Back does not return to
        // it.
        activity.finish();
    }

    /**
     * Defaults to false, so the location tips dialog shows until hideLocationTipsDialog stores
     * true.
     */
    public static boolean toHideLocationTipsDialog(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("hide_location_tips_dialog", false);
    }

    public static void hideLocationTipsDialog(Context context, boolean hide) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("hide_location_tips_dialog", hide);
        editor.commit();
    }

}

/*
 * Runs the top-up confirmation flow and holds small helpers for logging, device details and money
 * formatting. checkDeposit, when a pending transaction id is stored, asks the transaction-check
 * endpoint for its state; a reply with Status "1" and a matching ID leads to deposit, which posts
 * the amount and id with the user's credentials to a-deposit. deposit decodes that reply with
 * decrypt, and on success clears the pending top-up in UserPreferences, stores the new balance and
 * shows it through convertToMoneyFormat. Both requests go through the application's shared Volley
 * queue behind a progress dialog.
 */
package com.quameto.forcustomers.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quameto.forcustomers.GetJekApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static Map<? extends String, ? extends String> token;
    /**
     * Prefix ending in "?", to which checkDeposit appends the key, id and format query parameters.
     */
    private static String cekTransaksiIpaymuUrl= Constants.ipaymuUrl + "api/CekTransaksi.php?";

    // Base64-decodes the input, moves the last five characters to the front and the first five
    // to the end around the reversed middle, then Base64-decodes again and strips the padding marker.
    public static String decrypt(String input) {
        // An empty input comes back unchanged; a null input throws NullPointerException here,
        // outside the try block.
        if (input.equals("")) {
            return input;
        }

        try {
            byte[] s = Base64.decode(input, 0);
            String inputD = new String(s, "UTF-8");
            // The decoded text needs at least 10 characters for the three substrings; shorter text
            // throws StringIndexOutOfBoundsException, which the catch turns into "{}".
            int pjg=inputD.length();

            String stepF= inputD.substring(0,5);
            String stepO= inputD.substring(5, pjg-5);
            String mystring=stepO;
            String reverse = new StringBuffer(mystring).reverse().toString();
            inputD = inputD.substring(pjg-5,pjg).toString();
            // For a 12-character decoded text, stepF is characters 0-4 and the middle is 5-6, so
            // the rebuilt string is characters 7-11, then 6 and 5, then 0-4, still 12 long.
            inputD=inputD+reverse+stepF.toString();
            byte [] base64 = Base64.decode(inputD, 0);
            String outp = new String(base64, "UTF-8");
            String outpD = outp.replace("______","");

            return outpD;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including invalid Base64, yields "{}", which parses as an empty JSON
            // object, so a caller that reads required keys then gets a JSONException.
            return "{}";
        }
    }

    /**
     * Confirms a paid top-up by sending amount and trxid plus the stored token and userid as form
     * parameters, then updates the stored top-up state and the balance view from the reply.
     */
    public static void deposit(final Context context, final String trxid, final String price, final TextView textViewBalance) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Mohon tunggu...");
        progressDialog.show();

        String url = Constants.baseUrl + "a-deposit";
        Util.logd("urlDeposit:  "+url);

        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        logd("a-deposit encoded response " + response);
                        String responseDecoded = decrypt(response);

                        logd("a-deposit decoded response "+responseDecoded);
                        try {
                            JSONObject jb = new JSONObject(responseDecoded);
                            String status = jb.getString("response");
                            // The value is not kept, but the lookup still requires the key: a
                            // reply without message throws JSONException, and nothing is stored or
                            // shown.
                            jb.getString("message");
                            String balance = jb.getString("credit");

                            // Any status other than "failed" counts as success.
                            if (!status.equals("failed")) {

                                UserPreferences.setTopupValue(context, "0");
                                // With the transaction id cleared, later checkDeposit calls skip
                                // the server until a new top-up is stored.
                                UserPreferences.setTopupTrxId(context, "");
                                UserPreferences.setTopupStatus(context, true);
                                UserPreferences.saveDepositMessage(context, "");
                                UserPreferences.setCredit(context, balance);

                                Toast.makeText(context, "Konfirmasi deposit berhasil", Toast.LENGTH_SHORT).show();
                                // Example: a credit of "150000" is shown as "Rp 150 000,-", with
                                // the French locale's space-like grouping separator.
                                textViewBalance.setText(convertToMoneyFormat(balance));
                            } else {
                                Toast.makeText(context, "Konfirmasi deposit gagal!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("amount", price);
                params.put("trxid", trxid);
                params.putAll(UserPreferences.getPostCredentials(context));
                return params;
            }
        };

        // 30-second timeout with one retry; with the default backoff multiplier of 1, the retry's
        // timeout grows to 60 seconds.
        myReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley delivers both listeners on the main thread, where the dialog and views are
        // updated.
        RequestQueue queue = GetJekApplication.getRequestQueue(context);
        queue.add(myReq);
    }

    public static void checkDeposit(final Context context, final TextView textView) {
        // Without a stored pending transaction id nothing happens: no dialog and no request.
        if (!UserPreferences.getTopupTrxId(context).equals("")) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Mohon tunggu...");
            progressDialog.show();

            String url = cekTransaksiIpaymuUrl;
            try {
                // Only the key is URL-encoded and the id is appended as stored; if encoding threw,
                // the catch would only log, leaving url as the bare prefix.
                url += "key="+ URLEncoder.encode(Constants.ipaymuKey, "UTF-8")+"&id="+UserPreferences.getTopupTrxId(context)+"&format=json";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            logd("url: "+cekTransaksiIpaymuUrl);

            StringRequest myReq = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            logd(cekTransaksiIpaymuUrl+" response "+response);
                            try {
                                // This reply is parsed as plain JSON, without decrypt.
                                JSONObject jb = new JSONObject(response);
                                String status = jb.getString("Status");
                                String trxid = jb.getString("ID");

                                // deposit runs only for Status "1" with an ID equal to the stored
                                // one; it uses the stored amount and id and shows its own progress
                                // dialog.
                                if (status.equals("1") && trxid.equals(UserPreferences.getTopupTrxId(context))) {
                                    Util.deposit(context, UserPreferences.getTopupTrxId(context), UserPreferences.getTopupValue(context), textView);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached whether or not parsing failed, because the catch does not
                            // return.
                            progressDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            error.printStackTrace();
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.putAll(UserPreferences.getPostCredentials(context));
                    return params;
                }
            };

            myReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                    1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestQueue queue = GetJekApplication.getRequestQueue(context);
            queue.add(myReq);

        }
    }

    /**
     * On Android os.version is the Linux kernel version, with the incremental build number in
     * brackets.
     */
    public static Map<String, String> getDeviceInfo(){
        String device_version = System.getProperty("os.version") + " ("+ Build.VERSION.INCREMENTAL + ")";
        String device = Build.MODEL + " ("+ Build.PRODUCT + ")";
        // device_imei holds Build.ID, the build label, so it is the same on every device running
        // that build.
        String device_imei = Build.ID;
        String device_os = "android";

        HashMap<String,String> map = new HashMap<>();
        map.put("device_version",device_version);
        map.put("device_imei",device_imei);
        map.put("device",device);
        map.put("device_os",device_os);
        return map;
    }

    public static String convertToMoneyFormat(String amount) {
        DecimalFormat formater = (DecimalFormat)NumberFormat.getInstance(Locale.FRANCE);
        DecimalFormatSymbols symbols = formater.getDecimalFormatSymbols();
        formater.setDecimalFormatSymbols(symbols);
        // The amount must be a whole-number string: Long.parseLong throws NumberFormatException on
        // an empty string or a decimal such as "1500.5". For example "2500000" gives "Rp 2 500
        // 000,-" with no decimal part.
        return "Rp " + formater.format(Long.parseLong(amount)) + ",-";
    }

    public static void logd(String message) {
        Log.d("quameto",message);
    }
}

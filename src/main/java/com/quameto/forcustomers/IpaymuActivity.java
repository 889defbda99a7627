/*
 * Runs a top-up payment inside a WebView. onCreate posts a form-encoded payment request for the
 * amount from the launching intent. After every page load, the WebViewClient injects a script that
 * hands the page HTML to MyJavaScriptInterface.showHTML. If that HTML contains the return address,
 * showHTML cuts out the transaction id and posts it, with the amount and the stored credentials,
 * to the deposit endpoint; otherwise it reads the page text as JSON and loads its "url". The
 * activity, the bridge and the Volley callbacks share price, trxid and paymentRequested, and a
 * successful deposit stores the top-up details in UserPreferences and finishes with RESULT_OK.
 */
package com.quameto.forcustomers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IpaymuActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView webView;
    private LinearLayout progressLayout;
    
    /**
     * Amount string taken from the "price" extra. It is sent to the gateway and to the deposit
     * endpoint, and saved as the top-up value on success.
     */
    private String price;
    /**
     * Set just before the deposit request is queued, and while it is true onBackPressed ignores
     * Back. Only the Volley error listener clears it.
     */
    private boolean paymentRequested;
    private boolean flag;
    
    /**
     * Passed to the gateway as ureturn. showHTML treats any page whose HTML contains this string
     * as the completed payment.
     */
    private String returnUrl = "https://ride-app.example/sync/a-deposit";
    String url = "https://my.ipaymu.com/payment.htm";
    
    private String urlDeposit = Constants.baseUrl + "c-deposit";
    /**
     * Filled by showHTML from the return page, then read by getParams when Volley builds the
     * deposit body.
     */
    private String trxid = "";
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipaymu);

        webView = findViewById(R.id.webView);
        progressLayout = findViewById(R.id.progressLayout);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("TOPUP VIA IPAYMU");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must supply the "price" extra, because it is encoded into the
        // request body below.
        price = getIntent().getStringExtra("price");

        Util.logd("returnUrl: " + returnUrl);
        
        try {
            // The first six values are percent-encoded, while the three addresses and format go in
            // as written. format is json, and showHTML's else branch reads the reply text as a
            // JSON object with a "url" field.
            String params = 
                    "key=" + URLEncoder.encode(Constants.ipaymuKey, "UTF-8")   + "&" +
                    "action=" + URLEncoder.encode("payment" , "UTF-8")   + "&" +
                    "product=" + URLEncoder.encode("Topup BERKAH Payment" , "UTF-8")   + "&" +
                    "price=" + URLEncoder.encode(price, "UTF-8")                 + "&" +
                    "quantity=" + URLEncoder.encode("1" , "UTF-8")               + "&" +
                    "comments=" + URLEncoder.encode("Topup" , "UTF-8")           + "&" +
                    "ureturn=" + returnUrl                    + "&" +
                    "unotify=" + "https://ride-app.example/notify.php"               + "&" +
                    "ucancel=" + "https://ride-app.example/cancel.php"               + "&" +
                    "format=" + "json";
                    

            // Exposed to page scripts as HtmlViewer; the javascript: URL injected in
            // onPageFinished calls its showHTML.
            MyJavaScriptInterface viewerInterface = new MyJavaScriptInterface(this);
            webView.addJavascriptInterface(viewerInterface, "HtmlViewer");

            WebViewClient webViewClient = new WebViewClient() {
                // Runs after each finished load, so every page, from the gateway's first reply to
                // the return page, passes through showHTML.
                public void onPageFinished(WebView view, String url) {
                        // Hand the rendered page back to showHTML for inspection
                        webView.loadUrl("javascript:HtmlViewer.showHTML" +
                                "('<html>'+document.getElementsByTagName" +
                                "('html')[0].innerHTML+'</html>');");

                    progressLayout.setVisibility(View.GONE);
                    Util.logd("onPageFinished " + returnUrl);
                }
                
                // Returning false lets the WebView follow every link and redirect itself, so each
                // navigation still ends in onPageFinished and gets inspected.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            };
            
            WebSettings webSettings = webView.getSettings();
            // Needed for the injected javascript: URL that calls the bridge.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);

            webView.setWebViewClient(webViewClient);
            // Starts the flow: params become the POST body, and the first finished page is the
            // gateway's answer to it.
            webView.postUrl(url, params.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed once the deposit request is in flight, so the screen cannot close
        // before a callback handles the result.
        if (!paymentRequested) {
            super.onBackPressed();
        }
    }

    /**
     * Its methods are called on a WebView background thread rather than the UI thread, which is
     * why view changes inside it go through webView.post.
     */
    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            Util.logd("content: " + html);
            
            if (html.contains(returnUrl)) {

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                });
                
                // Takes the text between "trx_id=" and the next "&". For example,
                // "...a-deposit?trx_id=12345&status=ok" splits into "12345&status=ok", then into
                // "12345".
                String[] parsing = html.split("trx_id=")[1].split("&");
                trxid = parsing[0];

                Util.logd("trxid: " + trxid);

                paymentRequested = true;

                StringRequest stringRequest = new StringRequest(Request.Method.POST, urlDeposit,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // Volley delivers listener calls on the main thread, so views are
                                // touched directly here.
                                progressLayout.setVisibility(View.GONE);

                                Util.logd("c-deposit encoded response " + response);
                                String decoded = Util.decrypt(response);
                                Util.logd("c-deposit decoded response " + decoded);

                                try {

                                    JSONObject jsonObject = new JSONObject(decoded);
                                    String responseMessage = jsonObject.getString("response");
                                    String message = jsonObject.getString("message");
                                    // Any response value other than "failed" counts as success.
                                    // The amount, the transaction id, a false top-up status and
                                    // the server message are then persisted before finishing with
                                    // RESULT_OK.
                                    if (!responseMessage.equals("failed")) {
                                        UserPreferences.setTopupValue(IpaymuActivity.this, price);
                                        UserPreferences.setTopupTrxId(IpaymuActivity.this, trxid);
                                        UserPreferences.setTopupStatus(IpaymuActivity.this, false);
                                        UserPreferences.saveDepositMessage(IpaymuActivity.this, message);

                                        Toast.makeText(IpaymuActivity.this, "Request deposit berhasil", Toast.LENGTH_SHORT).show();

                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        Toast.makeText(IpaymuActivity.this, "Deposit gagal! " + message, Toast.LENGTH_SHORT).show();

                                        // A "session not found" failure ends the stored session
                                        // and keeps this screen open; any other failure closes it.
                                        if (message.equals("session not found")) {
                                            UserPreferences.endSession(IpaymuActivity.this);
                                        } else {
                                            finish();
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                progressLayout.setVisibility(View.GONE);

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressLayout.setVisibility(View.GONE);
                        // Clearing the flag re-enables Back after a network error; the page is
                        // left as it is.
                        paymentRequested = false;

                        error.printStackTrace();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // putAll runs after the two puts, so a credential key named amount or
                        // trxid would replace those values.
                        Map<String, String> params = new HashMap<>();

                        params.put("amount", price);
                        params.put("trxid", trxid);

                        params.putAll(UserPreferences.getPostCredentials(IpaymuActivity.this));

                        return params;
                    }
                };

                int socketTimeout = 30000; // 30 seconds
                // 30-second timeout, default retry count, and a backoff multiplier of 1.0, so each
                // retry keeps the same 30-second timeout.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f);

                stringRequest.setRetryPolicy(policy);

                // Uses the application-wide queue instead of creating a new one.
                RequestQueue requestQueue = GetJekApplication.getRequestQueue(IpaymuActivity.this);
                requestQueue.add(stringRequest);
            } else {

                // fromHtml drops the tags and decodes entities, leaving the bare text of a JSON
                // reply for JSONObject.
                String source = Html.fromHtml(html).toString();
                Util.logd("string: " + source);

                try {
                    // Text that is not JSON or has no "url" throws JSONException, which is only
                    // logged, so ordinary pages stay as they are.
                    String url = new JSONObject(source).getString("url");
                    Util.logd("url: " + url);

                    // loadUrl must run on the UI thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.VISIBLE);
                            webView.loadUrl(url);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

}

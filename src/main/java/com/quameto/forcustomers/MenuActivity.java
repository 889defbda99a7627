/*
 * Builds the account menu. onCreate binds eleven cards, and each onResume attaches their click
 * handlers and shows either the signed-in set (profile, password, inbox, mutation, logout) or the
 * sign-up card, judged by the length of the stored token. Most cards just start another activity.
 * The call card asks for the CALL_PHONE permission first and dials through call() once it is
 * granted. Logout asks for confirmation, posts device info and credentials to the server, and on a
 * parseable reply wipes the "user_info" preferences and returns to HomeActivity. The toolbar menu
 * leads to the credit and log screens or to sign-up, and reopens this screen for settings.
 */
package com.quameto.forcustomers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.quameto.forcustomers.utils.AppRater;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {

    /**
     * Request code for every SignUpActivity launch from this screen; onActivityResult matches it,
     * and the toolbar handler reuses it.
     */
    private static final int REQUEST_SIGNUP = 9;

    private CardView profileMenuItem;
    private CardView passwordMenuItem;
    private CardView signUpMenuItem;
    private CardView mutationMenuItem;
    private CardView creditMenuItem;
    private CardView tosMenuItem;
    private CardView rateMenuItem;
    private CardView callUsMenutItem;
    private CardView supportMenutItem;
    private CardView logoutMenuItem;
    private CardView shareMenuItem;

    private Toolbar toolbar;

    /**
     * A new dialog is created each time logout is confirmed, and both the success and the error
     * listener of that request dismiss it, so this holds the dialog of the latest logout attempt.
     */
    private ProgressDialog progressDialog;

    /**
     * Posted as the "amount" parameter by withDrawRequest; it is read inside getParams, so the
     * server gets the value it holds when the request is sent.
     */
    private String amount = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profileMenuItem = (CardView) findViewById(R.id.cv);
        passwordMenuItem = (CardView) findViewById(R.id.cv2);
        creditMenuItem = (CardView) findViewById(R.id.cv3);
        tosMenuItem = (CardView) findViewById(R.id.cv4);
        rateMenuItem = (CardView) findViewById(R.id.cv5);
        supportMenutItem = (CardView) findViewById(R.id.cv9);
        callUsMenutItem = (CardView) findViewById(R.id.cv6);
        logoutMenuItem = (CardView) findViewById(R.id.cv7);
        signUpMenuItem = (CardView) findViewById(R.id.cv8);
        mutationMenuItem = (CardView) findViewById(R.id.cv11);
        shareMenuItem = (CardView) findViewById(R.id.cv10);

        // The terms card is hidden here once, and the visibility blocks in onResume never touch
        // it, so it stays hidden even though onResume gives it a click listener.
        tosMenuItem.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Nothing is refreshed here because onResume runs after onActivityResult when returning
        // from sign-up, and onResume recomputes card visibility from the new token.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                Util.logd("request signup or signin");
            }
        }
    }

    @Override
    protected void onResume() {
        // Handlers and visibility are set on every resume rather than once in onCreate, so
        // returning from sign-up or any other screen shows the cards that match the current token.
        super.onResume();

        profileMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, ProfileActivity.class));
            }
        });

        supportMenutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, InboxActivity.class));
            }
        });

        passwordMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, ChangePasswordActivity.class));
            }
        });

        tosMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, TermsCondsActivity.class));
            }
        });

        rateMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppRater.rate(MenuActivity.this);
            }
        });

        callUsMenutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the one onRequestPermissionsResult answers; when the
                // permission is already held, the call is placed at once.
                if (ActivityCompat.checkSelfPermission(MenuActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MenuActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                } else {
                    call();
                }

            }
        });

        shareMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Builds a plain-text ACTION_SEND and wraps it in a chooser so the user picks the
                // target app each time; the subject and body carry the store listing link.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=com.quameto.forcustomers";
                String shareSub = "Aplikasi Amang Ojek";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);

                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Perlu Ojek? Pesan Antar Makan atau Barang? Download Aplikasi Amang Ojek di Play Store " + shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Bagikan ke"));
            }
        });

        mutationMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, MutationActivity.class));
            }
        });

        // A token longer than 10 characters counts as signed in; a 10-character token, for
        // example, shows the sign-up set. Where the credit card leads also depends on this branch,
        // so each branch gives it its own listener.
        if(UserPreferences.getPostCredentials(MenuActivity.this).get("token").toString().length() > 10) {
            logoutMenuItem.setVisibility(View.VISIBLE);
            signUpMenuItem.setVisibility(View.GONE);
            supportMenutItem.setVisibility(View.VISIBLE);
            profileMenuItem.setVisibility(View.VISIBLE);
            passwordMenuItem.setVisibility(View.VISIBLE);
            mutationMenuItem.setVisibility(View.VISIBLE);

            creditMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MenuActivity.this, CreditActivity.class));
                }
            });

        } else {
            signUpMenuItem.setVisibility(View.VISIBLE);
            logoutMenuItem.setVisibility(View.GONE);
            profileMenuItem.setVisibility(View.GONE);
            supportMenutItem.setVisibility(View.GONE);
            passwordMenuItem.setVisibility(View.GONE);
            mutationMenuItem.setVisibility(View.GONE);

            // Signed-out users who tap credit are sent to sign-up with REQUEST_SIGNUP instead of
            // the credit screen.
            creditMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(MenuActivity.this, SignUpActivity.class), REQUEST_SIGNUP);
                }
            });

            signUpMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(MenuActivity.this, SignUpActivity.class), REQUEST_SIGNUP);
                }
            });
        }

        // The logout listener is attached in both states, though the card is visible only when
        // signed in.
        logoutMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the framework AlertDialog builder, not the styled AppCompat builder that
                // withDrawRequest uses.
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(MenuActivity.this);
                alert.setTitle("Konfirmasi");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage("Apakah Anda yakin ingin keluar dari aplikasi AMANG OJEK?");
                alert.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog = new ProgressDialog(MenuActivity.this);
                        progressDialog.setMessage("Mohon tunggu...");
                        progressDialog.show();

                        StringRequest logoutRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-logout",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String rawResponse) {
                                        // The body arrives encoded and goes through Util.decrypt
                                        // before parsing; the dialog is dismissed before the
                                        // parse, so it closes whichever way the parse goes.
                                        String decodedResponse = Util.decrypt(rawResponse);
                                        Util.logd("c-logout decoded response : " + decodedResponse);

                                        progressDialog.dismiss();

                                        try {
                                            // The local session is cleared only if the decoded
                                            // reply parses as JSON; its contents are not checked.
                                            // On a parse failure the user is told and stays
                                            // signed in; on a network error the dialog closes.
                                            JSONObject jObj = new JSONObject(decodedResponse);

                                            // Wipes every key in the "user_info" file, not just
                                            // the token; commit writes synchronously, so the
                                            // cleared state is stored before HomeActivity starts.
                                            SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();

                                            editor.clear();
                                            editor.commit();

                                            Toast.makeText(MenuActivity.this, "Anda telah keluar", Toast.LENGTH_SHORT).show();

                                            Intent intent = new Intent(MenuActivity.this, HomeActivity.class);
                                            startActivity(intent);
                                            // finish() removes this menu from the back stack, so
                                            // Back from HomeActivity cannot return to the
                                            // signed-in menu.
                                            finish();

                                        } catch (JSONException e) {
                                            Toast.makeText(MenuActivity.this, "Gagal keluar, silakan coba lagi", Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                error.printStackTrace();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();

                                // adding device information
                                params.putAll(Util.getDeviceInfo());

                                // adding user credentials
                                params.putAll(UserPreferences.getPostCredentials(MenuActivity.this));

                                return params;
                            }
                        };

                        // The process's one request queue sends the logout.
                        GetJekApplication.getRequestQueue(MenuActivity.this).add(logoutRequest);
                    }
                });
                alert.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }

        });

    }


    /**
     * Places the call directly with ACTION_CALL, which needs CALL_PHONE; it is reached only after
     * the card's permission check succeeds or the permission result grants it.
     */
    private void call() {
        String phoneNumber = "05110000000";
        String uri = "tel:" + phoneNumber.trim();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    
    /**
     * Built once as a field when the activity object is created, and it captures this instance.
     * getParams runs when the request is sent, so amount and credentials are read then, not at
     * construction. A reply produces one dialog: the server's message when "response" is "failed",
     * otherwise a fixed wait notice.
     */
    StringRequest withDrawRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "a-postwithdraw",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("getservicejek", "postwithdraw original response : " + response);
                    String decodedResponse = Util.decrypt(response);
                    Log.d("getservicejek", "d-postwithdraw decoded response : " + decodedResponse);

                    JSONObject jObj;

                    try {
                        jObj = new JSONObject(decodedResponse);

                        // Any value other than "failed" is treated as success. A reply without a
                        // "response" key, or a failed reply without a "message" key, throws and is
                        // only logged.
                        if (jObj.getString("response").equals("failed")) {
                            String message = jObj.getString("message");

                            AlertDialog.Builder dialog = new AlertDialog.Builder(MenuActivity.this, R.style.AppCompatAlertDialogStyles);
                            dialog.setTitle("Gagal");
                            dialog.setMessage(message);
                            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            dialog.show();

                        } else {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(MenuActivity.this, R.style.AppCompatAlertDialogStyles);
                            dialog.setTitle("Silakan Tunggu");
                            dialog.setMessage("Withdraw akan dilakukan dalam tempo 1x24 jam dalam jam kerja.");
                            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            dialog.show();

                        }

                    } catch (JSONException e) {
                        // Parse errors show nothing to the user, while network errors get a toast.
                        e.printStackTrace();

                    }
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures and timeouts end here with a long toast and no dialog.
            Toast.makeText(MenuActivity.this, "Gagal, silakan ulangi lagi", Toast.LENGTH_LONG).show();
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();

            params.put("amount", amount);

            params.putAll(UserPreferences.getPostCredentials(MenuActivity.this));

            return params;
        }
    };

    /**
     * method to inflate menu items in toolbar
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // settings item is inactive on this screen
        menu.getItem(1).setEnabled(false);

        // The two-argument getDrawable that takes a theme exists from API 21; older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.settings_cog_inactive, getTheme()));
        } else {
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.settings_cog_inactive));
        }

        return true;
    }


    /**
     * method handling toolbar buttons touch events
     *
     * @param item MenuItem object
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_credit:
                // Here any token of at least one character counts as signed in, while onResume
                // requires more than 10. The target screen replaces this one without animation.
                if (UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
                    Intent i = new Intent(this, CreditActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    finish();

                } else {
                    Intent i = new Intent(this, SignUpActivity.class);
                    startActivityForResult(i, REQUEST_SIGNUP);
                }
                return true;

            case R.id.action_log:
                if (UserPreferences.getPostCredentials(this).get("token").toString().length() > 0) {
                    Intent i = new Intent(this, LogsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    finish();

                } else {
                    Intent i = new Intent(this, SignUpActivity.class);
                    startActivityForResult(i, REQUEST_SIGNUP);
                }
                return true;

            // Reopens this same activity and finishes the current one, so onCreate and onResume
            // run again from scratch.
            case R.id.action_settings:
                Intent i = new Intent(this, MenuActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // disabling animation
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 1 is handled; a result for any other code, such as 2, falls through and does
        // nothing. When the permission is granted, a second request with code 2 is issued and
        // call() runs right away. An empty grantResults, as for an interrupted request, places no
        // call.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 2);
                    call();
                }
                return;
        }
    }
}

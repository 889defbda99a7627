/*
 * Runs the customer-support chat screen: onCreate shows a progress wheel and posts
 * getMessageRequest for the message history, whose decrypted reply fills the list shared with
 * MessageListViewAdapter. The send button adds the typed message to that list at once, then posts
 * it to c-sendmessage; if sending fails, the entry's time is replaced with a failure label.
 * Incoming support messages come through a local broadcast receiver, created in onCreate and
 * registered from onStart until onStop. Each change to messages is followed by
 * notifyDataSetChanged and a delayed scroll to the last entry.
 */
package com.quameto.forcustomers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.adapter.MessageListViewAdapter;
import com.quameto.forcustomers.model.Message;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {

    private EditText messageInputEditText;

    private List<Message> messages;
    private MessageListViewAdapter adapter;

    private ProgressWheel historyProgressWheel;
    private ListView historyListView;

    private Button sendButton;

    private String phone;

    private String orderId;

    private BroadcastReceiver receiver;

    private Toolbar toolbar;

    /**
     * Listing position; not read or written in this file.
     */
    private int currentPos;

    private ImageView sendImageView;

    /**
     * Page number sent with the history request.
     */
    private int page = 1;

    /**
     * Messages typed here are shown with MESSAGE_LEFT; history entries of type "0" map to the same
     * value.
     */
    public static final boolean MESSAGE_LEFT = true;
    public static final boolean MESSAGE_RIGHT = false;

    /**
     * History request built when the activity object is constructed; getParams sends page plus the
     * user's credentials.
     */
    StringRequest getMessageRequest  = new StringRequest (Request.Method.POST,  Constants.baseUrl+"c-getmessage",
            new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("getservicejek", "original response : "+response);
            String serviceResponse = Util.decrypt(response);
            Log.d("getservicejek", "c-getmessage decoded response : "+serviceResponse);

            historyProgressWheel.setVisibility(View.GONE);

            try {
                JSONObject responseJson = new JSONObject(serviceResponse);
                JSONObject messageJson = responseJson.getJSONObject("message");

                // A null "data" adds nothing, but the list is still reversed and refreshed below.
                if (!messageJson.isNull("data")) {
                    JSONArray jsonArray = messageJson.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject historyJson = jsonArray.getJSONObject(i);

                        String message = historyJson.getString("message");
                        String date = historyJson.getString("date_insert");
                        String type = historyJson.getString("type");

                        // Type "0" becomes true, the same side as messages sent from this screen;
                        // any other type becomes false.
                        messages.add(new Message(message, date, type.equals("0")));
                    }
                }

                // Reverses the whole list, including any messages already added by sending or by
                // the receiver before this reply arrived.
                Collections.reverse(messages);
                adapter.notifyDataSetChanged();

                // auto scroll to latest message
                historyListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        historyListView.smoothScrollToPosition(messages.size() - 1);
                    }
                }, 100);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            volleyError.printStackTrace();
            historyProgressWheel.setVisibility(View.GONE);
            Toast.makeText(InboxActivity.this, "Kegagalan di jaringan, silakan coba lagi", Toast.LENGTH_SHORT).show();
        }
    }) {

        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", page + "");

            params.putAll(UserPreferences.getPostCredentials(InboxActivity.this));
            return params;
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created in onCreate, which always runs before onStart, so it is not null
        // here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("ADMIN_INCOMING_MESSAGE"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);


		toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle("");
        TextView viewTitle =(TextView) toolbar.findViewById(R.id.toolbar_title);
        viewTitle.setText("CUSTOMER SUPPORT");

		setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        messages = new ArrayList<>();

        adapter = new MessageListViewAdapter(this, messages);

        historyListView = (ListView) findViewById(R.id.history_listView);

        messageInputEditText = (EditText) findViewById(R.id.messageInputEditText);
        sendButton = (Button) findViewById(R.id.sendButton);

        // Sets the label the keyboard shows for its action key.
        messageInputEditText.setImeActionLabel("Kirim", KeyEvent.KEYCODE_ENTER);

        historyListView.setAdapter(adapter);
        // Transcript mode keeps the list scrolled to the bottom whenever items are added.
        historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        historyProgressWheel = (ProgressWheel) findViewById(R.id.history_progress_wheel);
        historyProgressWheel.setVisibility(View.VISIBLE);

        // 30000 ms timeout with one retry; the multiplier of 1.0 doubles the timeout to 60000 ms
        // for the retry.
        getMessageRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                1.0f));

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(getMessageRequest);

        sendButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // Calendar.HOUR is the 12-hour field (0–11), so 14:05 is shown as "02:05"; single
                // digits get a leading zero, so 9 minutes becomes "09".
                int hours = c.get(Calendar.HOUR);
                int minutes = c.get(Calendar.MINUTE);

                String hour = hours + "";
                String minute = minutes + "";

                if (hours < 10) {
                    hour = "0" + hour;
                }

                if (minutes < 10) {
                    minute = "0" + minute;
                }

                // Final and local, so the request's getParams, which runs when the request is sent,
                // reads this click's text even after a later click.
                final String message = messageInputEditText.getText().toString();
                // Kept in a final local so the error listener can relabel this entry and not
                // another one.
                final Message shown = new Message(message, hour + ":" + minute, MESSAGE_LEFT);
                messages.add(shown);
                // Posts to baseUrl + "c-sendmessage"; the reply is decrypted and parsed, but the
                // shown entry is left unchanged on success.
                StringRequest sendRequest = new StringRequest(Request.Method.POST,
                        Constants.baseUrl+"c-sendmessage",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("getservicejek", "original response : "+response);
                                String serviceResponse = Util.decrypt(response);
                                Log.d("getservicejek", "c-sendmessage decoded response : "+serviceResponse);

                                historyProgressWheel.setVisibility(View.GONE);

                                try {
                                    JSONObject responseJson = new JSONObject(serviceResponse);
                                    JSONObject messageJson = responseJson.getJSONObject("message");



                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        // Replaces the entry's time text with a failure label, then refreshes the
                        // list so the label appears.
                        shown.setTime("Tidak terkirim");
                        adapter.notifyDataSetChanged();
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("message", message);

                        params.putAll(UserPreferences.getPostCredentials(InboxActivity.this));
                        return params;
                    }
                };
                sendRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1,
                        1.0f));

                // Queued on the shared GetJekApplication queue, while the history request uses its
                // own queue.
                GetJekApplication.getRequestQueue(InboxActivity.this).add(sendRequest);
                adapter.notifyDataSetChanged();

                // Clears the input 100 ms later; the text was already captured in message.
                messageInputEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageInputEditText.setText("");
                    }
                }, 100);


                // auto scroll to latest message
                historyListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        historyListView.smoothScrollToPosition(messages.size() - 1);
                    }
                }, 100);

            }
        });



        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Text of the incoming support message; it is stamped with the local time of
                // arrival, not a server time.
                String message = intent.getStringExtra("com.getjek.customer.MESSAGE");
                Calendar c = Calendar.getInstance();
                int hours = c.get(Calendar.HOUR);
                int minutes = c.get(Calendar.MINUTE);

                String hour = hours + "";
                String minute = minutes + "";

                if (hours < 10) {
                    hour = "0" + hour;
                }

                if (minutes < 10) {
                    minute = "0" + minute;
                }


                // Incoming messages are shown on the MESSAGE_RIGHT side.
                messages.add(new Message(message, hour + ":" + minute, MESSAGE_RIGHT));
                adapter.notifyDataSetChanged();

                // auto scroll to latest message
                historyListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        historyListView.smoothScrollToPosition(messages.size() - 1);
                    }
                }, 100);

            }
        };
    }
}

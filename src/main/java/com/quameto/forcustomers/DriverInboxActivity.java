/*
 * Shows a chat between the customer and the driver of the active order. The messages live in the
 * application-wide list GetJekApplication.messages, which the adapter renders. Outgoing text is
 * added as a right-side bubble marked "Mengirim..." and handed to SmsSender. A runnable posted to
 * the main thread then stamps that bubble with the send time or "Tidak terkirim". Incoming text
 * comes from two receivers: local broadcasts with action "USER_INCOMING_MESSAGE", registered
 * between onStart and onStop, and SMS from the driver's number, registered between onResume and
 * onPause. The driver's name and phone come from the "driver_info" preferences, and the order id
 * from "order_info".
 */
package com.quameto.forcustomers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.adapter.MessageListViewAdapter;
import com.quameto.forcustomers.model.Message;
import com.quameto.forcustomers.utils.SmsSender;
import com.quameto.forcustomers.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class DriverInboxActivity extends AppCompatActivity {
    /**
     * Side flags passed to Message: true puts a bubble on the left (received from the driver) and
     * false on the right (sent by the customer).
     */
    public static final boolean MESSAGE_LEFT = true;
    public static final boolean MESSAGE_RIGHT = false;

    private String orderId, phone, name;
    private TextView driverNameTextView;

    private ListView messageListView;
    private MessageListViewAdapter adapter;
    private EditText inputTextView;
    private ImageView sendImageView;
    private ArrayList<Message> messages;

    /**
     * Index in GetJekApplication.messages of the bubble added by the latest send; the posted
     * runnable reads this field when it runs to find the entry to restamp.
     */
    private int currentPos;

    private Toolbar toolbar;

    private SmsSender sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        sender = new SmsSender();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Pesan");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The adapter is built over the shared static list, so messages added while this screen
        // was closed still show. Every add to that list must be followed by notifyDataSetChanged.
        adapter = new MessageListViewAdapter(this, GetJekApplication.messages);
        driverNameTextView = (TextView) findViewById(R.id.order_driver_name_textView);
        messageListView = (ListView) findViewById(R.id.messaging_listView);
        messageListView.setAdapter(adapter);
        inputTextView = (EditText) findViewById(R.id.messaging_input_editText);
        sendImageView = (ImageView) findViewById(R.id.messaging_send_imageView);
        SharedPreferences orderPreferences = getSharedPreferences("order_info", Context.MODE_PRIVATE);
        SharedPreferences driverPreferences = getSharedPreferences("driver_info", Context.MODE_PRIVATE);
        // Missing keys default to empty strings. An empty orderId leaves the send button with no
        // click listener, so nothing can be sent without an active order.
        orderId = orderPreferences.getString("active_orderId", "");
        phone = driverPreferences.getString("phone", "");
        name = driverPreferences.getString("name", "");
        driverNameTextView.setText("DRIVER : " + name);
        Util.logd("name: "+ name);
        if (!orderId.equals(""))
            sendImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String messagebody = inputTextView.getText().toString();
                    Util.logd("DALAM ACTIVITY messagebody: " + messagebody);
                    // The bubble is added before sending so it shows at once; its time field holds
                    // status text until the send result is known.
                    Message message = new Message(messagebody, "Mengirim...", MESSAGE_RIGHT);
                    GetJekApplication.messages.add(message);
                    currentPos = GetJekApplication.messages.size() - 1;
                    adapter.notifyDataSetChanged();
                    // Only numbers longer than ten characters are sent, e.g. "08123456789" (11
                    // chars). For shorter numbers the bubble is marked "Tidak terkirim" and the
                    // input is not cleared.
                    if (phone.length() > 10) {
                        // Posted to the main thread's queue, so it runs after onClick returns and
                        // after the input field below has been cleared.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                int result = sendMessage(phone, messagebody);
                                // A result of -1 (the value of Activity.RESULT_OK) is taken as
                                // sent. Any other value marks the bubble as not sent.
                                if (result == -1) {
                                    Calendar calendar = Calendar.getInstance();
                                    int hour, minute, second;
                                    // Calendar.HOUR is the 12-hour field, and the parts are not
                                    // zero-padded: 3:05:09 PM becomes "3:5:9".
                                    hour = calendar.get(Calendar.HOUR);
                                    minute = calendar.get(Calendar.MINUTE);
                                    second = calendar.get(Calendar.SECOND);
                                    Message temp = GetJekApplication.messages.get(currentPos);
                                    temp.setTime(hour + ":" + minute + ":" + second);
                                    GetJekApplication.messages.set(currentPos, temp);
                                    adapter.notifyDataSetChanged();

                                } else {
                                    // sending sms error, change message time to "Tidak terkirim"
                                    Message temp = GetJekApplication.messages.get(currentPos);
                                    temp.setTime("Tidak terkirim");
                                    GetJekApplication.messages.set(currentPos, temp);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        };
                        Handler handler = new Handler();
                        handler.post(runnable);
                        inputTextView.setText("");
                    } else {
                        message.setTime("Tidak terkirim");
                        adapter.notifyDataSetChanged();
                    }
                }
            });
    }

    /**
     * Delegates to SmsSender with this activity as context; the click handler's runnable
     * interprets the returned code.
     */
    public int sendMessage(String phone, String message) {
        return sender.sendSMS(this, phone, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register receiver for incoming sms
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Registered only while the activity is resumed; the unregister call in onPause must stay
        // paired with this one.
        registerReceiver(mSmsReceiver, filter);

        GetJekApplication.activityResumed();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // stop listening to incoming sms
        unregisterReceiver(mSmsReceiver);

        GetJekApplication.activityPaused();
        // Also releases the receiver that SmsSender registers against this activity.
        sender.unregisterReceiver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The driver's messages pushed through MessagingService arrive while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("USER_INCOMING_MESSAGE"));
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, mirroring the registration after super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Adds the text from the "com.getjek.customer.USER_MESSAGE" extra as a left-side bubble
     * stamped with the current 12-hour time.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar calendar = Calendar.getInstance();
            String timestamp = calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
            GetJekApplication.messages.add(new Message(intent.getStringExtra("com.getjek.customer.USER_MESSAGE"), timestamp, MESSAGE_LEFT));
            adapter.notifyDataSetChanged();
        }
    };

    // broadcast receiver listening to incoming sms
    private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle myBundle = intent.getExtras();
            SmsMessage[] messages = null;
            if (myBundle != null) {
                try {
                    // Each PDU is one SMS part, and each matching part becomes its own bubble. If
                    // the "pdus" extra is missing, the error is thrown inside the try and only
                    // logged.
                    Object[] pdus = (Object[]) myBundle.get("pdus");
                    messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String senderNum = messages[i].getDisplayOriginatingAddress();
                        String message = messages[i].getDisplayMessageBody();
                        Log.i("getjek", "DALAM ACTIVITY senderNum: "
                                + senderNum + "; message: " + message);

                        // Normalises the country prefix so that "+628123456789" equals a stored
                        // "08123456789". The stored driver phone gets the same treatment below.
                        senderNum = senderNum.replace("+62", "0");
                        Util.logd("DALAM ACTIVITY SENDER : " + senderNum + "\nMESSAGE : " + message);
                        SharedPreferences driverInfo = context.getSharedPreferences("driver_info", Context.MODE_PRIVATE);
                        // Incoming SMS are matched only when a non-empty driverId is stored.
                        if (!driverInfo.getString("driverId", "").equals("")) {
                            String driverPhone = driverInfo.getString("phone", "");
                            driverPhone = driverPhone.replace("+62", "0");
                            Util.logd("DALAM ACTIVITY PHONE : " + driverPhone + "\nDALAM ACTIVITY DRIVERID : " + driverInfo.getString("driverId", ""));
                            if (senderNum != null && senderNum.equals(driverPhone)) {
                                Message msg;
                                Calendar calendar = Calendar.getInstance();
                                String timestamp = "";
                                timestamp += calendar.get(Calendar.HOUR);
                                timestamp += ":" + calendar.get(Calendar.MINUTE);
                                timestamp += ":" + calendar.get(Calendar.SECOND);
                                msg = new Message(message, timestamp, MESSAGE_LEFT);
                                GetJekApplication.messages.add(msg);
                                adapter.notifyDataSetChanged();

                                // abortBroadcast only takes effect for ordered broadcasts. It is
                                // called after the bubble has been added, so the SMS shows here in
                                // either case.
                                abortBroadcast(); // stop the message from reaching SMS inbox
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a PDU that cannot be parsed, stops processing of the
                    // remaining parts and is only logged.
                    Log.e("SmsReceiver", "Exception smsReceiver" + e);
                }
            }
        }
    };


}

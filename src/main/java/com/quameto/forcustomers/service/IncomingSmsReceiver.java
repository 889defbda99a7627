/*
 * Watches incoming SMS and turns texts from the assigned driver's phone into notifications. For
 * each PDU in the broadcast it reads the sender and body, normalizes "+62" to "0", and compares
 * the sender with the phone stored in the "driver_info" preferences. Parts are only handled while
 * those preferences hold a driverId. Matching text is appended to a running buffer, which is shown
 * in a notification when no activity is visible. The broadcast is then aborted. Any exception
 * while reading the broadcast is logged and swallowed.
 */
package com.quameto.forcustomers.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quameto.forcustomers.GetJekApplication;
import com.quameto.forcustomers.DriverInboxActivity;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.utils.Util;

public class IncomingSmsReceiver extends BroadcastReceiver {
    final SmsManager sms = SmsManager.getDefault();
    private Context context;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        // Kept in a field for the duration of this call; makeNotification is given the context
        // directly.
        this.context = context;

        try {
            if (bundle != null) {
                // Each entry is one PDU byte array; a long text arrives as several entries, read
                // here in order.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderNum = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();
                    Log.i("getjek", "senderNum: " + senderNum + "; message: " + message);
                    // Every "+62" is replaced, so "+62812" becomes "0812" and matches the stored
                    // phone normalized the same way below.
                    senderNum = senderNum.replace("+62", "0");
                    Util.logd("SENDER : "+senderNum+"\nMESSAGE : "+message);
                    // Preferences are reread for each PDU, so a driverId written between parts is
                    // seen by the later parts.
                    SharedPreferences driverPrefs = context.getSharedPreferences("driver_info", Context.MODE_PRIVATE);
                    String driverId = driverPrefs.getString("driverId", "");
                    // A missing or empty driverId skips this part but still reads the remaining
                    // parts.
                    if(driverId.equals(""))
                        continue;
                    String driverPhone = driverPrefs.getString("phone", "");
                    driverPhone = driverPhone.replace("+62", "0");
                    Util.logd("PHONE : "+driverPhone+"\nDRIVERID : "+driverId);
                    // Texts whose sender does not equal the stored phone are left alone and the
                    // broadcast is not aborted for them.
                    if (senderNum != null && senderNum.equals(driverPhone)) {
                        // The parts of a long text are joined, so each notification shows the
                        // whole text so far and the last one the whole message.
                        sb.append(message);
                        // The notification is skipped while GetJekApplication reports a visible
                        // activity.
                        if(!GetJekApplication.isActivityVisible() ){
                            makeNotification(context, sb.toString(), senderNum);
                        }

                        // Aborting stops an ordered SMS broadcast from reaching lower-priority
                        // receivers; it does nothing on an unordered one.
                        this.abortBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SmsReceiver", "Exception smsReceiver" + e);
        }
    }

    /**
     * Tapping opens DriverInboxActivity with CLEAR_TOP, so an existing instance on the back stack
     * is brought to the front.
     */
    private void makeNotification(Context context, String message, String senderNum){
        Intent notificationIntent = new Intent(context, DriverInboxActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and FLAG_ONE_SHOT: the intent can be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentTitle("QUAMETO")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each new notification replaces the one before it.
        mNotificationManager.notify(0, mBuilder.build());
    }
}

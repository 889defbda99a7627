package com.quameto.forcustomers.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * Sends one text message through the device's SmsManager. The radio's verdict comes later as a
 * broadcast, which the receiver registered on the sending context only logs.
 */
public class SmsSender {
    private static final String ACTION_SMS_SENT = "com.quameto.forcustomers.SMS_SENT";

    private BroadcastReceiver sentReceiver;

    /**
     * Returns Activity.RESULT_OK (-1) when the message was handed to the SmsManager, or
     * SmsManager.RESULT_ERROR_GENERIC_FAILURE when that failed. It does not wait for the sent
     * broadcast, which is delivered on the calling (UI) thread.
     */
    public int sendSMS(Context ctx, String phone, String message) {
        try {
            if (sentReceiver == null) {
                sentReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Util.logd("sms sent result: " + getResultCode());
                    }
                };
                IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
                if (Build.VERSION.SDK_INT >= 33) {
                    ctx.registerReceiver(sentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ctx.registerReceiver(sentReceiver, filter);
                }
            }

            Intent sentIntent = new Intent(ACTION_SMS_SENT);
            sentIntent.setPackage(ctx.getPackageName());
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(ctx, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);

            SmsManager.getDefault().sendTextMessage(phone, null, message, sentPendingIntent, null);
            return Activity.RESULT_OK;
        } catch (Exception e) {
            Util.logd("sms not sent: " + e);
            return SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        }
    }

    /**
     * Safe to call when nothing is registered.
     */
    public void unregisterReceiver(Context ctx) {
        if (sentReceiver != null) {
            try {
                ctx.unregisterReceiver(sentReceiver);
            } catch (IllegalArgumentException e) {
                Util.logd("sms receiver was not registered on this context");
            }
            sentReceiver = null;
        }
    }
}

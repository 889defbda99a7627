/*
 * Runs a one-minute countdown while the service is started and reports it through local broadcasts
 * with the COUNTING action. Each start command cancels any running timer and begins a new one, so
 * a second start resets the count instead of running two timers. Each tick sends a "time" extra in
 * minutes:seconds form, and the end sends a "finish" extra of "1", so receivers tell the two apart
 * by which extra is present. Binding returns null.
 */
package com.quameto.forcustomers.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

public class CountDownService extends Service {

    private MyCount counter;
    private LocalBroadcastManager broadcaster;
    public static final String COUNTING = "COUNTING";

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(counter != null){
            counter.cancel();
        }
        // 60000 ms in total, ticking about once every 1000 ms.
        counter = new MyCount(60000, 1000);
        counter.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further tick and finish broadcasts once the service is gone.
        if(counter != null)
            counter.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(COUNTING);
            // Receivers listening for COUNTING get both tick and finish intents and must check for
            // this extra.
            intent.putExtra("finish", "1");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Intent intent = new Intent(COUNTING);
            // Seconds are the remainder after whole minutes and are not zero-padded, so 65000 ms
            // gives 1 minute and 65 - 60 = 5 seconds, shown as "1:5".
            String counting = String.format("%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
            );
            intent.putExtra("time", counting);
            broadcaster.sendBroadcast(intent);
        }
    }
}

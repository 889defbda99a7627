// Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessagingService,
// for runs and tests on this machine (no Google services here). Nothing delivers messages:
// a run or test calls onMessageReceived / onNewToken on the service itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

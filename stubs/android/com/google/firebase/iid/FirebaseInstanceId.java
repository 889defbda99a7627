// Stand-in for the Firebase class com.google.firebase.iid.FirebaseInstanceId,
// for runs and tests on this machine (no Google services here). The token is made on the
// device: random, kept in memory for the life of the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private String token;

    /** Test-only: while set, token fetches fail with it (no network, a Play services error). */
    public static volatile Exception failure;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A finished task (real Tasks.forResult or forException); its listeners run on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        final String t = getToken();
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return t;
            }
        });
    }

    /** The token of this process (64 characters), for tests too. */
    public synchronized String getToken() {
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 64; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            token = sb.toString();
        }
        return token;
    }
}

// Stand-in for the Firebase class com.google.firebase.iid.InstanceIdResult,
// for runs and tests on this machine (no Google services here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

package com.quameto.forcustomers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests and the start share: the stub server, the looper, the user's hands. */
public abstract class AppTest {

    /** One stub server per test JVM, on the port that the build's settings name. */
    public static final StubServer server = startServer();

    private static StubServer startServer() {
        return StubServer.start(Integer.parseInt(System.getProperty("stub.port", "18089")));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs main-looper tasks, letting the clock go on, until the condition holds (10 s at most). */
    protected static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The server's user with this email or phone. */
    protected static java.util.Map<String, String> user(String emailOrPhone) {
        for (java.util.Map<String, String> u : server.users) {
            if (emailOrPhone.equals(u.get("email")) || emailOrPhone.equals(u.get("phone"))) return u;
        }
        throw new AssertionError("no user " + emailOrPhone);
    }

    /** Opens a session on the server for the user and stores it on the device as a login would. */
    protected static java.util.Map<String, String> signIn(String emailOrPhone) {
        java.util.Map<String, String> u = user(emailOrPhone);
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        server.sessions.put(token, u.get("userid"));
        context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("userid", u.get("userid"))
                .putString("name", u.get("name")).putString("phone", u.get("phone"))
                .putString("email", u.get("email")).commit();
        return u;
    }

    /** Lets the main looper and the network run for about the given real time. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Answers the activity's last permission request as a user would: grant or deny. */
    protected static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        next(activity); // the system's permission dialog
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The next activity the given one started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Draws the activity's window to target/screens/NAME.png (native graphics only). */
    protected static File shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}

/*
 * Drives MenuActivity under Robolectric and checks which cards it shows and what each tapped card
 * starts. Helpers inherited from AppTest supply the started intents (next), a signed-in user,
 * permission answers, idling and the server object's sessions. menu() builds a fresh activity, so
 * the one made after a sign-in reflects it. Each test consumes started intents in order, so the
 * order of clicks and checks matters.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: the settings menu (cards by sign-in state, share, call, rate, log out). */
@RunWith(RobolectricTestRunner.class)
public class AccountsMenuTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and reflect
     * the sign-in state at that moment.
     */
    private static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static boolean shown(MenuActivity m, int id) {
        return m.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next started intent with this action, skipping others (such as permission prompts). */
    private static Intent nextWith(MenuActivity m, String action) {
        // Each intent with another action is consumed and dropped, and null ends the loop once
        // none are left.
        for (Intent i = next(m); i != null; i = next(m)) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void cardsFollowTheSignInState() {
        MenuActivity guest = menu();
        assertTrue(shown(guest, R.id.cv8));
        for (int id : new int[]{R.id.cv, R.id.cv2, R.id.cv7, R.id.cv9, R.id.cv11}) assertFalse(shown(guest, id));
        guest.findViewById(R.id.cv3).performClick();
        // A guest's cv3 opens SignUpActivity for a result with request code 9, while a member's
        // opens CreditActivity directly.
        ShadowActivity.IntentForResult signUp = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(9, signUp.requestCode);

        // The member checks run on a newly built activity made after signIn.
        signIn("budi@contoh.id");
        MenuActivity member = menu();
        assertFalse(shown(member, R.id.cv8));
        for (int id : new int[]{R.id.cv, R.id.cv2, R.id.cv7, R.id.cv9, R.id.cv11}) assertTrue(shown(member, id));
        member.findViewById(R.id.cv3).performClick();
        assertEquals(CreditActivity.class.getName(), next(member).getComponent().getClassName());
    }

    @Test
    public void shareCallAndRate() {
        MenuActivity m = menu();
        m.findViewById(R.id.cv10).performClick();
        Intent chooser = next(m);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.quameto.forcustomers"));

        m.findViewById(R.id.cv6).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        // No call intent may start before the permission is granted; after granting, the number
        // comes through as a tel: URI.
        assertNull(nextWith(m, Intent.ACTION_CALL));
        answerPermission(m, true);
        assertEquals("tel:05110000000", nextWith(m, Intent.ACTION_CALL).getDataString());

        m.findViewById(R.id.cv5).performClick();
        // Under Robolectric the market intent starts without ActivityNotFoundException, so
        // AppRater's web-page fallback is not reached.
        assertEquals("market://details?id=com.quameto.forcustomers", nextWith(m, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void logOutAfterYaEndsTheSessionAndGoesHome() {
        signIn("budi@contoh.id");
        // Kept before logging out, to check afterwards that the server dropped exactly this
        // session.
        String token = context().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("token", "");
        MenuActivity m = menu();
        m.findViewById(R.id.cv7).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log-out finishes the activity asynchronously, so the test idles until isFinishing before
        // checking the toast, the next intent and the stored token.
        idleUntil(m::isFinishing);
        assertTrue(m.isFinishing());
        assertEquals("Anda telah keluar", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), next(m).getComponent().getClassName());
        assertFalse(context().getSharedPreferences("user_info", Context.MODE_PRIVATE).contains("token"));
        assertFalse(server.sessions.containsKey(token));
    }
}

/*
 * Drives the account screens through Robolectric and checks two things: the session stored on the
 * device and the records on the fake server. It covers sign-up, log-in, forgotten password,
 * profile and bank details, and password change. Small helpers type into fields by id, press the
 * screen's button and read back the latest toast. signUp and newUser build on each other, so a
 * test can start from a fresh signed-in account. Shared state lives in the "user_info" preferences
 * (token, userid, email, encoded password) and in server.sessions, which maps each token to a
 * userid.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Accounts: sign up, log in, forgotten password, profile, password. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {

    /**
     * Counter shared by every test in the class. Together with System.nanoTime() it keeps each
     * generated email distinct, so a new account does not collide with one already on the server.
     */
    private static final AtomicInteger seq = new AtomicInteger();

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * The preferences file where the app keeps the signed-in user; every session check in this
     * class reads it.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * Waits for the wanted text first and then asserts, so a wait that ends without that toast
     * still fails with a message showing both texts.
     */
    private static void toastIs(String expected) {
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Fills the sign-up form and sends it; returns the screen. */
    private static SignUpActivity signUp(Intent intent, String name, String email, String phone, String password) {
        // setup() runs the whole start of the activity's life, so its views exist before the test
        // types into them.
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        type(s, R.id.signup_name_editText, name);
        type(s, R.id.signup_email_editText, email);
        type(s, R.id.signup_phone_editText, phone);
        type(s, R.id.signup_password_editText, password);
        // The click only hands the form to the screen; the outcome arrives later, which is why
        // callers wait after this returns.
        s.findViewById(R.id.signup_button).performClick();
        return s;
    }

    /** A new account made through the sign-up screen, signed in on the device; returns its email. */
    private static String newUser(String password) {
        int n = seq.incrementAndGet();
        // For n = 1 the email is "akun1.", then the current nanoTime, then "@contoh.id". The phone
        // is "0812" followed by nanoTime modulo 100000000, at most eight digits.
        String email = "akun" + n + "." + System.nanoTime() + "@contoh.id";
        SignUpActivity s = signUp(new Intent(), "Akun " + n, email, "0812" + (System.nanoTime() % 100000000L), password);
        // The screen finishing is the sign that the server answered; the result code then tells
        // success from failure.
        idleUntil(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        return email;
    }

    private static LoginActivity login(String email, String password) {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(l, R.id.login_email_autoComplete, email);
        type(l, R.id.login_password_editText, password);
        l.findViewById(R.id.login_email_sign_in_button).performClick();
        return l;
    }

    @Test
    public void signUpFromHomeCreditAsGuestThenHomeMenuIsSignedIn() {
        grantLocation();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A guest taps the credit item. Instead of the credit screen, home starts the sign-up
        // screen and waits for its result.
        shadowOf(home).clickMenuItem(R.id.action_credit);
        ShadowActivity.IntentForResult forSignUp = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), forSignUp.intent.getComponent().getClassName());

        String email = "baru." + System.nanoTime() + "@contoh.id";
        SignUpActivity s = signUp(forSignUp.intent, "Rina Baru", email, "0813" + (System.nanoTime() % 100000000L), "kunci789");
        idleUntil(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Map<String, String> u = user(email);
        assertEquals("Rina Baru", u.get("name"));
        // The default "" keeps the length check meaningful, because a missing token fails it.
        String token = prefs().getString("token", "");
        assertTrue(token.length() > 10);
        // The token on the device must be a live session on the fake server belonging to this
        // user, not just any string.
        assertEquals(u.get("userid"), server.sessions.get(token));
        assertEquals(u.get("userid"), prefs().getString("userid", ""));
        assertEquals(email, prefs().getString("email", ""));
        // The device keeps the server's stored form of the password under encoded_password.
        assertEquals(u.get("password"), prefs().getString("encoded_password", ""));

        // Feeding the sign-up result back to home lets it see a signed-in user, so the same menu
        // item now opens the credit screen.
        shadowOf(home).receiveResult(forSignUp.intent, Activity.RESULT_OK, null);
        shadowOf(home).clickMenuItem(R.id.action_credit);
        assertEquals(CreditActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void signUpRejectsEmptyAndTakenAndItsLoginLinkSignsIn() {
        // An empty name is refused with its own toast, even though the other fields are filled.
        SignUpActivity s = signUp(new Intent(), "", "x@contoh.id", "0811", "p");
        toastIs("Mohon isi nama anda !");
        s = signUp(new Intent(), "Budi Lagi", "budi@contoh.id", "0899" + (System.nanoTime() % 10000000L), "p");
        toastIs("Email sudah terdaftar");
        assertFalse(s.isFinishing());
        assertEquals("", prefs().getString("token", ""));

        // The login link opens the login screen for a result. When that login succeeds and its
        // result is fed back, the sign-up screen also closes with RESULT_OK.
        s.findViewById(R.id.signup_login_textView).performClick();
        ShadowActivity.IntentForResult forLogin = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
        LoginActivity l = login("sita@contoh.id", "sandi456");
        idleUntil(l::isFinishing);
        shadowOf(s).receiveResult(forLogin.intent, shadowOf(l).getResultCode(), null);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
    }

    @Test
    public void loginWithGoodPasswordStoresTheSession() {
        // A seed account with its correct password.
        LoginActivity l = login("budi@contoh.id", "rahasia123");
        idleUntil(l::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        Map<String, String> u = user("budi@contoh.id");
        String token = prefs().getString("token", "");
        assertTrue(token.length() > 10);
        assertEquals(u.get("userid"), server.sessions.get(token));
        assertEquals(u.get("name"), prefs().getString("name", ""));
        // then c-getprofile brings the credit
        idleUntil(() -> prefs().contains("old_credit"));
        assertEquals(u.get("credit"), prefs().getString("old_credit", ""));
    }

    @Test
    public void loginRejectsWrongPasswordUnknownUserAndEmptyFields() {
        // Each empty field gets its own toast. The wrong password and the unknown email each get a
        // different toast.
        login("", "rahasia123");
        toastIs("Mohon isi email anda !");
        login("budi@contoh.id", "");
        toastIs("Mohon isi password anda !");
        LoginActivity l = login("budi@contoh.id", "salah");
        toastIs("Password salah");
        login("siapa@contoh.id", "rahasia123");
        toastIs("Akun tidak ditemukan");
        // l is the wrong-password attempt: it stays open, and the device holds no token
        // afterwards.
        assertFalse(l.isFinishing());
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void forgotPasswordShowsTheServersMessageAndLinksToLogin() {
        // Pressing with an empty field gives one toast. A phone number and an unknown email are
        // then sent, and each toast text is checked; for the phone it names the account's email
        // where the reset went.
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        f.findViewById(R.id.forgot_password_button).performClick();
        toastIs("Kolom tidak boleh kosong !");
        type(f, R.id.forgot_password_email_or_phone, user("sita@contoh.id").get("phone"));
        f.findViewById(R.id.forgot_password_button).performClick();
        toastIs("Petunjuk reset password telah dikirim ke sita@contoh.id");
        type(f, R.id.forgot_password_email_or_phone, "tidakada@contoh.id");
        f.findViewById(R.id.forgot_password_button).performClick();
        toastIs("Email atau nomor telepon tidak terdaftar");

        // tvLogin starts the login screen as an ordinary start, not for a result.
        f.findViewById(R.id.tvLogin).performClick();
        assertEquals(LoginActivity.class.getName(), next(f).getComponent().getClassName());
    }

    @Test
    public void profileEditsAreStoredAndBankIsSavedAndReadBack() {
        // On opening, the profile screen asks for the bank details; a brand-new user has none, so
        // the toast says so.
        String email = newUser("awal111");
        Map<String, String> u = user(email);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // getBankRequest is read from the screen so the test can wait until its answer has been
        // delivered.
        idleUntil(() -> p.getBankRequest.hasHadResponseDelivered());
        assertEquals("Rekening bank belum diisi", ShadowToast.getTextOfLatestToast());
        assertEquals(u.get("userid"), text(p, R.id.profile_userid_editText));

        String newEmail = "ganti." + email;
        type(p, R.id.profile_name_editText, "Nama Ganti");
        type(p, R.id.profile_phone_editText, "0857" + (System.nanoTime() % 100000000L));
        type(p, R.id.profile_email_editText, newEmail);
        // Read back from the field so the assertions compare against exactly what it holds.
        String phone = text(p, R.id.profile_phone_editText);
        p.findViewById(R.id.profile_button).performClick();
        toastIs("Profile tersimpan");
        // u was fetched before the save and is expected to show the new name, phone and email
        // afterwards. Gender was not edited and must equal what the device holds.
        assertEquals("Nama Ganti", u.get("name"));
        assertEquals(phone, u.get("phone"));
        assertEquals(newEmail, u.get("email"));
        assertEquals(prefs().getString("gender", ""), u.get("gender"));
        assertEquals("Nama Ganti", prefs().getString("name", ""));
        assertEquals(newEmail, prefs().getString("email", ""));
        assertEquals(phone, prefs().getString("phone", ""));

        ((Spinner) p.findViewById(R.id.profile_bank_spinner)).setSelection(3);
        // Spinner position 3, the account number and the holder's name go out through the bank
        // button, separately from the profile save.
        type(p, R.id.profile_number_editText, "1234567890");
        type(p, R.id.bank_account_editText, "Nama Ganti");
        p.findViewById(R.id.bank_button).performClick();
        toastIs("Bank tersimpan");
        assertEquals("1234567890", u.get("bank_number"));

        // A second profile screen reads the bank back from the server. The wait needs both the
        // spinner position and the number, since both arrive only after the request.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Spinner bank = again.findViewById(R.id.profile_bank_spinner);
        idleUntil(() -> bank.getSelectedItemPosition() == 3 && "1234567890".equals(text(again, R.id.profile_number_editText)));
        assertEquals(3, bank.getSelectedItemPosition());
        assertEquals("Nama Ganti", text(again, R.id.bank_account_editText));
    }

    @Test
    public void profileWithAnEndedSessionSignsOut() {
        signIn("sita@contoh.id");
        // The session is dropped on the server while the device keeps the token, so the profile
        // request fails with "session not found". The screen then clears the token, opens home and
        // finishes.
        server.sessions.remove(prefs().getString("token", ""));
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idleUntil(p::isFinishing);
        assertEquals("session not found", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), next(p).getComponent().getClassName());
        assertFalse(prefs().contains("token"));
    }

    /**
     * Fills the old password, the new one and its repeat, then presses save. It returns the screen
     * so a caller can inspect it.
     */
    private static ChangePasswordActivity changePassword(String old, String new1, String new2) {
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(c, R.id.password_old_editText, old);
        type(c, R.id.password_new1_editText, new1);
        type(c, R.id.password_new2_editText, new2);
        c.findViewById(R.id.password_button).performClick();
        return c;
    }

    @Test
    public void changedPasswordLogsIn() {
        String email = newUser("lama1234");
        changePassword("lama1234", "baru5678", "baru5678");
        toastIs("Password berhasil diubah");
        // After a change the device must hold the server's new stored password.
        assertEquals(user(email).get("password"), prefs().getString("encoded_password", ""));

        // Clearing the preferences signs the device out, so each login below starts from nothing.
        prefs().edit().clear().commit();
        login(email, "lama1234");
        toastIs("Password salah");
        LoginActivity l = login(email, "baru5678");
        idleUntil(l::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
    }

    @Test
    public void changePasswordRejectsWrongOldOrUnequalNew() {
        String email = newUser("lama1234");
        String stored = user(email).get("password");
        // A wrong old password and a mismatched repeat are both refused, and the server's stored
        // password is checked to be unchanged.
        changePassword("keliru", "baru5678", "baru5678");
        toastIs("Password lama salah");
        changePassword("lama1234", "baru5678", "baru0000");
        toastIs("Password baru tidak sama");
        assertEquals(stored, user(email).get("password"));

        // No token from the messaging service: the save button comes back for another try.
        FirebaseInstanceId.failure = new java.io.IOException("SERVICE_NOT_AVAILABLE");
        // failure is reset in finally, so later tests get tokens again even if this block throws.
        // Idling the main looper runs the pending work before the views are checked.
        ChangePasswordActivity offline;
        try {
            offline = changePassword("lama1234", "baru5678", "baru5678");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FirebaseInstanceId.failure = null;
        }
        // A visible button and a hidden progress bar show the screen is back at its starting
        // state, ready for another try.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.password_button).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.password_progressBar).getVisibility());
        assertEquals(stored, user(email).get("password"));
    }
}

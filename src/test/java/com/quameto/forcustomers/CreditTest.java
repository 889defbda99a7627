/*
 * Tests the credit feature against the shared stub server: the balance screen and top-up request,
 * the gateway return page that records a pending deposit, the later check that confirms it once
 * paid, the mutation list and the support inbox. Each test signs in through signInWithCredit,
 * builds activities with Robolectric, then waits with idleUntil until the looper and network have
 * done the work before asserting on views and on the server's lists of deposits, mutations and
 * messages. The server is one static instance for the whole JVM, so every test that stops it
 * restarts it in a finally block, and rows added here stay for later tests. The tests also read
 * the "user_info" preferences back to see what the app stored.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quameto.forcustomers.model.Message;
import com.quameto.forcustomers.service.MessagingService;
import com.quameto.forcustomers.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Credit: balance, top-up through iPaymu, the pending top-up check, mutations, support inbox. */
@RunWith(RobolectricTestRunner.class)
public class CreditTest extends AppTest {

    /** The return address the app hands the gateway (ureturn); its return page links to it. */
    private static final String RETURN_URL = "https://ride-app.example/sync/a-deposit";

    @Test
    public void creditShowsBalanceAndAmountOpensIpaymu() {
        // signInWithCredit stores old_credit, which the credit screen shows; the expected text
        // goes through the same Util.convertToMoneyFormat, so the test does not depend on the
        // money format itself.
        signInWithCredit("budi@contoh.id");
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
        assertEquals(Util.convertToMoneyFormat(user("budi@contoh.id").get("credit")), balance(credit));

        // With the amount field empty, the click only raises a toast and starts nothing, which is
        // why next returns null.
        credit.findViewById(R.id.credit_topup_button).performClick();
        assertEquals("Mohon isi jumlah topup !", ShadowToast.getTextOfLatestToast());
        assertNull(next(credit));

        amount(credit).setText("25000");
        credit.findViewById(R.id.credit_topup_button).performClick();
        // The typed amount reaches the gateway screen unchanged as the string extra "price".
        Intent ipaymu = next(credit);
        assertEquals(IpaymuActivity.class.getName(), ipaymu.getComponent().getClassName());
        assertEquals("25000", ipaymu.getStringExtra("price"));
    }

    @Test
    public void gatewayReturnRecordsPendingTopupOrShowsFailure() {
        Map<String, String> u = signInWithCredit("sita@contoh.id");
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
        amount(credit).setText("30000");
        credit.findViewById(R.id.credit_topup_button).performClick();
        Intent request = next(credit);
        // A fresh id keeps this deposit apart from rows that earlier tests left in the shared
        // server's deposit list.
        String trx = newTrx();

        // The gateway screen posts the trx_id from the return page and then finishes, so the test
        // waits on isFinishing instead of a fixed time.
        IpaymuActivity ipaymu = pay(request, trx);
        idleUntil(ipaymu::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ipaymu).getResultCode());
        Map<String, String> d = deposit(trx);
        assertEquals(u.get("userid"), d.get("userid"));
        assertEquals("30000", d.get("amount"));
        assertEquals("pending", d.get("status"));
        // The app also keeps the pending id and amount on the device;
        // pendingTopupIsConfirmedOnlyOncePaid expects new_trxid to be emptied once the deposit is
        // confirmed.
        assertEquals(trx, prefs().getString("new_trxid", ""));
        assertEquals("30000", prefs().getString("new_credit", ""));
        // Back on the credit screen the waiting top-up's message from the server shows.
        shadowOf(credit).receiveResult(request, Activity.RESULT_OK, null);
        TextView message = credit.findViewById(R.id.credit_deposit_message_textView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Deposit Rp 30000 menunggu konfirmasi pembayaran", message.getText().toString());

        // The same transaction again: the server refuses, its message is shown, no RESULT_OK.
        IpaymuActivity again = pay(request, trx);
        idleUntil(again::isFinishing);
        assertEquals("Deposit gagal! Transaksi sudah tercatat", ShadowToast.getTextOfLatestToast());
        // No setResult(RESULT_OK) was made on the refused deposit, so the result stays
        // RESULT_CANCELED, the platform's default.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());

        // The server can't be reached: once the request has failed, back leaves the screen.
        server.stop();
        // The restart sits in finally so a failing assert cannot leave the static server down for
        // the tests that follow.
        try {
            IpaymuActivity offline = pay(request, newTrx());
            // Back is pressed on every poll, so the test needs no guess about when the failed
            // request has been handled; it stops at the first press that finishes the screen, or
            // after ten seconds.
            idleUntil(() -> {
                offline.onBackPressed();
                return offline.isFinishing();
            });
            assertTrue(offline.isFinishing());
        } finally {
            server.restart();
        }
    }

    @Test
    public void pendingTopupIsConfirmedOnlyOncePaid() {
        Map<String, String> u = signInWithCredit("budi@contoh.id");
        long before = Long.parseLong(u.get("credit"));
        String trx = newTrx();
        // The intent is built directly instead of from the credit screen, carrying only the price
        // extra that IpaymuActivity reads.
        Intent request = new Intent(context(), IpaymuActivity.class).putExtra("price", "20000");
        IpaymuActivity ipaymu = pay(request, trx);
        idleUntil(ipaymu::isFinishing);

        // iPaymu answers unpaid: nothing changes.
        CreditActivity credit = openCreditAndWaitForCheck();
        assertEquals(Util.convertToMoneyFormat(String.valueOf(before)), balance(credit));
        assertEquals(View.VISIBLE, credit.findViewById(R.id.credit_deposit_message_textView).getVisibility());
        // u is the server's own map from server.users, so its credit field shows the server-side
        // balance as it changes.
        assertEquals(String.valueOf(before), u.get("credit"));
        assertEquals("pending", deposit(trx).get("status"));

        // After markPaid the stub reports this transaction as paid, so the next check on opening
        // the credit screen confirms it.
        server.markPaid(trx);
        CreditActivity paid = openCreditAndWaitForCheck();
        String raised = Util.convertToMoneyFormat(String.valueOf(before + 20000));
        // The test waits on the balance text itself rather than only on the check dialog closing;
        // for example, a starting credit of 30000 must become the formatted form of 50000.
        idleUntil(() -> raised.equals(balance(paid)));
        assertEquals(raised, balance(paid));
        assertEquals(View.GONE, paid.findViewById(R.id.credit_deposit_message_textView).getVisibility());
        // Opened again, the credit screen shows the new balance.
        assertEquals(raised, balance(Robolectric.buildActivity(CreditActivity.class).setup().get()));
        assertEquals(String.valueOf(before + 20000), u.get("credit"));
        assertEquals("confirmed", deposit(trx).get("status"));
        // The default "x" lets the assert tell an absent key from one the app set to the empty
        // string.
        assertEquals("", prefs().getString("new_trxid", "x"));
        Map<String, String> mutation = null;
        // Scans every mutation and keeps the last row of this user whose note contains the trx id.
        for (Map<String, String> m : server.mutations) {
            if (u.get("userid").equals(m.get("userid")) && m.get("note").contains(trx)) mutation = m;
        }
        assertNotNull(mutation);
        assertEquals("20000", mutation.get("amount"));
        // The mutation's balance field holds the running balance after the top-up, not the amount.
        assertEquals(String.valueOf(before + 20000), mutation.get("balance"));
    }

    @Test
    public void mutationListShowsServerRowsNewestFirst() {
        Map<String, String> u = signInWithCredit("budi@contoh.id");
        server.stop();
        try {
            // The server can't be reached: the wheel stops and the user is told.
            MutationActivity offline = Robolectric.buildActivity(MutationActivity.class).setup().get();
            View wheel = offline.findViewById(R.id.mutation_progress_wheel);
            idleUntil(() -> wheel.getVisibility() == View.GONE);
            assertEquals(View.GONE, wheel.getVisibility());
            assertEquals("Kegagalan di jaringan, silakan coba lagi", ShadowToast.getTextOfLatestToast());
        } finally {
            server.restart();
        }
        Map<String, String> newest = new HashMap<>();
        // Adding the list's size keeps ids distinct within one JVM, because the list only grows;
        // with 12 rows the id is 1000012.
        newest.put("id", String.valueOf(1_000_000 + server.mutations.size()));
        newest.put("userid", u.get("userid"));
        newest.put("date_update", "2030-01-01 10:00:00");
        newest.put("amount", "7000");
        newest.put("balance", "43000");
        newest.put("type", "Keluar");
        newest.put("note", "Bayar order " + newTrx());
        server.mutations.add(newest);
        // Counts every server mutation of this user, the added row included, because the list must
        // show all of them.
        int rows = 0;
        for (Map<String, String> m : server.mutations) if (u.get("userid").equals(m.get("userid"))) rows++;

        MutationActivity mutation = Robolectric.buildActivity(MutationActivity.class).setup().get();
        ListView list = mutation.findViewById(R.id.mutation_listView);
        // Waits until the adapter has rows, since the list fills only after the server answers.
        idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(rows, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The test expects the added row at position 0 of the list.
        assertEquals("2030-01-01 10:00:00", text(row, R.id.dateTextView));
        assertEquals("7000", text(row, R.id.amountTextView));
        assertEquals("43000", text(row, R.id.balanceTextView));
        assertEquals("Keluar", text(row, R.id.typeTextView));
        assertEquals(newest.get("note"), text(row, R.id.noteTextView));
        assertEquals(View.GONE, mutation.findViewById(R.id.mutation_progress_wheel).getVisibility());
    }

    @Test
    public void inboxLoadsSendsAndShowsAdminPush() {
        Map<String, String> u = signInWithCredit("budi@contoh.id");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = inbox.findViewById(R.id.history_listView);
        // The wheel is hidden when loading ends, so its disappearance marks the point where the
        // adapter can be compared with the server.
        idleUntil(() -> inbox.findViewById(R.id.history_progress_wheel).getVisibility() == View.GONE);
        List<Map<String, String>> stored = conversation(u);
        assertEquals(stored.size(), list.getAdapter().getCount());
        // The conversation opens with the server's welcome message, shown with isLeft false.
        assertEquals("Selamat datang! Ada yang bisa kami bantu?", message(list, 0).getBody());
        assertFalse(message(list, 0).isLeft());

        String text = "Saldo saya belum masuk " + newTrx();
        ((EditText) inbox.findViewById(R.id.messageInputEditText)).setText(text);
        inbox.findViewById(R.id.sendButton).performClick();
        // Waits until the server holds one more message of this user than before the send.
        idleUntil(() -> conversation(u).size() > stored.size());
        Map<String, String> sent = conversation(u).get(conversation(u).size() - 1);
        assertEquals(text, sent.get("message"));
        Message shown = message(list, list.getAdapter().getCount() - 1);
        assertEquals(text, shown.getBody());

        // An admin reply pushed as FCM would shows at once, on the other side.
        Map<String, String> data = new HashMap<>();
        data.put("message", "Sedang kami periksa");
        data.put("type", "inbox");
        // The service is created through Robolectric and given a RemoteMessage whose data has type
        // "inbox"; the open inbox then shows it.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Two more rows than loaded: the message just sent and the pushed reply.
        idleUntil(() -> list.getAdapter().getCount() == stored.size() + 2);
        Message pushed = message(list, list.getAdapter().getCount() - 1);
        assertEquals("Sedang kami periksa", pushed.getBody());
        assertTrue(pushed.isLeft() != shown.isLeft());

        // Reloaded, the sent message stays on the side where it was shown when sent.
        InboxActivity reopened = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView again = reopened.findViewById(R.id.history_listView);
        // Reloading gives only one extra row, because the push went straight to the service and
        // never reached server.messages.
        idleUntil(() -> again.getAdapter().getCount() == stored.size() + 1);
        Message reloaded = message(again, again.getAdapter().getCount() - 1);
        assertEquals(text, reloaded.getBody());
        // The side of a reloaded message must match the side it had when it was sent.
        assertEquals(shown.isLeft(), reloaded.isLeft());
    }

    @Test
    public void inboxSendsEachMessageWhileTheServerIsBusyAndTellsWhenItIsDown() {
        Map<String, String> u = signInWithCredit("budi@contoh.id");
        InboxActivity busy = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idleUntil(() -> busy.findViewById(R.id.history_progress_wheel).getVisibility() == View.GONE);
        int before = conversation(u).size();
        // the server answers one request at a time (its handler is synchronized): held busy while
        // three messages are typed and sent
        synchronized (server) {
            for (String text : new String[]{"Satu", "Dua", "Tiga"}) {
                ((EditText) busy.findViewById(R.id.messageInputEditText)).setText(text);
                busy.findViewById(R.id.sendButton).performClick();
            }
        }
        idleUntil(() -> conversation(u).size() == before + 3);
        List<String> sent = new java.util.ArrayList<>();
        // Only the rows added after the count taken before sending are compared.
        for (Map<String, String> m : conversation(u).subList(before, conversation(u).size())) sent.add(m.get("message"));
        assertEquals(java.util.Arrays.asList("Satu", "Dua", "Tiga"), sent);

        server.stop();
        try {
            InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
            ListView list = inbox.findViewById(R.id.history_listView);
            idleUntil(() -> inbox.findViewById(R.id.history_progress_wheel).getVisibility() == View.GONE);
            assertEquals(View.GONE, inbox.findViewById(R.id.history_progress_wheel).getVisibility());
            assertEquals("Kegagalan di jaringan, silakan coba lagi", ShadowToast.getTextOfLatestToast());
            ((EditText) inbox.findViewById(R.id.messageInputEditText)).setText("Halo?");
            inbox.findViewById(R.id.sendButton).performClick();
            // The unsent message shows "Tidak terkirim" in its time field; the test looks for it
            // at position 0, the list having loaded nothing from the stopped server.
            idleUntil(() -> "Tidak terkirim".equals(message(list, 0).getTime()));
            assertEquals("Tidak terkirim", message(list, 0).getTime());
        } finally {
            server.restart();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in and stores the balance as the splash screen does after c-getprofile. */
    private static Map<String, String> signInWithCredit(String email) {
        Map<String, String> u = signIn(email);
        // commit writes synchronously, so old_credit is stored before any activity reads it.
        prefs().edit().putString("old_credit", u.get("credit")).commit();
        return u;
    }

    /** Opens the gateway screen and plays the gateway's return page carrying trx_id. */
    private static IpaymuActivity pay(Intent request, String trx) {
        // setup drives the activity through resume, so its web view and the interface registered
        // under "HtmlViewer" exist by the next line.
        IpaymuActivity ipaymu = Robolectric.buildActivity(IpaymuActivity.class, request).setup().get();
        // The interface object is taken from the shadow web view and fed the return page through
        // showHTML, so no page has to load.
        IpaymuActivity.MyJavaScriptInterface page = (IpaymuActivity.MyJavaScriptInterface)
                shadowOf((android.webkit.WebView) ipaymu.findViewById(R.id.webView)).getJavascriptInterface("HtmlViewer");
        // The link's query carries trx_id, status and tipe; the ampersands are written as &amp;
        // because they sit inside HTML.
        page.showHTML("<html><head><title>iPaymu</title></head><body><p>Pembayaran diterima</p><a href=\""
                + RETURN_URL + "?trx_id=" + trx + "&amp;status=berhasil&amp;tipe=nonmember\">Kembali</a></body></html>");
        return ipaymu;
    }

    private static CreditActivity openCreditAndWaitForCheck() {
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
        // The check dialog is taken as the latest one, and asserting it non-null makes a screen
        // that starts no check fail here instead of timing out.
        Dialog check = ShadowDialog.getLatestDialog();
        assertNotNull(check);
        // idleUntil gives up after ten seconds, so a dialog that never closes shows up in the
        // later asserts.
        idleUntil(() -> !check.isShowing());
        return credit;
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    private static String newTrx() {
        // The remainder keeps the value under 1e9 in size, so Math.abs never meets Long.MIN_VALUE;
        // -1234567890123 gives -567890123 and so "567890123".
        return String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1_000_000_000L));
    }

    private static Map<String, String> deposit(String trx) {
        // Returns the first deposit with this id; throwing AssertionError makes a missing record
        // fail the test with the id in the message.
        for (Map<String, String> d : server.deposits) if (trx.equals(d.get("trxid"))) return d;
        throw new AssertionError("no deposit " + trx);
    }

    private static List<Map<String, String>> conversation(Map<String, String> u) {
        List<Map<String, String>> out = new java.util.ArrayList<>();
        // Keeps server list order, so the last element is the newest message stored for this user.
        for (Map<String, String> m : server.messages) if (u.get("userid").equals(m.get("userid"))) out.add(m);
        return out;
    }

    private static Message message(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The cast assumes the inbox adapter's items are Message objects.
        return (Message) adapter.getItem(position);
    }

    private static String balance(CreditActivity credit) {
        return ((TextView) credit.findViewById(R.id.credit_balance_textView)).getText().toString();
    }

    private static EditText amount(CreditActivity credit) {
        return credit.findViewById(R.id.credit_amount_editText);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Checks the information-only screens under Robolectric. Each screen is built through its whole
 * start-up and its toolbar title is read. The chat screen's WhatsApp button is clicked and the
 * intent it starts is inspected. The version screen is started with a message extra, which it must
 * display.
 */
package com.quameto.forcustomers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that only inform: their titles, the chat button and the version message. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends AppTest {

    /**
     * Reads the toolbar title. A screen whose layout lacks R.id.toolbar_title fails here with a
     * NullPointerException, not an assertion error.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void infoScreensOpenWithTheirTitles() {
        // setup() runs create, start, postCreate, resume and visible, so each title is read as the
        // user first sees it.
        assertEquals("Angkut", title(Robolectric.buildActivity(AngkutActivity.class).setup().get()));
        assertEquals("Amang Travel", title(Robolectric.buildActivity(ApotikActivity.class).setup().get()));
        assertEquals("TIKET", title(Robolectric.buildActivity(MovieActivity.class).setup().get()));
        assertEquals("Customer Service", title(Robolectric.buildActivity(ChatActivity.class).setup().get()));
        assertEquals("SYARAT DAN KETENTUAN", title(Robolectric.buildActivity(TermsCondsActivity.class).setup().get()));
        assertEquals("AMANG OJEK", title(Robolectric.buildActivity(VersionActivity.class).setup().get()));
    }

    @Test
    public void chatButtonHandsWhatsAppTheAddress() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.btnWhatsApp).performClick();
        // The click starts an intent instead of opening a screen here. next gives back that
        // started intent so its action, target package and smsto data can be checked.
        Intent sent = next(chat);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("smsto:+6280000000000", sent.getDataString());
    }

    @Test
    public void versionScreenShowsTheMessageItIsGiven() {
        Intent intent = new Intent(context(), VersionActivity.class)
                .putExtra("message", "Versi baru tersedia, silakan perbarui aplikasi");
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        assertEquals("Versi baru tersedia, silakan perbarui aplikasi",
                ((TextView) version.findViewById(R.id.tvVersion)).getText().toString());
    }
}

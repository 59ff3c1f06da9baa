/*
 * Covers the Settings screen reached from the drawer: the FAQ list loaded from the server into
 * Realm, the agent login form, voucher generation and logout. openSettings launches the app, waits
 * for sync, closes the intro and checks the nav-bar title. There are two tap overloads: one clicks
 * a settings row and lets 500 ms pass; the other clicks a button and either waits for a named
 * request's answer or only idles. logIn and generate choose between them by predicting from the
 * input whether a request will go out. Voucher codes are traced from the clipboard to the vouchers
 * kept by StandInServer and into the share intent.
 */
package valtetec.wischual.com.jt;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.FAQ;
import valtetec.wischual.com.jt.Support.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the drawer, FAQ, agent login, vouchers and logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Set by openSettings at the start of each test.
     */
    private MainActivity activity;

    @Test
    public void settingsOpenFaqFromTheServer() throws Exception {
        openSettings();
        // Waits until all three FAQ entries are in the general Realm, so the list has them when it
        // opens.
        AppHost.waitFor("the FAQ", () -> DataManager.getInstance().generalRealm.where(FAQ.class).findAll().size() == 3);
        tap(R.id.settingsFaqTV);
        assertEquals(activity.getString(R.string.faq), ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString());
        ListView faq = (ListView) activity.findViewById(R.id.faqLV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < faq.getChildCount(); i++) {
            // Each row is the question and the answer joined by a single space, in the list's
            // order.
            rows.add(((TextView) faq.getChildAt(i).findViewById(R.id.faqQuestionTV)).getText() + " "
                    + ((TextView) faq.getChildAt(i).findViewById(R.id.faqAnswerTV)).getText());
        }
        assertEquals(Arrays.asList("Can I pay on delivery? No, payment is made online before delivery.",
                "How do I order? Add items to your cart and tap Checkout.",
                "What does shipping cost? It depends on weight; Economy is free above R1000."), rows);
        AppHost.screenshot(activity, new File("target/screenshots/faq.png"));
    }

    @Test
    public void agentGeneratesVouchersAndLogsOut() throws Exception {
        openSettings();
        tap(R.id.settingsAgentsTV);
        logIn("agent@example.com", "2468");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agentVoucherRL).getVisibility());
        // The eligible rate with its percent sign, followed by each company on its own line.
        assertEquals(activity.getString(R.string.agent_eligible_vouchers, "15.0%") + "\nAcme Bricks\nTimber Town",
                ((TextView) activity.findViewById(R.id.agentVoucherInfoTV)).getText().toString());

        generate("3");
        // The generated codes are read from the clipboard.
        String codes = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // trim drops any trailing newline, so three codes give exactly three lines.
        String[] lines = codes.trim().split("\n");
        assertEquals(3, lines.length);
        for (String code : lines) {
            assertTrue(StandInServer.kept("vouchers").contains("\"code\":\"" + code + "\""));
        }
        AppHost.screenshot(activity, new File("target/screenshots/agent-vouchers.png"));
        // A share-options dialog follows generation; item 1 is Email.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1); // Email
        // The started activity is a chooser that wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The email text must end with the voucher_codes label followed directly by the clipboard
        // text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.voucher_codes) + codes));

        activity.findViewById(R.id.agentLogoutTV).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agentLoginRL).getVisibility());
        // Logging out removes the stored AgentEmail.
        assertNull(AppHost.prefs().getString("AgentEmail", null));
    }

    @Test
    public void agentInputChecksShowTheirAlerts() throws Exception {
        openSettings();
        tap(R.id.settingsAgentsTV);
        logIn("", "2468");
        assertEquals(activity.getString(R.string.error_missing_email), AppHost.alert());
        logIn("agent@example", "2468");
        assertEquals(activity.getString(R.string.invalid_email), AppHost.alert());
        logIn("agent@example.com", "");
        assertEquals(activity.getString(R.string.error_missing_pin), AppHost.alert());
        // PIN 1357 passes the local checks, so a request is sent, and the server's refusal gives
        // error_check_email_pin.
        logIn("agent@example.com", "1357");
        assertEquals(activity.getString(R.string.error_check_email_pin), AppHost.alert());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agentLoginRL).getVisibility());

        logIn("agent@example.com", "2468");
        // Counted before the invalid quantities; an unchanged count at the end shows that none of
        // them reached the server.
        int kept = StandInServer.recorded("agent_vouchers/").size();
        generate("");
        assertEquals(activity.getString(R.string.error_missing_voucher_quantity), AppHost.alert());
        generate("0");
        assertEquals(activity.getString(R.string.error_voucher_quantity), AppHost.alert());
        generate("6");
        assertEquals(activity.getString(R.string.error_voucher_quantity), AppHost.alert());
        // This value is beyond the int range, yet the expected alert is the same range error.
        generate("99999999999");
        assertEquals(activity.getString(R.string.error_voucher_quantity), AppHost.alert());
        assertEquals(kept, StandInServer.recorded("agent_vouchers/").size());
    }

    private void openSettings() throws Exception {
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        activity.onBackPressed(); // closes the first-run intro
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.settings));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.settings), ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString());
    }

    /** Taps Login; when the form passes its checks, waits for the server's answer. */
    private void logIn(String email, String pin) throws Exception {
        ((EditText) activity.findViewById(R.id.agentEmailET)).setText(email);
        ((EditText) activity.findViewById(R.id.agentPinET)).setText(pin);
        // Mirrors the checks the alerts show: a non-empty email containing a dot and a non-empty
        // PIN lead to a request; "agent@example" has no dot, so no answer is awaited.
        tap(R.id.agentLoginTV, "AgentLogin", !email.isEmpty() && email.contains(".") && !pin.isEmpty());
    }

    private void generate(String quantity) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.voucherQuantityET);
        shadowOf(activity).setCurrentFocus(field); // a person taps the field to type in it
        field.setText(quantity);
        // Only "3" is expected to pass the quantity checks and send "AgentVouchers"; any other
        // value only shows an alert.
        tap(R.id.voucherGenerateTV, "AgentVouchers", quantity.equals("3"));
    }

    /**
     * Settings rows open new screens; 500 ms of looper time lets them lay out.
     */
    private void tap(int row) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * When a request is expected, waitForAnswer runs the click and waits for the named answer;
     * otherwise the click is followed by an idle so the alert is showing before it is read.
     */
    private void tap(int button, String request, boolean sent) throws Exception {
        final View view = activity.findViewById(button);
        if (sent) {
            AppHost.waitForAnswer(activity, request, view::performClick);
        } else {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

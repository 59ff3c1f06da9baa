package valtetec.wischual.com.jt;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Support.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valtetec.wischual.com.jt.CartTest.alerts;
import static valtetec.wischual.com.jt.CartTest.dismissIntro;
import static valtetec.wischual.com.jt.CartTest.lastAlert;
import static valtetec.wischual.com.jt.CartTest.oldItem;
import static valtetec.wischual.com.jt.CartTest.press;
import static valtetec.wischual.com.jt.CartTest.row;
import static valtetec.wischual.com.jt.CartTest.saveOldCart;
import static valtetec.wischual.com.jt.CartTest.savedCart;
import static valtetec.wischual.com.jt.CartTest.text;
import static valtetec.wischual.com.jt.CartTest.top;

/** Checkout and account details, shipping and address, vouchers, payment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutTest {

    /**
     * Set by openCart. JUnit creates a new instance for each test, so no state carries between
     * tests.
     */
    private ActivityController<MainActivity> controller;

    /** Starts the app on a saved cart and opens the cart from the products list's cart bar. */
    private Fragment openCart(java.util.LinkedHashMap... items) throws Exception {
        // Written before launch so the launch migrates and loads this cart.
        saveOldCart(items);
        controller = AppHost.launch();
        AppHost.waitForSync();
        dismissIntro(controller);
        controller.get().onNavigationDrawerItemSelected(controller.get().getString(R.string.products));
        // The cart bar's view button on the products list opens the cart screen.
        top(controller, "ProductsFragment").getView().findViewById(R.id.cartInfoVViewTV).performClick();
        return top(controller, "CartFragment");
    }

    /** A person taps a field before typing into it. */
    private void type(Fragment fragment, int id, String value) {
        EditText field = (EditText) fragment.getView().findViewById(id);
        // Focus is requested first so that any focus-change handling on the field runs before the
        // text changes.
        field.requestFocus();
        // Robolectric's activity reports focus only when told.
        shadowOf(controller.get()).setCurrentFocus(field);
        // setText takes the place of key presses, so text watchers run but no keyboard events are
        // sent.
        field.setText(value);
    }

    private void tap(View view) {
        // Fields on these screens respond to the touch itself, which is why an ACTION_UP at (0,0)
        // is sent instead of performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling lets the screen the touch opens, or the alert it shows, settle before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nav bar's right button, once the bar has caught up with the screen on top. */
    private void next() {
        // 300 ms is enough for the nav bar's delayed update to run, so the right button acts for
        // the screen on top.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        controller.get().findViewById(R.id.navButtonRightLabelTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the account row on screen whose hint is the given label. */
    private void typeAccount(Fragment account, int label, String value) {
        ListView list = (ListView) account.getView().findViewById(R.id.accountLV);
        // Only rows the ListView has laid out as children are searched, so an account row off
        // screen would not be filled.
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText field = (EditText) list.getChildAt(i).findViewById(R.id.accountInfoET);
            // Rows are told apart by the tag set on their EditText, which must equal the label's
            // string, and not by their position.
            if (field != null && account.getString(label).equals(field.getTag())) {
                field.setText(value);
            }
        }
    }

    /** Checkout from the cart, then the account details. */
    private Fragment toShipping(Fragment cart) throws Exception {
        // On the cart screen the same view id starts checkout, which first runs the stock check.
        cart.getView().findViewById(R.id.cartInfoVViewTV).performClick();
        Fragment account = top(controller, "AccountFragment");
        typeAccount(account, R.string.name, "Thandi");
        typeAccount(account, R.string.surname, "Nkosi");
        // The stand-in keeps one account per e-mail address: each new user gives its own.
        typeAccount(account, R.string.email, "buyer" + AppHost.prefs().getString("UserID", "") + "@example.com");
        next();
        // Fails by timeout if a field was rejected and the account screen stayed on top.
        return top(controller, "ShippingFragment");
    }

    private void pick(String tag, String item) throws Exception {
        Fragment picker = top(controller, tag);
        // The shipping options screen uses its own list id, and every other picker uses the
        // generic item list.
        ListView list = (ListView) picker.getView().findViewById(tag.equals("ShippingOptionsFragment") ? R.id.shippingOptionsLV : R.id.itemListLV);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter to read their titles, so an item is found even if
            // its row is off screen.
            if (text(list.getAdapter().getView(i, null, list), R.id.simpleItemListTitleTV).equals(item)) {
                // performItemClick with a null view still calls the list's item click listener for
                // position i.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails here when the picker does not offer the item, rather than later on a screen that
        // never appears.
        throw new AssertionError(item + " not offered");
    }

    /** Fills the address form; the province comes from its picker. */
    private void saveAddress(Fragment shipping, String detail, String city, String postcode) throws Exception {
        // The shipping address field opens AddressFragment when tapped.
        tap(shipping.getView().findViewById(R.id.shippingAddressET));
        Fragment address = top(controller, "AddressFragment");
        type(address, R.id.addressDetailET, detail);
        type(address, R.id.addressCityET, city);
        type(address, R.id.addressPostcodeET, postcode);
        tap(address.getView().findViewById(R.id.addressStateET));
        pick("SimpleItemListFragment", "Western Cape");
        // Waits for the province picker to close and the address form to be back on top before
        // saving.
        top(controller, "AddressFragment");
        next();
        top(controller, "ShippingFragment");
    }

    /**
     * Counting from before the action means an older alert with the same message cannot pass as
     * the new answer.
     */
    private String waitForNewAlert(final int before) throws Exception {
        AppHost.waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alerts().size() > before;
            }
        });
        return lastAlert();
    }

    private String voucher(Fragment shipping, String code) throws Exception {
        // Taken before the tap, because the voucher prompt itself is an AlertDialog and could
        // otherwise be counted.
        int before = alerts().size();
        tap(shipping.getView().findViewById(R.id.voucherCodeET));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) AppHost.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code is checked with the server, so the result alert arrives asynchronously.
        return waitForNewAlert(before);
    }

    @Test
    public void checkoutChecksStockThenAsksForAccountDetails() throws Exception {
        // Two of sub-product 303 are in the cart.
        Fragment cart = openCart(oldItem(true, 102, 2, "Pine plank"), oldItem(false, 303, 2, "Pine plank 3.6 m"));
        assertEquals(2, ((ListView) cart.getView().findViewById(R.id.productsLV)).getAdapter().getCount());

        // The stand-in has sold one since the catalogue was synced: the stock check takes the line out.
        StandInServer.update("sub_products", 303, "stock_level", 1);

        // The answer to a stock check that comes while the app is away is lost: back in the app,
        // its wait is over and the next tap checks again.
        final Dialog[] checking = new Dialog[1];
        // The tap and the pause happen inside the action, so the StockAvailability answer comes
        // back while the activity is paused.
        AppHost.waitForAnswer(controller.get(), "StockAvailability", () -> {
            cart.getView().findViewById(R.id.cartInfoVViewTV).performClick();
            checking[0] = ShadowDialog.getLatestDialog();
            controller.pause();
        });
        controller.resume();
        // After resume the checking spinner is gone even though its answer was dropped, which
        // leaves the cart free for another tap.
        assertFalse(checking[0].isShowing());

        int before = alerts().size();
        // This second tap sends a new stock check, and its answer arrives while the app is in
        // front.
        cart.getView().findViewById(R.id.cartInfoVViewTV).performClick();
        assertEquals(cart.getString(R.string.out_of_stock_removed_from_basket) + "\nPine plank 3.6 m\n\n"
                + cart.getString(R.string.out_of_stock_favorited), waitForNewAlert(before));
        // The stock check names the sub-product ids as a query parameter, and 303 must be among
        // them.
        assertTrue(StandInServer.recorded("stock_availability/").toString().contains("sub_product_ids=303"));
        assertEquals(1, ((ListView) cart.getView().findViewById(R.id.productsLV)).getAdapter().getCount());
        top(controller, "CartFragment");

        // Checkout again: the account form in checkout mode, each missing or bad field with its alert.
        cart.getView().findViewById(R.id.cartInfoVViewTV).performClick();
        Fragment account = top(controller, "AccountFragment");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // In checkout mode the nav bar title reads "checkout". The 300 ms idle lets the bar's
        // delayed update run first.
        assertEquals(cart.getString(R.string.checkout), ((TextView) controller.get().findViewById(R.id.navBarTV)).getText().toString());
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.accountHeaderTV).getVisibility());
        next();
        // Fields are checked in order: name, then surname, then an empty e-mail, then a malformed
        // one. Each next() stops at the first failure.
        assertEquals(account.getString(R.string.account_name_incomplete), lastAlert());
        typeAccount(account, R.string.name, "Thandi");
        next();
        assertEquals(account.getString(R.string.account_surname_incomplete), lastAlert());
        typeAccount(account, R.string.surname, "Nkosi");
        next();
        assertEquals(account.getString(R.string.account_email_incomplete), lastAlert());
        // Without a dot in the domain, this address is rejected as invalid and not as missing.
        typeAccount(account, R.string.email, "thandi@example");
        next();
        assertEquals(account.getString(R.string.invalid_email), lastAlert());
        AppHost.screenshot(controller.get(), new File("target/screenshots/checkout-account.png"));
        typeAccount(account, R.string.email, "buyer" + AppHost.prefs().getString("UserID", "") + "@example.com");
        next();
        top(controller, "ShippingFragment");
    }

    @Test
    public void shippingNeedsAnAddressAndOffersOptionsWithTheirCost() throws Exception {
        // R1020 of goods, 144 kg: Economy's free threshold is reached.
        Fragment shipping = toShipping(openCart(oldItem(true, 102, 10, "Pine plank"), oldItem(false, 302, 2, "Pine plank 2.4 m")));
        View view = shipping.getView();
        int before = alerts().size();
        // With no address saved, next(), tapping the option field and tapping the notes field each
        // show their own alert, in that order.
        next();
        tap(view.findViewById(R.id.shippingOptionET));
        tap(view.findViewById(R.id.shippingNotesET));
        assertEquals(java.util.Arrays.asList(shipping.getString(R.string.shipping_address_needed),
                shipping.getString(R.string.shipping_address_needed_first), shipping.getString(R.string.provide_shipping_address)),
                alerts().subList(before, before + 3));

        // The address form wants each field in turn.
        tap(view.findViewById(R.id.shippingAddressET));
        Fragment address = top(controller, "AddressFragment");
        // The address form starts with the country filled in as South Africa.
        assertEquals("South Africa", text(address.getView(), R.id.addressCountryET));
        type(address, R.id.addressCityET, "Stellenbosch");
        // Only the city is filled, so the first missing field reported is the detail line.
        next();
        assertEquals(address.getString(R.string.address_provide_detail), lastAlert());
        type(address, R.id.addressDetailET, "12 Dorp Street");
        // The city is cleared again so the city check can be seen once detail passes.
        type(address, R.id.addressCityET, "");
        next();
        assertEquals(address.getString(R.string.address_provide_city), lastAlert());
        type(address, R.id.addressCityET, "Stellenbosch");
        next();
        assertEquals(address.getString(R.string.address_provide_postcode), lastAlert());
        type(address, R.id.addressPostcodeET, "7600");
        next();
        assertEquals(address.getString(R.string.address_provide_province), lastAlert());
        tap(address.getView().findViewById(R.id.addressCountryET));
        // The country is picked again before the province, so the province picker lists South
        // Africa's nine provinces.
        pick("SimpleItemListFragment", "South Africa");
        tap(address.getView().findViewById(R.id.addressStateET));
        assertEquals(9, ((ListView) top(controller, "SimpleItemListFragment").getView().findViewById(R.id.itemListLV)).getAdapter().getCount());
        pick("SimpleItemListFragment", "Western Cape");
        assertEquals("Western Cape", text(address.getView(), R.id.addressStateET));
        next();
        top(controller, "ShippingFragment");
        assertTrue(text(view, R.id.shippingAddressET), text(view, R.id.shippingAddressET).contains("Stellenbosch"));

        // Back with an unsaved edit asks to save it and stays; No drops the edit and goes back.
        tap(view.findViewById(R.id.shippingAddressET));
        type(top(controller, "AddressFragment"), R.id.addressCityET, "Paarl");
        // With an unsaved edit, Back shows the save-changes alert and leaves AddressFragment on
        // top.
        controller.get().onBackPressed();
        assertEquals(shipping.getString(R.string.save_changes), lastAlert());
        top(controller, "AddressFragment");
        // No drops the edit to Paarl and goes back, so the shipping field still shows the saved
        // Stellenbosch address.
        press(DialogInterface.BUTTON_NEGATIVE);
        top(controller, "ShippingFragment");
        assertTrue(text(view, R.id.shippingAddressET), text(view, R.id.shippingAddressET).contains("Stellenbosch"));

        // The free option is chosen for the cart; the options list gives each its cost for the cart.
        assertEquals("Economy (0.00)", text(view, R.id.shippingOptionET));
        tap(view.findViewById(R.id.shippingOptionET));
        Fragment options = top(controller, "ShippingOptionsFragment");
        ListView list = (ListView) options.getView().findViewById(R.id.shippingOptionsLV);
        // Two options are offered, with Express second at 300.00 for this cart.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Express (300.00)", text(row(options, R.id.shippingOptionsLV, 1), R.id.simpleItemListTitleTV));
        pick("ShippingOptionsFragment", "Express (300.00)");
        top(controller, "ShippingFragment");
        assertEquals("Express (300.00)", text(view, R.id.shippingOptionET));
        assertEquals("R1020.00", text(view, R.id.shippingTotalProductsInfoTV));
        assertEquals("R300.00", text(view, R.id.shippingTotalShippingInfoTV));
        // The total is goods plus shipping: 1020.00 + 300.00 = 1320.00.
        assertEquals("R1320.00", text(view, R.id.shippingTotalTotalInfoTV));
        AppHost.screenshot(controller.get(), new File("target/screenshots/shipping.png"));

        // Notes are kept with the address when moving on to payment.
        type(shipping, R.id.shippingNotesET, "Ring the bell");
        // Moving on to payment saves the address with its notes into the app's Realm user.
        next();
        top(controller, "PaymentFragment");
        Address saved = ((Appuser) DataManager.getInstance().resultsForRealmQuery(null, "Appuser", null, null).get(0)).getAddresses().get(0);
        assertEquals("Ring the bell", saved.getShippingNotes());
        // The country picked by name is saved as its code.
        assertEquals("ZA", saved.getCountryCode());
    }

    @Test
    public void vouchersAreCheckedAndApplied() throws Exception {
        // Two planks at R85.00 make R170.00 of goods, and every voucher below is tried against
        // that.
        Fragment shipping = toShipping(openCart(oldItem(true, 102, 2, "Pine plank")));
        assertEquals(shipping.getString(R.string.error_invalid_voucher), voucher(shipping, "NOP-E00"));
        assertEquals(shipping.getString(R.string.error_voucher_validitity_late), voucher(shipping, "old-exp"));
        assertEquals(shipping.getString(R.string.error_voucher_validitity_early), voucher(shipping, "SOONER"));
        assertEquals(shipping.getString(R.string.error_voucher_redeemed_already), voucher(shipping, "USE-DUP"));
        String noCompany = voucher(shipping, "SPA-RKS");
        // Only the opening of this alert is checked, since more text follows the message.
        assertTrue(noCompany, noCompany.startsWith(shipping.getString(R.string.error_voucher_no_eligible_companies)));
        // The discount line stays hidden while no voucher has been applied.
        assertEquals(View.GONE, shipping.getView().findViewById(R.id.shippingTotalDiscountInfoTV).getVisibility());

        String applied = voucher(shipping, "save10");
        // The alert opens with the rate and ends with the name of the item the discount applies
        // to.
        assertTrue(applied, applied.startsWith("10.0% " + shipping.getString(R.string.discount_applied_to_items)) && applied.endsWith("Pine plank"));
        View view = shipping.getView();
        // The field shows SAV-E10 even though save10 was typed.
        assertEquals("SAV-E10", text(view, R.id.voucherCodeET));
        // 10% of R170.00 is R17.00, so R170.00 - R17.00 = R153.00 is due.
        assertEquals("-R17.00", text(view, R.id.shippingTotalDiscountInfoTV));
        assertEquals("R153.00", text(view, R.id.shippingTotalAmountDueInfoTV));
        AppHost.screenshot(controller.get(), new File("target/screenshots/voucher.png"));
    }

    @Test
    public void paymentIsConfirmedOnlyByTheGateway() throws Exception {
        // A single Face brick is the cart, and saveAddress sets Western Cape as the province.
        Fragment shipping = toShipping(openCart(oldItem(true, 100, 1, "Face brick")));
        saveAddress(shipping, "12 Dorp Street", "Stellenbosch", "7600");
        tap(shipping.getView().findViewById(R.id.shippingOptionET));
        // For this cart Economy is priced at 60.00, not 0.00 as in the larger cart.
        pick("ShippingOptionsFragment", "Economy (60.00)");
        top(controller, "ShippingFragment");

        // Until the gateway's reference has come, Back keeps the payment screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        controller.get().findViewById(R.id.navButtonRightLabelTV).performClick();
        android.app.FragmentManager manager = controller.get().getFragmentManager();
        // Tasks are run one at a time, at most 100, and only until PaymentFragment exists, so Back
        // is pressed before the gateway reference has arrived.
        for (int i = 0; i < 100 && manager.findFragmentByTag("PaymentFragment") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.get().onBackPressed();
        // Back did not pop PaymentFragment: it is still the newest back-stack entry.
        assertEquals("PaymentFragment", manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
        shadowOf(Looper.getMainLooper()).idle();

        // The gateway answers unpaid: its page leads to the fail URL and the payment screen closes.
        assertEquals(shipping.getString(R.string.info_wait_payment_confirmation), lastAlert());
        WebView page = paymentPage();
        // Everything up to the reference parameter is removed, leaving the reference value.
        String reference = shadowOf(page).getLastLoadedUrl().replaceAll(".*PayUReference=", "");
        String answer = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(answer, answer.contains("Payment not made."));
        // The greedy (?s).* before href means the last href in the page is captured.
        String failURL = answer.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // Calling the client's onPageStarted with the fail URL does what the WebView would do when
        // following the link.
        shadowOf(page).getWebViewClient().onPageStarted(page, failURL, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shipping.getString(R.string.payment_processing_error), lastAlert());
        top(controller, "ShippingFragment");
        // A failed payment must record no transaction with its reference.
        assertTrue(StandInServer.recorded("new_transaction/").toString(), !StandInServer.recorded("new_transaction/").toString().contains(reference));

        // Paid with the gateway: the transaction is recorded, the cart empties and the list is back.
        next();
        page = paymentPage();
        String paidReference = shadowOf(page).getLastLoadedUrl().replaceAll(".*PayUReference=", "");
        assertTrue(StandInServer.kept("payments").contains("\"transaction_total\":72.5"));
        // pay marks the reference as paid and returns a URL, and that URL is handed to the client
        // as the page the gateway leads to.
        shadowOf(page).getWebViewClient().onPageStarted(page, StandInServer.pay(paidReference), null);
        top(controller, "ProductsFragment");
        assertEquals(controller.get().getString(R.string.payment_received), lastAlert());
        assertTrue(StandInServer.kept("transactions").contains(paidReference));
        assertEquals(0, savedCart().size());
        // Exactly one Transaction is stored in Realm after the paid run. The earlier unpaid
        // attempt adds none.
        assertEquals(1, DataManager.getInstance().resultsForRealmQuery(null, "Transaction", null, null).size());
        // The list hears of the pop from the nav bar's update 200 ms later and hides its cart bar.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, top(controller, "ProductsFragment").getView().findViewById(R.id.cartInfoV).getVisibility());
        AppHost.screenshot(controller.get(), new File("target/screenshots/paid.png"));
    }

    private WebView paymentPage() throws Exception {
        final Fragment payment = top(controller, "PaymentFragment");
        AppHost.waitFor("the payment page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null last-loaded URL means the page has not been asked for yet, usually
                // because the reference is still on its way.
                String url = shadowOf((WebView) payment.getView().findViewById(R.id.paymentWebV)).getLastLoadedUrl();
                return url != null;
            }
        });
        String url = shadowOf((WebView) payment.getView().findViewById(R.id.paymentWebV)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("payment.url") + "?PayUReference="));
        // A person takes a moment on the page: the screen's delayed nav bar update runs first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The view is looked up again after the idle, and its last-loaded URL is what callers read
        // the reference from.
        return (WebView) payment.getView().findViewById(R.id.paymentWebV);
    }
}

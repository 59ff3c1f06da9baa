/*
 * Tests how the cart moves between launches, edits and the cart screen. MainActivity is driven
 * through AppHost, and three copies of the cart are checked: the serialized CartItems file,
 * StandInServer's copy for the current user, and the rows on screen. The helpers here write a cart
 * in the older map-only form, read the saved file back, find the server copy by the UserID the app
 * stored, wait for a tagged fragment to reach the top of the back stack, and read alerts.
 * CheckoutTest imports most of them. Every test syncs the catalogue first, and some then destroy
 * and relaunch so a new process reads what the last one saved.
 */
package valtetec.wischual.com.jt;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cart migrations at launch, the cart saved and sent on every change, the cart screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {

    /** A cart entry as an earlier version saved it: no DateAdded and no sub-product, promo or stack flags. */
    static LinkedHashMap oldItem(boolean isProduct, long remoteID, int quantity, String name) {
        // The map is left raw and insertion-ordered, with only the four keys given, so the launch
        // migrations are the ones that must add the missing keys.
        LinkedHashMap item = new LinkedHashMap();
        item.put("IsProduct", isProduct);
        item.put("RemoteID", remoteID);
        item.put("Quantity", quantity);
        item.put("Name", name);
        return item;
    }

    /** Writes the CartItems file an earlier version left in filesDir. */
    static void saveOldCart(LinkedHashMap... items) throws Exception {
        // Java serialization of an ArrayList of maps, written over any CartItems file already
        // there, so the next launch reads exactly these items.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cartFile()));
        out.writeObject(new ArrayList<LinkedHashMap>(Arrays.asList(items)));
        out.close();
    }

    /**
     * The same file that saveOldCart writes and savedCart reads: CartItems under the application's
     * filesDir.
     */
    static File cartFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "CartItems");
    }

    static ArrayList<LinkedHashMap> savedCart() throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(cartFile()));
        // The cast is unchecked, so a file holding another type only fails where an element is
        // used.
        ArrayList<LinkedHashMap> items = (ArrayList<LinkedHashMap>) in.readObject();
        in.close();
        return items;
    }

    /** The cart copy the stand-in keeps for this app's user. */
    static JSONArray serverCart() throws Exception {
        JSONArray users = new JSONArray(StandInServer.kept("appusers"));
        String userID = AppHost.prefs().getString("UserID", "");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            // The stored id is a number and the pref is a string, so the number is turned into
            // text before comparing. With no UserID saved, the pref reads as "" and no user
            // matches.
            if (String.valueOf(user.getLong("id")).equals(userID)) {
                // optJSONArray gives null when the user has no cart_items array, just as when no
                // user matches.
                return user.optJSONArray("cart_items");
            }
        }
        return null;
    }

    static void waitForServerCart(String what, final String expected) throws Exception {
        AppHost.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray cart = serverCart();
                // String.matches must match the whole text, which is why the expected patterns
                // open and close with .* or anchor an entire array.
                return cart != null && cart.toString().matches(expected);
            }
        });
    }

    /** Waits until the screen on top of the back stack is the given one. */
    static Fragment top(final ActivityController<MainActivity> controller, final String tag) throws Exception {
        AppHost.waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FragmentManager manager = controller.get().getFragmentManager();
                // A fragment found by tag is not enough: it must also be resumed and be the newest
                // back-stack entry, so that a screen still under another one does not count.
                Fragment f = manager.findFragmentByTag(tag);
                int count = manager.getBackStackEntryCount();
                return f != null && f.isResumed() && count > 0 && manager.getBackStackEntryAt(count - 1).getName().equals(tag);
            }
        });
        return controller.get().getFragmentManager().findFragmentByTag(tag);
    }

    /** A person's first touch takes away the first-run intro that covers the screen. */
    static void dismissIntro(ActivityController<MainActivity> controller) {
        View intro = controller.get().findViewById(R.id.introFirstSV);
        if (intro != null) {
            // One ACTION_DOWN at (0,0) is enough to dismiss the intro, and nothing is sent when
            // the intro view is absent.
            intro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        // Idling runs anything the touch posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of the alerts shown so far, oldest first (progress spinners are no alerts). */
    static List<String> alerts() {
        List<String> messages = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            // Progress spinners and other dialogs either are not AlertDialogs or have an empty
            // message, so they are skipped.
            if (dialog instanceof AlertDialog && message != null && message.length() > 0) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    static String lastAlert() {
        List<String> messages = alerts();
        // null, not an exception, when no alert has been shown.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The row a person sees at a list position. */
    static View row(Fragment fragment, int listId, int position) {
        ListView list = (ListView) fragment.getView().findViewById(listId);
        // A passing null convertView makes the adapter build a new row view for that position, and
        // clicks on it run the listeners the adapter sets.
        return list.getAdapter().getView(position, null, list);
    }

    /** Presses a button of the latest alert, as its handler runs it. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The handler may post work, such as removing a row or sending the cart, and idling runs
        // that work so the asserts that follow see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        // Throws when the view has no such id or it is not a TextView, which fails the test at the
        // lookup.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent basketPush() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("PushMessage", "Your cart is waiting");
        // These extras are what a cart reminder push carries, and the tests below show that
        // launching with them opens CartFragment.
        intent.putExtra("PushOpenBasket", "1");
        return intent;
    }

    @Test
    public void launchMigratesOldCartAndSendsIt() throws Exception {
        // The first launch syncs the catalogue and registers the user, and the controller is then
        // destroyed so the old cart can be written before the relaunch.
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.waitForSync();
        controller.pause().stop().destroy();

        // An earlier version left its cart and had no migration flags.
        saveOldCart(oldItem(true, 102, 2, "Pine plank"), oldItem(false, 302, 1, "Pine plank 2.4 m"));
        // Without both flags the next launch runs both migrations. commit() writes synchronously,
        // so the relaunch reads the cleared prefs.
        AppHost.prefs().edit().remove("CartItemsMigrationPerformed").remove("StackCartItemsMigrationPerformed").commit();
        controller = AppHost.launch();

        // The pattern accepts product_id 102 and quantity 2 in either key order within the JSON,
        // because the order of an object's keys is not fixed.
        waitForServerCart("the migrated cart", ".*\"product_id\":102.*\"quantity\":2.*|.*\"quantity\":2.*\"product_id\":102.*");
        String cart = serverCart().toString();
        assertTrue(cart, cart.contains("\"sub_product_id\":302"));
        assertEquals(2, serverCart().length());
        ArrayList<LinkedHashMap> saved = savedCart();
        // The second old item had IsProduct false, and after migration it becomes a sub-product
        // with the promo and stack flags set to false.
        assertEquals(false, saved.get(1).get("IsProduct"));
        assertEquals(true, saved.get(1).get("IsSubProduct"));
        assertEquals(false, saved.get(1).get("IsPromoProduct"));
        assertEquals(false, saved.get(1).get("IsStack"));
        // The migration stamps DateAdded on items that never had one.
        assertTrue(saved.get(0).get("DateAdded") != null);
        assertTrue(AppHost.prefs().getBoolean("CartItemsMigrationPerformed", false));
        assertTrue(AppHost.prefs().getBoolean("StackCartItemsMigrationPerformed", false));
    }

    @Test
    public void everyCartChangeIsSavedAndSent() throws Exception {
        // The cart is saved before the first launch, so that launch migrates it, and the relaunch
        // below reads the migrated file.
        saveOldCart(oldItem(true, 102, 2, "Pine plank"), oldItem(false, 302, 1, "Pine plank 2.4 m"));
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.waitForSync();
        controller.pause().stop().destroy();

        // The cart push opens the cart.
        controller = AppHost.launch(basketPush());
        // The push intent goes straight to the cart without going through the drawer.
        Fragment cart = top(controller, "CartFragment");
        assertEquals("Pine plank", text(row(cart, R.id.productsLV, 0), R.id.productsNameTV));

        row(cart, R.id.productsLV, 0).findViewById(R.id.cartChangeQuantityButtonTV).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker offers ten quantities, and clicking position 3 picks the fourth, so the
        // quantity becomes 4.
        assertEquals(10, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 3, 3);
        waitForServerCart("quantity 4 sent", ".*\"quantity\":4.*");
        assertEquals(4, savedCart().get(0).get("Quantity"));

        row(cart, R.id.productsLV, 1).findViewById(R.id.cartRemoveButtonTV).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Matches an array of exactly one object with no nested braces that has product_id 102,
        // which means the 302 line is gone from the server copy.
        waitForServerCart("removal sent", "\\[\\{[^{}]*\"product_id\":102[^{}]*\\}\\]");
        assertEquals(1, savedCart().size());
        controller.pause().stop().destroy();

        // A new process reads the saved cart.
        controller = AppHost.launch(basketPush());
        cart = top(controller, "CartFragment");
        // One row with quantity 4 shows that the edit and the removal both reached the file the
        // new process reads.
        assertEquals(1, ((ListView) cart.getView().findViewById(R.id.productsLV)).getAdapter().getCount());
        assertTrue(text(row(cart, R.id.productsLV, 0), R.id.cartQuantityTV).contains("4"));
    }

    @Test
    public void cartShowsRowsTotalsAndTakesOutWhatCannotBeSold() throws Exception {
        // Five saved units: 2 planks, 1 of sub-product 302, 1 tile and 1 joinery. The tile and the
        // joinery are the ones the cart screen takes out.
        saveOldCart(oldItem(true, 102, 2, "Pine plank"), oldItem(false, 302, 1, "Pine plank 2.4 m"),
                oldItem(true, 107, 1, "Glazed tile"), oldItem(true, 110, 1, "Custom joinery"));
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.waitForSync();
        dismissIntro(controller);

        // A product list's cart bar counts the saved units and opens the cart.
        controller.get().onNavigationDrawerItemSelected(controller.get().getString(R.string.products));
        Fragment products = top(controller, "ProductsFragment");
        View bar = products.getView().findViewById(R.id.cartInfoV);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar counts units in the saved file before the cart screen has checked them: 2 + 1 +
        // 1 + 1 = 5.
        assertEquals("5 items", text(bar, R.id.cartInfoVCountTV));
        bar.findViewById(R.id.cartInfoVViewTV).performClick();
        Fragment cart = top(controller, "CartFragment");

        List<String> alerts = alerts();
        // The tile gets the no-longer-available alert, and the joinery gets the out-of-stock alert
        // that says it was moved to favourites. Each alert lists the item names after a newline.
        assertTrue(alerts.toString(), alerts.contains(cart.getString(R.string.items_no_longer_available) + "\nGlazed tile"));
        assertTrue(alerts.toString(), alerts.contains(cart.getString(R.string.out_of_stock_removed_from_basket) + "\nCustom joinery\n\n"
                + cart.getString(R.string.out_of_stock_favorited)));
        // The two lines that cannot be sold are removed from the saved file too, not only from the
        // list.
        assertEquals(2, savedCart().size());

        ListView list = (ListView) cart.getView().findViewById(R.id.productsLV);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(cart, R.id.productsLV, 0);
        assertEquals("Pine plank", text(first, R.id.productsNameTV));
        assertEquals("R85.00", text(first, R.id.productsPriceTV));
        assertEquals("Pine plank 2.4 m", text(row(cart, R.id.productsLV, 1), R.id.productsNameTV));
        AppHost.screenshot(controller.get(), new File("target/screenshots/cart.png"));
        // What remains is 2 planks at R85.00 plus 1 of 302, for R255.00 and 3 units, so 302 is
        // also priced at R85.00.
        assertEquals("R255.00 (3 items)", text(cart.getView(), R.id.cartInfoVCountTV));

        // Removal asks first: No keeps the row, Yes takes it out.
        first.findViewById(R.id.cartRemoveButtonTV).performClick();
        assertEquals(cart.getString(R.string.cart_confirm_removal), lastAlert());
        // NEGATIVE is the No button, so the list keeps both rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        first.findViewById(R.id.cartRemoveButtonTV).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // With the planks removed, only the 302 line is left: 1 unit at R85.00.
        assertEquals("R85.00 (1 item)", text(cart.getView(), R.id.cartInfoVCountTV));
        // The no-results text stays hidden while at least one row remains.
        assertFalse(cart.getView().findViewById(R.id.productsNoResultsTV).getVisibility() == View.VISIBLE);
    }
}

package valtetec.wischual.com.jt;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.City;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.State;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Subcategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, catalogue sync, later launches with their changes, intros. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void firstLaunchRegistersUserAndSyncsCatalogue() throws Exception {
        // Counts the new_user/ requests already recorded before this launch, so the check below
        // expects exactly one more whatever earlier tests sent.
        int registrations = StandInServer.recorded("new_user/").size();
        MainActivity activity = AppHost.launch().get();
        AppHost.waitForSync();
        // Waiting for the sync alone is not relied on for the currency symbol: the test also polls
        // until CurrencySymbol is stored, so the assertion on it can't run ahead.
        AppHost.waitFor("the system info", () -> AppHost.prefs().contains("CurrencySymbol"));
        AppHost.screenshot(activity, new File("target/screenshots/first-launch.png"));

        assertEquals(registrations + 1, StandInServer.recorded("new_user/").size());
        assertTrue(AppHost.prefs().getString("UserToken", "").startsWith("Token "));
        assertTrue(StandInServer.kept("appusers").contains("\"id\":" + AppHost.prefs().getString("UserID", null)));
        assertEquals("R", AppHost.prefs().getString("CurrencySymbol", null));
        // A first launch shows the first-run intro, unlike the logo intro that the later-launch
        // test expects.
        assertTrue(activity.findViewById(R.id.introFirstRL).isShown());

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(Appuser.class).findAll().size());
        assertEquals(1, realm.where(Appuser.class).findFirst().getTitle());
        assertEquals(3, realm.where(Category.class).findAll().size());
        assertEquals(4, realm.where(Subcategory.class).findAll().size());
        assertEquals(3, realm.where(City.class).findAll().size());
        assertEquals(3, realm.where(State.class).findAll().size());
        // ids sorts before printing, so each expected string is in ascending order whatever order
        // Realm returns.
        assertEquals("[1, 2, 3, 4]", ids(realm.where(Company.class).findAll()));
        assertEquals("[100, 101, 102, 103, 104, 105, 108, 109, 110]", ids(realm.where(Product.class).findAll()));
        assertEquals("[300, 301, 302, 303]", ids(realm.where(SubProduct.class).findAll()));
        assertEquals("[1, 2]", ids(realm.where(Advert.class).findAll()));
        // Product 102 must hold two linked sub-products, so the sync is checked to store the
        // relation and not only the rows.
        assertEquals(2, realm.where(Product.class).equalTo("id", 102L).findFirst().getSubProducts().size());
        realm.close();
    }

    @Test
    public void firstSyncFollowsCategoryPagesAndKeepsFractionalWeights() throws Exception {
        AppHost.startServer();
        AppHost.catalogue().put("page_size", 2);                                     // the three categories come in two pages
        // A fractional weight is set so that storing it as a whole number would fail the 0.5 check
        // below.
        StandInServer.update("products", 100, "weight_kg", 0.5);
        try {
            AppHost.launch();
            AppHost.waitForSync();
        }
        finally {
            AppHost.catalogue().put("page_size", 4);
            StandInServer.update("products", 100, "weight_kg", 3);
        }
        Realm realm = Realm.getDefaultInstance();
        // With pages of 2, the three categories arrive as a page of 2 and a page of 1, so a count
        // of 3 proves the second page was followed.
        assertEquals(3, realm.where(Category.class).findAll().size());
        assertEquals(0.5, realm.where(Product.class).equalTo("id", 100L).findFirst().getWeightKg(), 0);
        realm.close();
    }

    @Test
    public void laterLaunchTakesChangesAndDropsDeletedItems() throws Exception {
        ActivityController<MainActivity> first = AppHost.launch();
        AppHost.waitForSync();
        // The first sync time in milliseconds; it is divided by 1000 below to match from_date,
        // e.g. 5000 ms gives from_date=5.
        long firstSync = AppHost.prefs().getLong("LastSyncDate", 0);
        // The first activity is torn down fully, so the next launch starts with a stored sync date
        // and counts as a later launch.
        first.pause().stop().destroy();
        try {
            StandInServer.update("companies", 3, "name", "Pipe Pros & Sons");
            StandInServer.update("products", 101, "name", "Paving brick XL");
            StandInServer.update("sub_products", 300, "name", "Face brick - crimson");
            StandInServer.update("companies", 4, "active", false);      // its service 109 goes with it
            StandInServer.update("products", 108, "withdrawn", true);
            StandInServer.update("products", 103, "company", 5);        // orphaned: company 5 is withdrawn
            StandInServer.delete("sub_products", 303);

            final MainActivity activity = AppHost.launch().get();
            // Right after a later launch, before any waiting, the logo intro is shown and the
            // first-run intro is not.
            assertFalse(activity.findViewById(R.id.introFirstRL).isShown());
            assertTrue(activity.findViewById(R.id.introOtherRL).isShown());
            AppHost.waitFor("the later sync", () -> AppHost.prefs().getLong("LastSyncDate", 0) > firstSync);
            // A null from findViewById means the intro view has been removed from the hierarchy,
            // not merely hidden.
            AppHost.waitFor("the logo intro to end", () -> activity.findViewById(R.id.introOtherRL) == null);

            // Each change endpoint and deleted_items/ must have been asked only for changes since
            // the first sync.
            for (String endpoint : new String[] {"company_changes/", "product_changes/", "sub_product_changes/", "deleted_items/"}) {
                assertTrue(endpoint, StandInServer.recorded(endpoint).contains("from_date=" + firstSync / 1000));
            }
            Realm realm = Realm.getDefaultInstance();
            assertEquals("Pipe Pros & Sons", realm.where(Company.class).equalTo("id", 3L).findFirst().getName());
            assertEquals("Paving brick XL", realm.where(Product.class).equalTo("id", 101L).findFirst().getName());
            assertEquals("Face brick - crimson", realm.where(SubProduct.class).equalTo("id", 300L).findFirst().getName());
            // Company 4 drops out as inactive. Products 103, 108 and 109 drop out as orphaned,
            // withdrawn, or belonging to company 4, and sub-product 303 drops out as deleted.
            assertEquals("[1, 2, 3]", ids(realm.where(Company.class).findAll()));
            assertEquals("[100, 101, 102, 104, 105, 110]", ids(realm.where(Product.class).findAll()));
            assertEquals("[300, 301, 302]", ids(realm.where(SubProduct.class).findAll()));
            realm.close();

            activity.onNavigationDrawerItemSelected(activity.getString(R.string.products));
            // Waits for the renamed product, so the list reflects the later sync before the
            // absence checks run.
            AppHost.waitFor("the product list", () -> AppHost.texts(activity.findViewById(R.id.container)).contains("Paving brick XL"));
            List<String> shown = AppHost.texts(activity.findViewById(R.id.container));
            // These names must be absent from the shown list, not only from Realm.
            assertFalse(shown.contains("Cement pallet"));
            assertFalse(shown.contains("Roof truss"));
        }
        finally {
            StandInServer.update("companies", 3, "name", "Pipe Pros");
            StandInServer.update("products", 101, "name", "Paving brick");
            StandInServer.update("sub_products", 300, "name", "Face brick - red");
            StandInServer.update("companies", 4, "active", true);
            StandInServer.update("products", 108, "withdrawn", false);
            StandInServer.update("products", 103, "company", 2);
            // Setting deleted_at back to null is how this test brings sub-product 303 back after
            // its delete.
            StandInServer.update("sub_products", 303, "deleted_at", null);
        }
    }

    @Test
    public void introsEndOnTouchOrBack() throws Exception {
        ActivityController<MainActivity> first = AppHost.launch();
        final MainActivity activity = first.get();
        AppHost.waitFor("the first-run intro", () -> activity.findViewById(R.id.introFirstTextContainerRL).isShown());
        AppHost.screenshot(activity, new File("target/screenshots/first-intro.png"));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the intro's scroll view removes the first-run intro at once, as
        // the null check right after shows.
        activity.findViewById(R.id.introFirstSV).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertNull(activity.findViewById(R.id.introFirstRL));
        // Waits until a user id is stored before tearing down, so the next launch starts with a
        // registered user.
        AppHost.waitFor("the user id", () -> AppHost.prefs().contains("UserID"));
        first.pause().stop().destroy();

        MainActivity later = AppHost.launch().get();
        // Runs 2 s of main-looper time, letting delayed work of the logo intro proceed before the
        // screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.screenshot(later, new File("target/screenshots/logo-intro.png"));
        // Back removes the logo intro at once, as the null check right after shows.
        later.onBackPressed();
        assertNull(later.findViewById(R.id.introOtherRL));
        // Ten more seconds of looper time let the screen after the intro settle, after which the
        // nav bar must read Categories.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(later.getString(R.string.categories), ((TextView) later.findViewById(R.id.navBarTV)).getText().toString());
    }

    /**
     * Calls getId by reflection, so one helper serves every model class; an object without a
     * public getId returning a Long makes it throw. Sorting makes the result independent of query
     * order, e.g. ids 3, 1, 2 give "[1, 2, 3]".
     */
    private static String ids(List<?> objects) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Object object : objects) {
            ids.add((Long) object.getClass().getMethod("getId").invoke(object));
        }
        Collections.sort(ids);
        return ids.toString();
    }
}

/*
 * Covers the Products, Services and Near Me lists reached from the drawer: row content, sorting,
 * the letter index, search, distance ordering, favourites and the cart bar. open launches the app,
 * leaves the first-run intro and picks a drawer row, filling the controller, activity and list
 * fields the other helpers use, so it runs first in each test. names reads products from the
 * adapter in display order, skipping header rows, and row scrolls one product into view to get its
 * child view. Near Me tests switch on the GPS feature before launch and then simulate a location
 * fix or withhold one.
 */
package valtetec.wischual.com.jt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Support.DataManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product lists of the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductsTest {

    /**
     * Filled by open and read by the helpers, so each test calls open before anything else.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    /** Launches the app, closes the first-run intro with Back and picks a drawer row. */
    private void open(int drawerRow) throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        // Only the system info is awaited before opening a list; the prices shown in rows carry
        // the currency symbol it stores.
        AppHost.waitFor("the system info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.prefs().contains("CurrencySymbol");
            }
        });
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(drawerRow));
        waitForTitle(activity.getString(drawerRow));
        list = (ListView) activity.findViewById(R.id.productsLV);
    }

    private void waitForTitle(final String title) throws Exception {
        AppHost.waitFor(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString().equals(title);
            }
        });
    }

    /** The products in the order the list shows them. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Starts at the header count because adapter positions include header rows, e.g. with one
        // header, position 1 is the first product.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((Product) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The shown row of a product, scrolled into view. */
    private View row(String name) {
        // setSelection brings the product's adapter position to the top so its row view exists,
        // and idling lets the layout run before the children are searched. An unlisted name gives
        // indexOf -1, finds no matching child and ends in the error below.
        list.setSelection(list.getHeaderViewsCount() + names().indexOf(name));
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a productsNameTV give null and are skipped.
            TextView nameTV = (TextView) list.getChildAt(i).findViewById(R.id.productsNameTV);
            if (nameTV != null && nameTV.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Nav bar Sort, then the option at that index of the dialog. */
    private void sort(int option) {
        // Opens the sort dialog through the nav bar's first right button, then clicks the option
        // at its position in the dialog's list.
        activity.navButtonRight1Clicked(activity.findViewById(R.id.navButtonRight1));
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    @Test
    public void productsListRowsFilterSortAndIndex() throws Exception {
        open(R.string.products);
        // The adapter's default order, before any sort is applied.
        assertEquals(Arrays.asList("Face brick", "Pine plank", "Paving brick", "Roof truss", "Custom joinery", "Cement pallet"), names());
        View face = row("Face brick");
        // In the promotion's row, the company field carries the promotion text and the price field
        // carries the sub-product count.
        assertEquals("Buy 2, get 1 at half price", text(face, R.id.productsCompanyTV));
        assertEquals("2 items", text(face, R.id.productsPriceTV));
        // The outer ring is VISIBLE on this promotion row, while Paving brick's is INVISIBLE.
        assertEquals(View.VISIBLE, face.findViewById(R.id.productsOuterRingV).getVisibility());
        View paving = row("Paving brick");
        assertEquals("Acme Bricks", text(paving, R.id.productsCompanyTV));
        assertEquals("R9.00", text(paving, R.id.productsPriceTV));
        assertEquals(View.INVISIBLE, paving.findViewById(R.id.productsOuterRingV).getVisibility());
        // Roof truss has no price shown, so its price field is empty text.
        assertEquals("", text(row("Roof truss"), R.id.productsPriceTV));
        AppHost.screenshot(activity, new File("target/screenshots/products.png"));

        // Option 0 gives alphabetical order; the other options are checked only by the orders they
        // produce.
        sort(0);
        assertEquals(Arrays.asList("Cement pallet", "Custom joinery", "Face brick", "Paving brick", "Pine plank", "Roof truss"), names());
        // The promo row keeps its rings in the row view it now reuses.
        assertEquals(View.VISIBLE, row("Face brick").findViewById(R.id.productsOuterRingV).getVisibility());
        sort(1);
        // Only the first two names are checked for option 1.
        assertEquals(Arrays.asList("Custom joinery", "Cement pallet"), names().subList(0, 2));
        sort(2);
        // Options 2 and 3 put the first five products in opposite orders, while Custom joinery
        // stays last in both.
        assertEquals(Arrays.asList("Cement pallet", "Pine plank", "Face brick", "Paving brick", "Roof truss", "Custom joinery"), names());
        sort(3);
        assertEquals(Arrays.asList("Roof truss", "Paving brick", "Face brick", "Pine plank", "Cement pallet", "Custom joinery"), names());

        // Back to alphabetical order, so the index letters map to alphabetical positions.
        sort(0);
        // The index jumps to the first product of the letter: Cement pallet at the top.
        ((LinearLayout) activity.findViewById(R.id.productsIndexLL)).findViewWithTag("C").performClick();
        shadowOf(getMainLooper()).idle();
        // list.getChildAt(0) is the top visible row, so the C jump has put Cement pallet first.
        assertEquals("Cement pallet", text(list.getChildAt(0), R.id.productsNameTV));

        ((EditText) activity.findViewById(R.id.searchET)).setText("BRICK");
        // Typing BRICK in capitals leaves only the two brick products, so the search ignores case
        // and filters without a looper idle.
        assertEquals(Arrays.asList("Face brick", "Paving brick"), names());
    }

    @Test
    public void indexAfterASearchIsCleared() throws Exception {
        open(R.string.products);
        LinearLayout index = (LinearLayout) activity.findViewById(R.id.productsIndexLL);
        ((EditText) activity.findViewById(R.id.searchET)).setText("FACE");
        index.findViewWithTag("F").performClick();
        ((EditText) activity.findViewById(R.id.searchET)).setText("");
        // The F jump happened while the list was filtered; after the search is cleared, the P jump
        // must use positions in the full list again, so Pine plank comes out on top.
        index.findViewWithTag("P").performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Pine plank", text(list.getChildAt(0), R.id.productsNameTV));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void servicesListOnTablet() throws Exception {
        open(R.string.services);
        // The three services come in the adapter's order on the tablet layout.
        assertEquals(Arrays.asList("Compliance certificate", "Geyser installation", "Drain unblocking"), names());
        assertEquals("Spark Electric", text(row("Compliance certificate"), R.id.productsCompanyTV));
        AppHost.screenshot(activity, new File("target/screenshots/services-tablet.png"));
    }

    /** Near Me needs the GPS feature, which the app reads at launch. */
    private ProgressDialog openNearMe() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        open(R.string.near_me);
        ProgressDialog finding = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the progress dialog with the finding-location message, which
        // shows the location search began.
        assertEquals(activity.getString(R.string.finding_location), shadowOf(finding).getMessage().toString());
        return finding;
    }

    @Test
    public void nearMeSortsByDistanceToTheCompany() throws Exception {
        openNearMe();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.92);
        here.setLongitude(18.42);
        here.setAccuracy(20);
        here.setTime(new Date().getTime() + 1000);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Idling delivers the simulated fix on the main looper so the list can re-sort by
        // distance.
        shadowOf(getMainLooper()).idle();

        // Acme Bricks' nearest address is 0.7 km away; Pipe Pros has no coordinates.
        assertEquals(Arrays.asList("Face brick", "Paving brick", "Cement pallet"), names().subList(0, 3));
        // Distances are shown with one decimal followed by km, e.g. 0.7km; a product whose company
        // has no coordinates shows "-".
        assertEquals("0.7km", text(row("Face brick"), R.id.productsDistanceTV));
        assertEquals("-", text(row("Geyser installation"), R.id.productsDistanceTV));
        // Timber Town, over 1000 km away, still has its distance and comes before no distance.
        assertTrue(text(row("Pine plank"), R.id.productsDistanceTV).endsWith("km"));
        assertTrue(names().indexOf("Pine plank") < names().indexOf("Geyser installation"));
        AppHost.screenshot(activity, new File("target/screenshots/near-me.png"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void nearMeWithoutAFixOnTablet() throws Exception {
        final ProgressDialog finding = openNearMe();
        // With no simulated fix, the search runs until it ends by itself; the test polls until the
        // progress dialog closes.
        AppHost.waitFor("the location search to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !finding.isShowing();
            }
        });
        shadowOf(getMainLooper()).idle();
        // The alert read through AppHost.alert must carry the location_not_determined text.
        assertEquals(activity.getString(R.string.location_not_determined), AppHost.alert());
        AppHost.screenshot(activity, new File("target/screenshots/near-me-no-fix-tablet.png"));
    }

    /** Leaving the app stops GPS; the search still ends when its time is up. */
    @Test
    public void nearMeSearchEndsWhileTheAppIsAway() throws Exception {
        ProgressDialog finding = openNearMe();
        controller.pause();
        // While paused, 11 s of looper time pass; the dialog must already be closed on resume, so
        // the search ends without any GPS update while the app is away.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        controller.resume();
        assertFalse(finding.isShowing());
    }

    @Test
    public void favouriteFromTheList() throws Exception {
        open(R.string.products);
        ImageView heart = (ImageView) row("Paving brick").findViewById(R.id.productsFavoriteIV);
        // The click updates the Realm product at once and swaps the heart to the selected
        // drawable, whose source resource shadowOf reports.
        heart.performClick();
        assertTrue(DataManager.getInstance().generalRealm.where(Product.class).equalTo("id", 101L).findFirst().isLiked());
        assertEquals(R.drawable.favorite_icon_selected, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cartBarOpensTheSavedCart() throws Exception {
        // Builds the saved cart the app loads at launch: an ArrayList of LinkedHashMaps written
        // with ObjectOutputStream to CartItems in the files dir, holding 2 of product 101.
        LinkedHashMap item = new LinkedHashMap();
        item.put("IsProduct", true);
        item.put("IsSubProduct", false);
        item.put("IsPromoProduct", false);
        item.put("IsStack", false);
        item.put("RemoteID", 101L);
        item.put("Quantity", 2);
        item.put("Name", "Paving brick");
        item.put("DateAdded", new Date());
        ArrayList<LinkedHashMap> cart = new ArrayList<>();
        cart.add(item);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "CartItems")));
        out.writeObject(cart);
        out.close();

        open(R.string.products);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cartInfoV).getVisibility());
        // One item with quantity 2 gives the bar's "2 items" count.
        assertEquals("2 items", ((TextView) activity.findViewById(R.id.cartInfoVCountTV)).getText().toString());
        AppHost.screenshot(activity, new File("target/screenshots/cart-bar.png"));
        // The bar's view link opens the cart screen, which the nav bar title confirms.
        activity.findViewById(R.id.cartInfoVViewTV).performClick();
        waitForTitle(activity.getString(R.string.cart));
        AppHost.screenshot(activity, new File("target/screenshots/cart-from-bar.png"));
    }
}

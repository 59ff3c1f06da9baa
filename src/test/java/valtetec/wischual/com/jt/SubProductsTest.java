/*
 * Checks a product's sub-product list and a sub-product's detail on phone and tablet, and that the
 * detail and its full-screen image come back after the process is killed. openSubProducts goes
 * from a fresh launch through the Products drawer entry and the Face brick product to the
 * sub-product screen, storing the fragment and its ListView in fields the helpers read, so it must
 * run first. shown() chooses the phone or tablet tag from AppSupport's isTablet and waits until
 * that fragment is resumed; tap() clicks a list item found by its model's name; row() scrolls a
 * named row into view and returns the list child holding it. The restore test also edits the
 * StandInServer's catalogue and a saved cart before launching, and uses CartTest's helpers.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sub-products of a product and their detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubProductsTest {

    /**
     * These four fields are filled by openSubProducts and read by names(), row() and the tests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Fragment subProducts;
    private ListView list;

    /** From the start: drawer Products, the Face brick row, "Show all sub-products (2)". */
    private void openSubProducts(String screen) throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.products));
        // Which products fragment appears depends on the device, so both tags are given.
        ListView products = (ListView) shown(activity.getFragmentManager(), "ProductsFragment", "ProductsTabletFragment").getView().findViewById(R.id.productsLV);
        tap(products, "Face brick");
        // The button's text carries the sub-product count, two here, and exists only once the
        // product detail has loaded.
        AppHost.waitFor("the product", () -> find(activity.findViewById(R.id.productDetailLL), "Show all sub-products (2)") != null);
        find(activity.findViewById(R.id.productDetailLL), "Show all sub-products (2)").performClick();
        subProducts = shown(activity.getFragmentManager(), screen, screen);
        // On a tablet the list lives in a child fragment of the tablet screen, so it is looked up
        // in that fragment's child manager.
        if (screen.equals("SubProductsTabletFragment")) {
            subProducts = shown(subProducts.getChildFragmentManager(), "SubProductsFragment", "SubProductsFragment");
        }
        list = (ListView) subProducts.getView().findViewById(R.id.productsLV);
    }

    /** Waits until the screen with this tag is shown and the nav bar is set for it. */
    private Fragment shown(final FragmentManager manager, final String tag, final String tabletTag) throws Exception {
        // Using the app's own tablet flag lets the same call work under phone and tablet
        // qualifiers.
        final String wanted = AppSupport.getInstance().isTablet ? tabletTag : tag;
        // Requires resumed, not just added, so the fragment's view exists and the nav bar has been
        // set for it.
        AppHost.waitFor(wanted, () -> manager.findFragmentByTag(wanted) != null && manager.findFragmentByTag(wanted).isResumed());
        // A further 300 ms of looper time lets the transition settle.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return manager.findFragmentByTag(wanted);
    }

    private static void tap(ListView list, String name) {
        // Walks the adapter, not the laid-out children, so items off the screen are found too;
        // items are Product or SubProduct depending on which list is given.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemName = item instanceof Product ? ((Product) item).getName() : ((SubProduct) item).getName();
            if (itemName.equals(name)) {
                // The adapter position is passed as both position and id, then the looper is idled
                // so the click's screen change runs.
                list.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item has the name.
        throw new AssertionError(name + " is not listed");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Adapter order after the headers, which follows the current sort and search filter.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((SubProduct) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private View row(String name) {
        // Scrolls the row into the laid-out window; the header count is added because names()
        // leaves headers out.
        list.setSelection(list.getHeaderViewsCount() + names().indexOf(name));
        shadowOf(getMainLooper()).idle();
        View child = find(list, name);
        // Climbs from the matching text view to the list's direct child, the row view itself.
        while (child.getParent() != list) {
            child = (View) child.getParent();
        }
        return child;
    }

    /** The view showing exactly this text, or null. */
    private static TextView find(View view, String text) {
        // Exact match on the whole text, depth first, first hit wins, so Face brick does not match
        // Face brick - grey.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** On a short screen, so that the index has room to scroll the header away. */
    @Test
    @Config(qualifiers = "h200dp")
    public void subProductsListFilterSortAndFavourite() throws Exception {
        openSubProducts("SubProductsFragment");
        assertEquals("Face brick", ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString());
        // Before sorting the list keeps the catalogue's order, red then grey.
        assertEquals(Arrays.asList("Face brick - red", "Face brick - grey"), names());
        View grey = row("Face brick - grey");
        assertEquals("Grey at a quarter off", ((TextView) grey.findViewById(R.id.productsCompanyTV)).getText().toString());
        // The promoted grey row shows its outer ring; the red row's ring is invisible but still
        // takes space.
        assertEquals(View.VISIBLE, grey.findViewById(R.id.productsOuterRingV).getVisibility());
        View red = row("Face brick - red");
        assertEquals("R13.00", ((TextView) red.findViewById(R.id.productsPriceTV)).getText().toString());
        assertEquals(View.INVISIBLE, red.findViewById(R.id.productsOuterRingV).getVisibility());
        AppHost.screenshot(activity, new File("target/screenshots/sub-products.png"));

        // The right nav button opens a dialog of sort choices; picking its first item puts grey
        // before red.
        activity.navButtonRight1Clicked(activity.findViewById(R.id.navButtonRight1));
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Face brick - grey", "Face brick - red"), names());
        assertEquals(View.VISIBLE, row("Face brick - grey").findViewById(R.id.productsOuterRingV).getVisibility());

        // The index jumps to the first sub-product of the letter: Face brick - grey at the top.
        list.setSelection(0);
        ((LinearLayout) subProducts.getView().findViewById(R.id.productsIndexLL)).findViewWithTag("F").performClick();
        shadowOf(getMainLooper()).idle();
        // After the letter jump the grey row is the topmost laid-out child.
        assertTrue(AppHost.hasText(list.getChildAt(0).findViewById(R.id.productsNameTV), "Face brick - grey"));

        // Tapping the red row's heart stores the like on sub-product 300, read back from the
        // general Realm.
        row("Face brick - red").findViewById(R.id.productsFavoriteIV).performClick();
        assertTrue(DataManager.getInstance().generalRealm.where(SubProduct.class).equalTo("id", 300L).findFirst().isLiked());

        ((EditText) subProducts.getView().findViewById(R.id.searchET)).setText("RED");
        // The search ignores case: RED keeps only Face brick - red.
        assertEquals(Arrays.asList("Face brick - red"), names());
    }

    @Test
    public void indexAfterASearchIsCleared() throws Exception {
        openSubProducts("SubProductsFragment");
        EditText search = (EditText) subProducts.getView().findViewById(R.id.searchET);
        LinearLayout index = (LinearLayout) subProducts.getView().findViewById(R.id.productsIndexLL);
        search.setText("RED");
        index.findViewWithTag("F").performClick();
        // Clearing the search must bring back both rows even though a letter jump was made while
        // it was filtered.
        search.setText("");
        index.findViewWithTag("A").performClick();   // no sub-product under A: the list stays as it is
        shadowOf(getMainLooper()).idle();
        // Both rows, in the original order.
        assertEquals(Arrays.asList("Face brick - red", "Face brick - grey"), names());
    }

    @Test
    public void subProductDetailOnPhone() throws Exception {
        openSubProducts("SubProductsFragment");
        tap(list, "Face brick - grey");
        // Wall-clock start of the viewing time checked below.
        final long opened = System.currentTimeMillis();
        View detail = shown(activity.getFragmentManager(), "SubProductDetailFragment", "SubProductDetailFragment").getView();
        assertEquals("Face brick - grey", ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString());
        // Each text must appear exactly in the detail; the price line gives the promotion price
        // and the former price.
        for (String text : new String[] {"FACE BRICK - GREY", "PROMOTION", "Grey at a quarter off", "R13.00 was R14.00",
                "SUPPLIER", "Acme Bricks", "Show supplier details", "Share"}) {
            assertTrue(text, find(detail, text) != null);
        }
        AppHost.screenshot(activity, new File("target/screenshots/sub-product.png"));

        // The favourite button flips its label to Unfavourite and stores the like on sub-product
        // 301.
        find(detail, "Favourite").performClick();
        assertTrue(find(detail, "Unfavourite") != null);
        assertTrue(DataManager.getInstance().generalRealm.where(SubProduct.class).equalTo("id", 301L).findFirst().isLiked());
        find(detail, "Share").performClick();
        // Share starts a chooser, and the share intent itself is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Face brick - grey", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Viewed for 8 s or more (the app reads the wall clock): metric 5011, sent when the app stops.
        AppHost.waitFor("8 s on the sub-product", () -> System.currentTimeMillis() - opened > 8100);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Leaving the sub-product with Back and then stopping the activity sends the metrics body
        // checked here.
        assertTrue(AppHost.sentOnStop(controller, "metrics/").contains("\"type\":11,\"platform\":\"Android\",\"object_id\":301,"));
    }

    @Test
    public void subProductAndItsFullScreenImageComeBackAfterTheAppIsKilledInTheBackground() throws Exception {
        // Face brick - red, in the cart, gets a supplement facts image for this launch.
        AppHost.startServer();
        // Looks up sub-product 300 by id; the parsed id may be any Number type, so it is compared
        // as a long.
        Map<String, Object> red = null;
        for (Object item : (List<Object>) AppHost.catalogue().get("sub_products")) {
            if (((Number) ((Map<String, Object>) item).get("id")).longValue() == 300) {
                red = (Map<String, Object>) item;
            }
        }
        List<Object> images = (List<Object>) red.get("images");
        // A copy of the first image with a new id and the supplementary flag, so it becomes a
        // second, distinct image.
        Map<String, Object> facts = new LinkedHashMap<>((Map<String, Object>) images.get(0));
        facts.put("id", 2307);
        facts.put("supplementary", true);
        images.add(facts);
        // A cart saved by an earlier session holds sub-product 300, so the cart screen lists it.
        CartTest.saveOldCart(CartTest.oldItem(false, 300, 1, "Face brick - red"));
        try {
            controller = AppHost.launch();
            activity = controller.get();
            AppHost.waitForSync();
        } finally {
            // The extra image is removed once the sync has fetched it, leaving the catalogue as
            // other tests expect.
            images.remove(facts);
        }
        activity.onBackPressed();
        // Set after launch, since launching renews AppSupport.
        AppSupport.getInstance().targetIsFitness = true;   // the build that shows supplement facts
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.cart));
        ((ListView) CartTest.top(controller, "CartFragment").getView().findViewById(R.id.productsLV)).performItemClick(null, 0, 0);
        // The view button on the detail opens the supplementary image full screen.
        find(CartTest.top(controller, "SubProductDetailFragment").getView(), activity.getString(R.string.view)).performClick();
        CartTest.top(controller, "FullScreenImageFragment");

        // After the kill, the full-screen image and the detail beneath it must both be rebuilt
        // from saved state.
        controller = AppHost.killAndRestore(controller);
        activity = controller.get();
        CartTest.top(controller, "FullScreenImageFragment");
        AppHost.screenshot(activity, new File("target/screenshots/sub-product-image-restored.png"));
        assertTrue(find(activity.getFragmentManager().findFragmentByTag("SubProductDetailFragment").getView(), "FACE BRICK - RED") != null);
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void subProductDetailBesideTheListOnTablet() throws Exception {
        openSubProducts("SubProductsTabletFragment");
        // On a tablet the nav bar shows the general sub-products title, not the product's name.
        assertEquals(activity.getString(R.string.sub_products), ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString());
        tap(list, "Face brick - grey");
        // On a tablet the detail opens in a pane of the parent fragment, beside the list, instead
        // of replacing it.
        View pane = subProducts.getParentFragment().getView().findViewById(R.id.productsTabletDetailFL);
        assertTrue(find(pane, "R13.00 was R14.00") != null);
        assertTrue(find(pane, "Acme Bricks") != null);
        AppHost.screenshot(activity, new File("target/screenshots/sub-product-tablet.png"));
    }
}

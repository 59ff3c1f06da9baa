/*
 * Opens a product from the drawer's Products list and checks its detail screen, both on a phone
 * and in the tablet's side pane. The controller and activity fields are set by openProducts and
 * read by the other helpers, so openProducts must run first in each test. Detail content is read
 * by walking the view tree for TextViews: shown collects their texts for membership checks, and
 * find returns the view with an exact text so it can be clicked. Rows are tapped through the
 * list's item click, and the main looper is idled so the detail appears before the checks.
 */
package valtetec.wischual.com.jt;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import valtetec.wischual.com.jt.Realm.Product;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product opened from a list, and its detail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductDetailTest {

    /**
     * Set by openProducts and read by every helper and test, so each test calls openProducts
     * first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches the app, closes the first-run intro with Back and opens the drawer's Products. */
    private ListView openProducts() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.products));
        waitForTitle(activity.getString(R.string.products));
        return (ListView) activity.findViewById(R.id.productsLV);
    }

    private void waitForTitle(final String title) throws Exception {
        AppHost.waitFor(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The nav bar title serves as the sign that the wanted screen is in front.
                return ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString().equals(title);
            }
        });
    }

    /** Taps the row of a product, as a person does. */
    private static void tap(ListView list, String name) {
        // Starts after the header rows because adapter positions include them, and hands that same
        // position to performItemClick; a name that isn't listed fails the test.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (((Product) list.getAdapter().getItem(i)).getName().equals(name)) {
                // The view is passed as null and the position doubles as the id; idling the main
                // looper afterwards runs the posted work that shows the detail.
                list.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Depth-first walk that adds every TextView, including subclasses such as Button, to found,
     * and returns the same list for chaining.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> shown(View detail) {
        List<String> shown = new ArrayList<>();
        for (TextView text : texts(detail, new ArrayList<TextView>())) {
            shown.add(text.getText().toString());
        }
        return shown;
    }

    /**
     * Only an exact match of the full text counts; partial matches are ignored.
     */
    private static TextView find(View detail, String text) {
        for (TextView view : texts(detail, new ArrayList<TextView>())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    @Test
    public void productDetailOnPhone() throws Exception {
        tap(openProducts(), "Face brick");
        waitForTitle("Face brick");
        // Taken right after the detail is shown, so the 8.1 s wait below measures from the same
        // moment the viewing began.
        final long opened = System.currentTimeMillis();
        View detail = activity.findViewById(R.id.productDetailLL);
        List<String> shown = shown(detail);
        for (String text : new String[] {"FACE BRICK", "PROMOTION", "Buy 2, get 1 at half price", "PRICE", "R12.50",
                "Show all sub-products (2)", "SUPPLIER", "Acme Bricks", "Show supplier details", "Favourite", "Share"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Promo products are synced by the fitness build only, so no promo product is offered.
        assertFalse(shown.contains(activity.getString(R.string.show_promo_product)));
        // The overview WebView is taken as the detail's third child, so a change in the child
        // order breaks this cast.
        WebView overview = (WebView) ((ViewGroup) detail).getChildAt(2);
        assertTrue(shadowOf(overview).getLastLoadDataWithBaseURL().data.contains("Clay face brick"));
        AppHost.screenshot(activity, new File("target/screenshots/product-detail.png"));

        // The pager holds the image and the video of the first group; the chevrons wrap around.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.productMediaVP);
        // With two pages, right from 0 goes to 1, right again wraps to 0, and left from 0 wraps to
        // 1.
        assertEquals(2, pager.getAdapter().getCount());
        detail.findViewById(R.id.productMediaRightChevronIV).performClick();
        assertEquals(1, pager.getCurrentItem());
        detail.findViewById(R.id.productMediaRightChevronIV).performClick();
        assertEquals(0, pager.getCurrentItem());
        detail.findViewById(R.id.productMediaLeftChevronIV).performClick();
        assertEquals(1, pager.getCurrentItem());

        find(detail, "Favourite").performClick();
        assertEquals("Unfavourite", find(detail, "Unfavourite").getText().toString());
        find(detail, "Share").performClick();
        // Share starts a chooser, and the target intent it wraps is read from EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Face brick", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Viewed for 8 s or more (the app reads the wall clock): metric 5008, sent when the app stops.
        AppHost.waitFor("8 s on the product", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 8100 ms leaves 100 ms past the 8 s mark as slack.
                return System.currentTimeMillis() - opened > 8100;
            }
        });
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // The metric for product 100 is looked for in the metrics/ body sent when the controller
        // stops.
        assertTrue(AppHost.sentOnStop(controller, "metrics/").contains("\"type\":8,\"platform\":\"Android\",\"object_id\":100,"));
    }

    /**
     * The 800dp smallest width selects the tablet layout, where the detail fills
     * productsTabletDetailFL beside the list instead of replacing it.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void productDetailBesideTheListOnTablet() throws Exception {
        ListView list = openProducts();
        // No waitForTitle here, because on a tablet the list stays in front and the detail appears
        // in the pane.
        tap(list, "Paving brick");
        View pane = activity.findViewById(R.id.productsTabletDetailFL);
        // The sale price is shown together with the previous price.
        assertTrue(shown(pane).contains("R9.00 was R11.00"));
        AppHost.screenshot(activity, new File("target/screenshots/product-tablet.png"));

        tap(list, "Pine plank");
        // The product's web link is clickable and starts a VIEW intent for the same address.
        find(pane, "https://timbertown.example/pine").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://timbertown.example/pine", browser.getDataString());

        find(pane, "Show supplier details").performClick();
        waitForTitle("Timber Town");
        // Supplier details open the tablet form of the company fragment.
        assertTrue(activity.getFragmentManager().findFragmentByTag("CompanyTabletFragment").isVisible());
    }
}

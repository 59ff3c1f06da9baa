/*
 * One Robolectric test hearts a company, a product, one of its sub-products and a service from
 * their drawer lists. It then checks the Favourites screen segment by segment and that un-hearting
 * a service removes its row. open and segment idle the main looper after each navigation so the
 * next lookup sees the new views. names and row read only laid-out list children and skip the
 * search header, which has no name view.
 */
package valtetec.wischual.com.jt;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Liked companies, products and services in their Favourites segments; un-hearting removes the row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

    private MainActivity activity;

    @Test
    public void favouritesListLikedItemsInTheirSegments() throws Exception {
        // Only the activity is kept; no controller is needed as this test never drives the
        // lifecycle.
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        activity.onBackPressed(); // closes the first-run intro
        open(R.string.businesses);
        row(activity.findViewById(R.id.container), R.id.companiesLV, R.id.companiesNameTV, "Pipe Pros").findViewById(R.id.companiesFavoriteIV).performClick();
        open(R.string.products);
        View pine = row(activity.findViewById(R.id.container), R.id.productsLV, R.id.productsNameTV, "Pine plank");
        pine.findViewById(R.id.productsFavoriteIV).performClick();
        // One of its sub-products is hearted too: Pine plank is still listed once.
        ListView productsLV = (ListView) activity.findViewById(R.id.productsLV);
        // Opens Pine plank's own screen, where the sub-products link lives.
        productsLV.performItemClick(pine, productsLV.getPositionForView(pine), 0);
        AppHost.waitFor("the product", () -> AppHost.find(activity.findViewById(R.id.container), v -> AppHost.hasText(v, "Show all sub-products (2)")) != null);
        AppHost.find(activity.findViewById(R.id.container), v -> AppHost.hasText(v, "Show all sub-products (2)")).performClick();
        // 500 ms lets the sub-products list lay out its rows before row reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View subProducts = activity.getFragmentManager().findFragmentById(R.id.container).getView();
        row(subProducts, R.id.productsLV, R.id.productsNameTV, "Pine plank 2.4 m").findViewById(R.id.productsFavoriteIV).performClick();
        open(R.string.services);
        row(activity.findViewById(R.id.container), R.id.productsLV, R.id.productsNameTV, "Drain unblocking").findViewById(R.id.productsFavoriteIV).performClick();

        open(R.string.favourites);
        // The companies segment is the one shown on arrival.
        View companies = activity.findViewById(R.id.favoritesCompaniesContainerFL);
        assertEquals(Arrays.asList("Pipe Pros"), names(companies, R.id.companiesLV, R.id.companiesNameTV));
        // The right segment button shows the products container and hides the companies one.
        segment(R.id.navSegmentRightB);
        View products = activity.findViewById(R.id.favoritesProductsContainerFL);
        assertEquals(View.GONE, companies.getVisibility());
        assertEquals(Arrays.asList("Pine plank"), names(products, R.id.productsLV, R.id.productsNameTV));
        // The middle segment button shows the services container.
        segment(R.id.navSegmentMiddleB);
        View services = activity.findViewById(R.id.favoritesServicesContainerFL);
        assertEquals(Arrays.asList("Drain unblocking"), names(services, R.id.productsLV, R.id.productsNameTV));
        AppHost.screenshot(activity, new File("target/screenshots/favourites.png"));

        row(services, R.id.productsLV, R.id.productsNameTV, "Drain unblocking").findViewById(R.id.productsFavoriteIV).performClick();
        // The removal is handled on the main looper, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), names(services, R.id.productsLV, R.id.productsNameTV));
    }

    private void open(int drawerRow) {
        activity.onNavigationDrawerItemSelected(activity.getString(drawerRow));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void segment(int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the rows shown (the search header has none). */
    private List<String> names(View screen, int listId, int nameId) {
        ListView list = (ListView) screen.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled off screen are left out, unlike the
        // adapter-based names in CompaniesTest.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(nameId);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the laid-out row whose name equals name exactly; if none matches, fail throws with
     * the names shown, so the return null is never reached.
     */
    private View row(View screen, int listId, int nameId, String name) {
        ListView list = (ListView) screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameTV = (TextView) list.getChildAt(i).findViewById(nameId);
            if (nameTV != null && nameTV.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        fail(name + " not shown in " + names(screen, listId, nameId));
        return null;
    }
}

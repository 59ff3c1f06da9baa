/*
 * Drives the search field in MainActivity's nav bar and reads results from three segment
 * containers, each holding its own list. search types the text, fires the IME search action and
 * waits for the "Search" answer only when the text is non-empty; rows collects the names of one
 * container's list children. The count of recorded "search/" requests on StandInServer shows
 * whether a search was sent. The tablet test runs with wide-screen qualifiers and first marks a
 * company as favourite, to check that the Brands segment lists search results rather than
 * favourites.
 */
package valtetec.wischual.com.jt;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search from the nav-bar field, results by relevance in the Brands, Services and Products segments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * Set by openSearch or directly by the tablet test before any use.
     */
    private MainActivity activity;

    @Test
    public void searchFillsSegmentsByRelevance() throws Exception {
        openSearch();

        // Taken before the empty search; an equal count afterwards shows that no request went out
        // for empty text.
        int searches = StandInServer.recorded("search/").size();
        search("");
        assertEquals(searches, StandInServer.recorded("search/").size());

        search("drain brick");
        // Expected lists are in relevance order, so order matters as well as membership.
        assertEquals(Arrays.asList("Acme Bricks"), rows(R.id.searchCompaniesContainerFL, R.id.companiesLV, R.id.companiesNameTV));
        assertEquals(Arrays.asList("Face brick", "Paving brick"), rows(R.id.searchProductsContainerFL, R.id.productsLV, R.id.productsNameTV));
        // The middle segment button brings the Services container into view.
        activity.findViewById(R.id.navSegmentMiddleB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchServicesContainerFL).getVisibility());
        // Services rows reuse the product list and name ids, so they are told apart by their
        // container.
        assertEquals(Arrays.asList("Drain unblocking"), rows(R.id.searchServicesContainerFL, R.id.productsLV, R.id.productsNameTV));
        AppHost.screenshot(activity, new File("target/screenshots/search.png"));

        search("zzz");
        // Each container has its own no-results view; Services and Products share its id.
        assertEquals(View.VISIBLE, noResults(R.id.searchCompaniesContainerFL, R.id.companiesNoResultsTV));
        assertEquals(View.VISIBLE, noResults(R.id.searchServicesContainerFL, R.id.productsNoResultsTV));
        assertEquals(View.VISIBLE, noResults(R.id.searchProductsContainerFL, R.id.productsNoResultsTV));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void tabletBrandsSegmentShowsSearchResultsNotFavourites() throws Exception {
        // Unlike openSearch, this test does not close the intro before using the drawer.
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.businesses));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ListView companies = (ListView) activity.findViewById(R.id.companiesLV);
        // Favouriting company row 1 gives the Brands list an entry to show if favourites leaked
        // into search.
        companies.getChildAt(1).findViewById(R.id.companiesFavoriteIV).performClick();

        activity.onNavigationDrawerItemSelected(activity.getString(R.string.search));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Before any search the Brands segment must have no rows.
        assertEquals(new ArrayList<String>(), rows(R.id.searchCompaniesContainerFL, R.id.companiesLV, R.id.companiesNameTV));

        search("timber");
        assertEquals(Arrays.asList("Timber Town"), rows(R.id.searchCompaniesContainerFL, R.id.companiesLV, R.id.companiesNameTV));
    }

    private void openSearch() throws Exception {
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        activity.onBackPressed(); // closes the first-run intro
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.search));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Empty text is submitted without waitForAnswer because no request is expected; in both cases
     * 500 ms of looper time lets the results lay out.
     */
    private void search(String text) throws Exception {
        final EditText field = (EditText) activity.findViewById(R.id.navBarSearchET);
        field.setText(text);
        if (text.isEmpty()) {
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            AppHost.waitForAnswer(activity, "Search", () -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Reads only the child views that exist, which are the rows laid out, not the whole adapter.
     */
    private List<String> rows(int containerId, int listId, int nameId) {
        ListView list = (ListView) activity.findViewById(containerId).findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the visibility constant of that container's no-results view.
     */
    private int noResults(int containerId, int id) {
        return activity.findViewById(containerId).findViewById(id).getVisibility();
    }
}

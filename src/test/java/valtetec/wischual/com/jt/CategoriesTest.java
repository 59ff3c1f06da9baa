/*
 * Checks the home screen's category grid: how many columns it lays out on phone and tablet, and
 * which screen each kind of tile opens. Tests go through launch(), which syncs and closes the
 * intro, then find tiles with tile() by the text shown inside each column's rows. Some tests
 * change the StandInServer's catalogue or a category before launching and put it back in a finally
 * block, because that data is a static map kept between tests. open() taps a tile, waits until the
 * nav bar shows the expected title and then advances the clock.
 */
package valtetec.wischual.com.jt;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category grid and what its tiles open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesTest {

    /**
     * Set by launch() and replaced after a recreate or a restore; every later lookup must use the
     * current pair.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches, lets the catalogue sync and ends the first-run intro with Back. */
    private void launch() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        // The grid is built only after the sync, so a known tile is awaited before Back closes the
        // intro.
        AppHost.waitFor("the category grid", () -> tile("Building") != null);
        activity.onBackPressed();
    }

    /** Launches with no image for Home services, a category after the first: its tile shows its name alone. */
    private void launchWithoutSecondImage() throws Exception {
        // The server must run before catalogue() can reach its data; launch() starts it again
        // later.
        AppHost.startServer();
        // Index 1 of the categories list is Home services, the category after the first.
        Map<String, Object> homeServices = (Map<String, Object>) ((List<Object>) AppHost.catalogue().get("categories")).get(1);
        // Map.put returns the old image, which the finally block restores even if launching fails.
        Object image = homeServices.put("image", null);
        try {
            launch();
        }
        finally {
            homeServices.put("image", image);
        }
    }

    /** The grid row that shows the category's name. */
    private View tile(String name) {
        // On a phone the middle column does not exist, so findViewById gives null and the loop's
        // null check skips it.
        for (int column : new int[] {R.id.categoriesLeftRL, R.id.categoriesMiddleRL, R.id.categoriesRightRL}) {
            ViewGroup columnRL = (ViewGroup) activity.findViewById(column);
            for (int i = 0; columnRL != null && i < columnRL.getChildCount(); i++) {
                // Matches any shown text under the row, so a tile with an image is still found by
                // its name.
                if (AppHost.texts(columnRL.getChildAt(i)).contains(name)) {
                    return columnRL.getChildAt(i);
                }
            }
        }
        // Null until some column shows the name, which the waitFor in launch() relies on.
        return null;
    }

    /** Taps a tile, waits until the nav bar shows the screen's title and lets the screen's doors open. */
    private void open(String name, final String title) throws Exception {
        tile(name).performClick();
        final TextView navBarTV = (TextView) activity.findViewById(R.id.navBarTV);
        AppHost.waitFor(title, () -> navBarTV.getText().toString().equals(title));
        // Two seconds of looper time let the new screen's transition finish before assertions and
        // screenshots.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Shown texts as one list string, for example [Building, Home services], so a column is
     * checked in one assertion.
     */
    private String shown(int id) {
        return AppHost.texts(activity.findViewById(id)).toString();
    }

    @Test
    public void phoneGridHasTwoColumns() throws Exception {
        launchWithoutSecondImage();
        AppHost.screenshot(activity, new File("target/screenshots/categories.png"));
        // On a phone the three tiles fill two columns: Building then Home services on the left,
        // the featured company on the right.
        assertEquals("[Building, Home services]", shown(R.id.categoriesLeftRL));
        assertEquals("[Featured: Acme Bricks]", shown(R.id.categoriesRightRL));
        assertNull(activity.findViewById(R.id.categoriesMiddleRL));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void tabletGridHasThreeColumnsAndOpensTabletScreens() throws Exception {
        launchWithoutSecondImage();
        AppHost.screenshot(activity, new File("target/screenshots/categories-tablet.png"));
        // Under sw800dp the grid uses three columns, one tile in each.
        assertEquals("[Building]", shown(R.id.categoriesLeftRL));
        assertEquals("[Home services]", shown(R.id.categoriesMiddleRL));
        assertEquals("[Featured: Acme Bricks]", shown(R.id.categoriesRightRL));

        open("Building", activity.getString(R.string.subcategories));
        // On a tablet the tiles open the tablet screens, found by their own tags.
        assertTrue(activity.getFragmentManager().findFragmentByTag("SubcategoriesTabletFragment").isVisible());
        AppHost.screenshot(activity, new File("target/screenshots/category-subcategories-tablet.png"));
        // Back returns to the grid so the next tile can be tapped.
        activity.onBackPressed();
        open("Featured: Acme Bricks", "Acme Bricks");
        assertTrue(activity.getFragmentManager().findFragmentByTag("CompanyTabletFragment").isVisible());
        AppHost.screenshot(activity, new File("target/screenshots/category-company-tablet.png"));
    }

    @Test
    public void categoryOpensSubcategoriesOrSaysItHasNone() throws Exception {
        // Category 3, the featured tile, gets show_mode 0 for this launch only, which makes its
        // tile show the no_subcategories alert; the finally block puts back 2 whatever happens.
        StandInServer.update("categories", 3, "show_mode", 0);
        try {
            launch();
        }
        finally {
            StandInServer.update("categories", 3, "show_mode", 2);
        }
        tile("Featured: Acme Bricks").performClick();
        // The alert needs no request, so a single idle is enough.
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_subcategories), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open("Building", "Building");
        AppHost.screenshot(activity, new File("target/screenshots/category-subcategories.png"));
        assertTrue(AppHost.texts(activity.findViewById(R.id.container)).containsAll(Arrays.asList("Bricks", "Timber")));
    }

    @Test
    public void overviewCategoryOpensItsOverview() throws Exception {
        launch();
        // An overview category opens GenericInfoFragment, which shows the name in capitals and
        // loads the overview HTML into a WebView.
        open("Home services", "Home services");
        AppHost.screenshot(activity, new File("target/screenshots/category-overview.png"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("GenericInfoFragment").isVisible());
        assertTrue(AppHost.texts(activity.findViewById(R.id.container)).containsAll(Arrays.asList("HOME SERVICES", activity.getString(R.string.show_brand))));
        WebView overviewWV = (WebView) activity.findViewById(R.id.overviewWV);
        // The WebView's shadow records the data of the last loadDataWithBaseURL call.
        assertTrue(shadowOf(overviewWV).getLastLoadDataWithBaseURL().data.contains("Plumbers and electricians"));

        // The system rebuilds the screen, for instance after a configuration change.
        activity = controller.recreate().get();
        // recreate returns a new activity, so the field is replaced before the rebuilt screen is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppHost.texts(activity.findViewById(R.id.container)).contains("HOME SERVICES"));
    }

    @Test
    public void companyCategoryOpensItsCompany() throws Exception {
        launch();
        open("Featured: Acme Bricks", "Acme Bricks");
        AppHost.screenshot(activity, new File("target/screenshots/category-company.png"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("CompanyMainFragment").isVisible());
    }

    @Test
    public void companyComesBackAfterTheAppIsKilledInTheBackground() throws Exception {
        launch();
        open("Featured: Acme Bricks", "Acme Bricks");
        // killAndRestore rebuilds from saved state with fresh singletons, so the company's data
        // must load again; the wait checks that its Bricks subcategory row reappears.
        controller = AppHost.killAndRestore(controller);
        activity = controller.get();
        AppHost.waitFor("the company's subcategories again", () -> AppHost.find(activity.getFragmentManager().findFragmentByTag("CompanyMainFragment").getView(), v -> AppHost.hasText(v, "Bricks")) != null);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.screenshot(activity, new File("target/screenshots/company-restored.png"));
    }
}

package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A category's subcategories with their adverts, and a subcategory's companies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubcategoriesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app, closes the intro and taps the Building category (subcategories Bricks and Timber). */
    private Fragment openBuilding() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        // Sync alone is not enough: the stored adverts-update time stays 0 until adverts arrive,
        // and the screen's adverts depend on them.
        AppHost.waitFor("the adverts", () -> AppHost.prefs().getLong("LastAdsUpdateDate", 0) != 0);
        activity.onBackPressed();
        AppHost.waitFor("the category grid", () -> tile(1) != null);
        tile(1).performClick();
        // The phone and tablet layouts place different fragment types in the container, so either
        // one ends the wait.
        AppHost.waitFor("the subcategories", () -> top() instanceof SubcategoriesFragment || top() instanceof SubcategoriesTabletFragment);
        return top();
    }

    private View tile(long categoryId) {
        // Grid tiles carry their Category as the view tag, so a tile is matched by the tag's id
        // and not by its text.
        return AppHost.find(activity.getWindow().getDecorView(), v -> v.getTag() instanceof Category && ((Category) v.getTag()).getId() == categoryId);
    }

    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Sets an advert's end date on the stand-in, days from now. */
    private static void advertEnds(long id, int days) throws Exception {
        AppHost.startServer();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        // The L suffix makes the product a long. For example, days = 1 gives now + 86,400,000 ms,
        // and days = -1 gives a date a day in the past.
        StandInServer.update("adverts", id, "to_date", format.format(new Date(System.currentTimeMillis() + days * 86400000L)));
    }

    @Test
    public void advertPagerPagesAndAdvancesRecordingEachDisplay() throws Exception {
        // Advert 2 is made to end tomorrow, so together with advert 1 the pager has two pages.
        advertEnds(2, 1);
        try {
            View screen = openBuilding().getView();
            ViewPager pager = (ViewPager) screen.findViewById(R.id.subcategoriesAdsVP);
            assertEquals(2, pager.getAdapter().getCount());
            View left = screen.findViewById(R.id.subcategoriesAdLeftIV);
            View right = screen.findViewById(R.id.subcategoriesAdRightIV);
            assertEquals(View.VISIBLE, right.getVisibility());
            // With two pages, the left arrow moves from page 0 to page 1 and the right arrow
            // brings it back to page 0.
            left.performClick();
            assertEquals(1, pager.getCurrentItem());
            right.performClick();
            assertEquals(0, pager.getCurrentItem());
            AppHost.screenshot(activity, new File("target/screenshots/subcategories.png"));

            // No tap is made here, so reaching page 1 shows the pager's own timed advance.
            AppHost.waitFor("the pager to advance", () -> pager.getCurrentItem() == 1);
            // Stopping the activity flushes queued metrics. A type 0 record is expected for the
            // pages shown.
            assertTrue(AppHost.sentOnStop(controller, "metrics/").contains("\"type\":0,"));
        } finally {
            // Advert 2 ends a day ago again, so other tests see only advert 1.
            advertEnds(2, -1);
        }
    }

    @Test
    public void withoutAdvertsTheBannerShows() throws Exception {
        // Advert 1 is expired so that no advert is live on the screen.
        advertEnds(1, -1);
        try {
            View screen = openBuilding().getView();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.subcategoriesGAV).getVisibility());
            assertEquals(0, ((ViewPager) screen.findViewById(R.id.subcategoriesAdsVP)).getChildCount());
        } finally {
            // Advert 1 is given a new end date 30 days ahead so it stays live for the other tests.
            advertEnds(1, 30);
        }
    }

    @Test
    public void tappingAnAdvertOpensItsLink() throws Exception {
        ViewPager pager = (ViewPager) openBuilding().getView().findViewById(R.id.subcategoriesAdsVP);
        AppHost.waitFor("the advert", () -> pager.getChildCount() == 1);
        pager.getChildAt(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://acme.example/sale", link.getDataString());
        // An advert tap should leave a type 1 record among the metrics sent on stop.
        assertTrue(AppHost.sentOnStop(controller, "metrics/").contains("\"type\":1,"));
    }

    private void tapSubcategory(View screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.subcategoriesLV);
        // getChildAt only returns rows that are laid out, so the position must be on screen. The
        // position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void subcategoryOpensItsCompaniesOrSaysItHasNone() throws Exception {
        // Timber's products listed under Bricks: Timber has no companies, Bricks has two.
        long[] timberProducts = {102, 103, 110};
        View screen;
        AppHost.startServer();
        for (long id : timberProducts) {
            StandInServer.update("products", id, "subcategories", Arrays.asList(11));
        }
        // The products are moved only while the screen loads its data. The finally puts them back
        // under subcategory 12 even if opening fails.
        try {
            screen = openBuilding().getView();
        } finally {
            for (long id : timberProducts) {
                StandInServer.update("products", id, "subcategories", Arrays.asList(12));
            }
        }
        // Row 1, Timber, now has no companies and should raise the no-companies alert.
        tapSubcategory(screen, 1);
        AppHost.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null
                && AppHost.hasText(ShadowDialog.getLatestDialog().findViewById(android.R.id.message), activity.getString(R.string.no_companies)));
        ShadowDialog.getLatestDialog().dismiss();

        tapSubcategory(screen, 0);
        AppHost.waitFor("the companies", () -> top() instanceof CompaniesFragment);
        ListView companies = (ListView) top().getView().findViewById(R.id.companiesLV);
        AppHost.waitFor("the rows", () -> companies.getChildCount() == 3);
        // Timber Town only appears under Bricks because the Timber products were moved there
        // before loading.
        assertNotNull(AppHost.find(companies, v -> AppHost.hasText(v, "Timber Town")));
        AppHost.screenshot(activity, new File("target/screenshots/subcategory-companies.png"));
    }

    /** The system kills the app in the background; coming back shows the same category's subcategories. */
    private void killAndRestore() throws Exception {
        // The old activity is destroyed, so the field has to point at the recreated one before top
        // is called.
        controller = AppHost.killAndRestore(controller);
        activity = controller.get();
        AppHost.waitFor("the subcategories again", () -> AppHost.find(top().getView(), v -> AppHost.hasText(v, "Timber")) != null);
    }

    @Test
    public void subcategoriesComeBackAfterTheAppIsKilledInTheBackground() throws Exception {
        openBuilding();
        killAndRestore();
        assertTrue(top() instanceof SubcategoriesFragment);
        AppHost.screenshot(activity, new File("target/screenshots/subcategories-restored.png"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onTabletSubcategoriesComeBackAfterTheAppIsKilledInTheBackground() throws Exception {
        openBuilding();
        killAndRestore();
        assertTrue(top() instanceof SubcategoriesTabletFragment);
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onTabletTheCompaniesOpenBesideTheList() throws Exception {
        Fragment screen = openBuilding();
        // On tablet the list lives in a child fragment tagged SubcategoriesFragment inside the
        // tablet fragment.
        tapSubcategory(screen.getChildFragmentManager().findFragmentByTag("SubcategoriesFragment").getView(), 0);
        AppHost.waitFor("the companies beside the list", () -> screen.getChildFragmentManager().findFragmentByTag("CompaniesFragment") != null);
        View companies = screen.getChildFragmentManager().findFragmentByTag("CompaniesFragment").getView();
        AppHost.waitFor("the rows", () -> AppHost.find(companies, v -> AppHost.hasText(v, "Acme Bricks")) != null);
        // Waiting one second of uptime lets the companies pane finish sliding in before the
        // screenshot is taken.
        final long shown = SystemClock.uptimeMillis() + 1000;
        AppHost.waitFor("the slide", () -> SystemClock.uptimeMillis() > shown);
        AppHost.screenshot(activity, new File("target/screenshots/subcategory-companies-tablet.png"));
    }
}

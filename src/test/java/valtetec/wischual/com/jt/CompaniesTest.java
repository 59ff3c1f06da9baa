/*
 * Robolectric tests drive MainActivity to the company list opened from the drawer. They check that
 * the list filters by the search field, sorts by name, newest or distance, jumps through the
 * letter index, hearts a company and opens it on phone and tablet. Each test calls openCompanies
 * first, which fills the controller, activity and list fields that every helper reads. names
 * builds each row from the adapter, so it sees all companies, not only laid-out rows. Nav bar taps
 * idle the main looper so their broadcast is handled before the next assertion.
 */
package valtetec.wischual.com.jt;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's company list: filter, sort, index, favourite, distance, open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompaniesTest {

    /**
     * Set by openCompanies; the pause and resume in the GPS test and AppHost.sentOnStop work on
     * the activity through it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    /** Starts the app, closes the intro and picks Businesses in the drawer. */
    private void openCompanies() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.businesses));
        // top() is read again on each check because the drawer choice replaces the fragment in the
        // container.
        AppHost.waitFor("the companies", () -> top() instanceof CompaniesFragment);
        list = (ListView) top().getView().findViewById(R.id.companiesLV);
        // Five children are the search header plus the four companies named in
        // searchFieldFiltersByName.
        AppHost.waitFor("the rows", () -> list.getChildCount() == 5);
        // sortBy taps this button, so the tests wait until it is visible before any sort.
        AppHost.waitFor("the sort button", () -> activity.findViewById(R.id.navButtonRight1).getVisibility() == View.VISIBLE);
    }

    /**
     * The fragment now filling R.id.container, looked up anew each call because navigation swaps
     * it.
     */
    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The company names in list order, the search header left out. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Starts at 1 because position 0 is the search header; getView with a null convertView
        // inflates every row, so rows off screen are counted too.
        for (int n = 1; n < list.getCount(); n++) {
            names.add(((TextView) list.getAdapter().getView(n, null, list).findViewById(R.id.companiesNameTV)).getText().toString());
        }
        return names;
    }

    /**
     * Climbs from a view found inside a row up to the list's direct child, which performItemClick
     * and the row's findViewById need; the child must lie inside list.
     */
    private View rowOf(View child) {
        while (child.getParent() != list) {
            child = (View) child.getParent();
        }
        return child;
    }

    /** Taps a nav bar button; its broadcast arrives on the main looper. */
    private void tap(int navButton) {
        activity.findViewById(navButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sortBy(int option) {
        tap(R.id.navButtonRight1);
        // The sort button opens an AlertDialog whose list items are the sort options; ShadowDialog
        // returns the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option index is also passed as the item id: 0 sorts by name and 1 by newest, as the
        // two assertions in sortByNewestAndByName show.
        dialog.getListView().performItemClick(null, option, option);
    }

    @Test
    public void searchFieldFiltersByName() throws Exception {
        openCompanies();
        // Order before any sort is chosen.
        assertEquals(Arrays.asList("Acme Bricks", "Timber Town", "Pipe Pros", "Spark Electric"), names());
        ((EditText) list.findViewById(R.id.searchET)).setText("PIPE");
        // The filter ignores case: "PIPE" keeps Pipe Pros.
        assertEquals(Arrays.asList("Pipe Pros"), names());
        // names() reads the adapter at once, but the laid-out children follow later; two children
        // are the header and the single match.
        AppHost.waitFor("the filtered rows", () -> list.getChildCount() == 2);
        AppHost.screenshot(activity, new File("target/screenshots/companies-filter.png"));
        ((EditText) list.findViewById(R.id.searchET)).setText("");
        // Empty text brings back all four companies.
        assertEquals(4, names().size());

        // An index letter tapped while the list is filtered, then another once it is cleared.
        ((EditText) list.findViewById(R.id.searchET)).setText("ACME");
        // 500 ms lets the index, built 400 ms after the list, exist before its "A" tag is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ((LinearLayout) activity.findViewById(R.id.companiesIndexLL)).findViewWithTag("A").performClick();
        ((EditText) list.findViewById(R.id.searchET)).setText("");
        ((LinearLayout) activity.findViewById(R.id.companiesIndexLL)).findViewWithTag("P").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the first company row after the header; with four rows the list cannot
        // scroll Pipe Pros any higher.
        assertEquals(1, list.getFirstVisiblePosition());   // towards Pipe Pros, as far as the short list scrolls
    }

    @Test
    public void sortByNewestAndByName() throws Exception {
        openCompanies();
        // Newest order is Spark Electric down to Acme Bricks, the reverse of the starting order.
        sortBy(1);
        assertEquals(Arrays.asList("Spark Electric", "Pipe Pros", "Timber Town", "Acme Bricks"), names());
        sortBy(0);
        assertEquals(Arrays.asList("Acme Bricks", "Pipe Pros", "Spark Electric", "Timber Town"), names());

        // The index, built 400 ms after the list, jumps to the first company of the letter: Acme Bricks at the top.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ((LinearLayout) activity.findViewById(R.id.companiesIndexLL)).findViewWithTag("A").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the first laid-out view, so Acme Bricks there means the header has scrolled
        // out of sight.
        assertTrue(AppHost.hasText(list.getChildAt(0).findViewById(R.id.companiesNameTV), "Acme Bricks"));
    }

    @Test
    public void heartFavouritesACompany() throws Exception {
        openCompanies();
        // The row is found by its name text, then its heart icon is taken from that row.
        View heart = rowOf(AppHost.find(list, v -> AppHost.hasText(v, "Timber Town"))).findViewById(R.id.companiesFavoriteIV);
        heart.performClick();
        AppHost.screenshot(activity, new File("target/screenshots/companies-heart.png"));
        // The user_likes/ body is read through AppHost.sentOnStop with the controller; the liked
        // id list must hold only 2, the id it expects for Timber Town.
        assertTrue(AppHost.sentOnStop(controller, "user_likes/").contains("\"liked_company_ids\":[2]"));
    }

    @Test
    public void locationSortsByDistanceOnceGpsGivesAFix() throws Exception {
        // GPS hardware is reported present before launch, so this runs ahead of openCompanies.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        openCompanies();
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the location button shows the enable_gps alert instead of
        // searching.
        tap(R.id.navButtonRight2);
        assertEquals(activity.getString(R.string.enable_gps), AppHost.alert());
        ShadowDialog.getLatestDialog().dismiss();

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(R.id.navButtonRight2);
        // With the provider on but no location given, the search ends in the
        // location_not_determined alert.
        AppHost.waitFor("the no-fix alert", () -> activity.getString(R.string.location_not_determined).equals(AppHost.alert()));
        ShadowDialog.getLatestDialog().dismiss();

        // Leaving the app stops GPS; the search still ends when its time is up.
        tap(R.id.navButtonRight2);
        Dialog finding = ShadowDialog.getLatestDialog();
        // Pausing mid-search and idling 11 seconds checks that the finding dialog still closes on
        // its timer while GPS is stopped.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        controller.resume();
        assertFalse(finding.isShowing());

        tap(R.id.navButtonRight2);
        // The fix is stamped with the current time and 20 m accuracy; once the looper idles, rows
        // are reordered by distance from it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9003);
        fix.setLongitude(18.6297);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Nearest first after the fix.
        assertEquals(Arrays.asList("Acme Bricks", "Timber Town", "Spark Electric", "Pipe Pros"), names());
        AppHost.screenshot(activity, new File("target/screenshots/companies-distance.png"));
    }

    @Test
    public void rowOpensTheCompany() throws Exception {
        openCompanies();
        // Position 1 is Acme Bricks, the first row after the header in the starting order.
        list.performItemClick(rowOf(AppHost.find(list, v -> AppHost.hasText(v, "Acme Bricks"))), 1, 1);
        AppHost.waitFor("the company", () -> top() instanceof CompanyMainFragment);
        AppHost.waitFor("its title", () -> AppHost.hasText(activity.findViewById(R.id.navBarTV), "Acme Bricks"));
    }

    /**
     * The sw800dp qualifiers select the tablet layout, so the same row click yields
     * CompanyTabletFragment, whose detail and main panes are child fragments found by tag.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onTabletRowOpensTheCompanyPanes() throws Exception {
        openCompanies();
        list.performItemClick(rowOf(AppHost.find(list, v -> AppHost.hasText(v, "Acme Bricks"))), 1, 1);
        AppHost.waitFor("the company", () -> top() instanceof CompanyTabletFragment);
        AppHost.waitFor("both panes", () -> top().getChildFragmentManager().findFragmentByTag("CompanyDetailFragment") != null
                && top().getChildFragmentManager().findFragmentByTag("CompanyMainFragment") != null);
        AppHost.screenshot(activity, new File("target/screenshots/companies-tablet.png"));
    }
}

/*
 * Robolectric tests follow a company from the Businesses list into its screen. They cover
 * subcategory rows leading to products, the disclosure icon opening the detail with branch
 * contacts, their actions, favourite and promotions, and the tablet layout where panes are child
 * fragments. openCompany sets the controller and activity fields and returns whatever fragment
 * fills the container, phone or tablet. Two tests change StandInServer data or read the requests
 * it recorded, and text() matches views by text prefix.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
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

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The company screen, its products by subcategory and its detail with contacts and actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app, picks Businesses in the drawer and taps a company. */
    private Fragment openCompany(String name) throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        AppHost.waitForSync();
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.businesses));
        AppHost.waitFor("the companies", () -> top() instanceof CompaniesFragment);
        ListView companies = (ListView) top().getView().findViewById(R.id.companiesLV);
        // The row is waited for before the separate find below, because the list is filled after
        // the fragment first appears.
        AppHost.waitFor("the row", () -> AppHost.find(companies, v -> AppHost.hasText(v, name)) != null);
        View row = AppHost.find(companies, v -> AppHost.hasText(v, name));
        // Climbs to the list's direct child so indexOfChild gives the position handed to
        // performItemClick.
        while (row.getParent() != companies) {
            row = (View) row.getParent();
        }
        companies.performItemClick(row, companies.indexOfChild(row), 0);
        // Either class is accepted so the same helper serves the phone and the tablet
        // configuration.
        AppHost.waitFor("the company", () -> top() instanceof CompanyMainFragment || top() instanceof CompanyTabletFragment);
        return top();
    }

    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private View text(Fragment fragment, String text) {
        // First TextView under the fragment's view whose text starts with the given string, so
        // labels with extra trailing text still match.
        return AppHost.find(fragment.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    @Test
    public void subcategoryRowOpensTheCompanysProducts() throws Exception {
        Fragment company = openCompany("Acme Bricks");
        ListView subcategories = (ListView) company.getView().findViewById(R.id.companyMainLV);
        // Acme Bricks has exactly one subcategory row.
        AppHost.waitFor("its subcategories", () -> subcategories.getChildCount() == 1);
        assertNotNull(text(company, "Bricks"));
        AppHost.waitFor("the doors", () -> AppHost.hasText(activity.findViewById(R.id.navBarTV), "Acme Bricks"));
        AppHost.screenshot(activity, new File("target/screenshots/company.png"));

        // Tapping that only row replaces the company with ProductsFragment in the container.
        subcategories.performItemClick(subcategories.getChildAt(0), 0, 0);
        AppHost.waitFor("the products", () -> top() instanceof ProductsFragment);
        assertNotNull(AppHost.find(top().getView(), v -> AppHost.hasText(v, "Face brick")));
    }

    @Test
    public void subcategoryWhoseProductsWentInALaterSyncShowsAnAlert() throws Exception {
        Fragment company = openCompany("Spark Electric");
        ListView subcategories = (ListView) company.getView().findViewById(R.id.companyMainLV);
        AppHost.waitFor("its subcategory", () -> subcategories.getChildCount() == 1);
        // Stored time of the last sync, 0 if none, kept so the wait below can tell that a newer
        // sync has run.
        long synced = AppHost.prefs().getLong("LastSyncDate", 0);
        // Product 109 is marked withdrawn on StandInServer; the finally block clears the flag even
        // if the wait times out.
        StandInServer.update("products", 109, "withdrawn", true);
        try {
            // Back in the app, a later sync takes away its only product.
            controller.pause().resume();
            AppHost.waitFor("the later sync", () -> AppHost.prefs().getLong("LastSyncDate", 0) > synced);
        } finally {
            StandInServer.update("products", 109, "withdrawn", false);
        }
        // The row was laid out before the sync, so tapping it now must show the no_products alert
        // rather than open products.
        subcategories.performItemClick(subcategories.getChildAt(0), 0, 0);
        AppHost.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null
                && AppHost.hasText(ShadowDialog.getLatestDialog().findViewById(android.R.id.message), activity.getString(R.string.no_products)));
    }

    @Test
    public void detailShowsContactsByBranchWithTheirActions() throws Exception {
        Fragment company = openCompany("Acme Bricks");
        // The disclosure icon replaces the company screen with CompanyDetailFragment.
        company.getView().findViewById(R.id.companyMainDisclosureIV).performClick();
        AppHost.waitFor("the detail", () -> top() instanceof CompanyDetailFragment);
        Fragment detail = top();
        // Contacts are grouped under the Bellville and Woodstock branches and a general group.
        assertNotNull(text(detail, "Bellville"));
        assertNotNull(text(detail, "Woodstock"));
        assertNotNull(text(detail, activity.getString(R.string.general)));
        AppHost.screenshot(activity, new File("target/screenshots/company-detail.png"));

        // Each contact tap starts one activity and getNextStartedActivity consumes it, so every
        // check must follow its own tap in this order.
        text(detail, "1 Main Road").performClick();
        assertEquals("http://maps.google.com/?q=-33.9258,18.4232", shadowOf(activity).getNextStartedActivity().getDataString());
        text(detail, "+27 21 555 0100").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_CALL places the call directly rather than opening the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+27 21 555 0100", call.getDataString());
        text(detail, "sales@acme.example").performClick();
        // The email intent arrives wrapped in a chooser, so the real intent is taken from
        // EXTRA_INTENT; the share below is read the same way.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@acme.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        text(detail, "acmebricks").performClick();
        assertEquals("https://facebook.example/acmebricks", shadowOf(activity).getNextStartedActivity().getDataString());
        text(detail, "https://acme.example").performClick();
        assertEquals("https://acme.example", shadowOf(activity).getNextStartedActivity().getDataString());
        text(detail, activity.getString(R.string.share)).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Acme Bricks", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The favourite tap is checked at the end through the user_likes/ requests recorded after
        // the stop.
        text(detail, activity.getString(R.string.favourite)).performClick();
        text(detail, activity.getString(R.string.show_promo_items)).performClick();
        AppHost.waitFor("the promo products", () -> top() instanceof ProductsFragment);
        assertNotNull(AppHost.find(top().getView(), v -> AppHost.hasText(v, "Face brick")));

        // Number of like requests so far, so the new one sits at index likes.
        int likes = StandInServer.recorded("user_likes/").size();
        String metrics = AppHost.sentOnStop(controller, "metrics/");
        // Metric types 2 to 5 must each appear; the trailing comma in the match stops type 2 being
        // satisfied by 20.
        for (int type = 2; type <= 5; type++) {
            assertTrue(metrics, metrics.contains("\"type\":" + type + ","));
        }
        // The like can be recorded after the metrics, so its arrival is waited for.
        AppHost.waitFor("the likes", () -> StandInServer.recorded("user_likes/").size() > likes);
        assertTrue(StandInServer.recorded("user_likes/").get(likes).contains("\"liked_company_ids\":[1]"));
    }

    @Test
    public void withoutCurrentPromotionsAnAlertShows() throws Exception {
        // Timber Town has no current promotions, so show_promo_items shows the no_promos alert
        // instead of products.
        Fragment company = openCompany("Timber Town");
        company.getView().findViewById(R.id.companyMainDisclosureIV).performClick();
        AppHost.waitFor("the detail", () -> top() instanceof CompanyDetailFragment);
        text(top(), activity.getString(R.string.show_promo_items)).performClick();
        AppHost.waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null
                && AppHost.hasText(ShadowDialog.getLatestDialog().findViewById(android.R.id.message), activity.getString(R.string.no_promos)));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onTabletProductsOpenInTheDetailPane() throws Exception {
        Fragment company = openCompany("Acme Bricks");
        // On tablet, openCompany returns CompanyTabletFragment, and both panes sit in its child
        // fragment manager.
        AppHost.waitFor("the panes", () -> company.getChildFragmentManager().findFragmentByTag("CompanyMainFragment") != null
                && company.getChildFragmentManager().findFragmentByTag("CompanyDetailFragment") != null);
        // The detail pane shows the address without any disclosure tap.
        assertNotNull(text(company.getChildFragmentManager().findFragmentByTag("CompanyDetailFragment"), "1 Main Road"));
        ListView subcategories = (ListView) company.getView().findViewById(R.id.companyMainLV);
        AppHost.waitFor("its subcategories", () -> subcategories.getChildCount() == 1);
        AppHost.screenshot(activity, new File("target/screenshots/company-tablet.png"));
        subcategories.performItemClick(subcategories.getChildAt(0), 0, 0);
        // Products are expected in the detail pane, a child of the tablet fragment, rather than in
        // the container.
        AppHost.waitFor("the products in the detail pane", () -> company.getChildFragmentManager().findFragmentByTag("ProductsFragment") != null
                && AppHost.find(company.getView(), v -> AppHost.hasText(v, "Face brick")) != null);
        AppHost.screenshot(activity, new File("target/screenshots/company-products-tablet.png"));
    }
}

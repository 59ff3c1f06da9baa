/*
 * Checks the promotions list as it is reached from the drawer, with the fitness flag on a tablet,
 * and from a show_promos push notification. Each test launches MainActivity, waits until the nav
 * bar shows the promotions title and reads the laid-out product rows through rows() as name and
 * subtitle pairs. The push test first delivers a message to the push listener service, takes the
 * intent saved in the posted notification's content intent, and launches the activity with it as a
 * tap on the notification would.
 */
package valtetec.wischual.com.jt;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.MyGcmListenerService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Promotions. In this build the drawer row and the show_promos push open the product list in
 * promotions mode (PromotionsFragment is the fitness build's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionsTest {

    private MainActivity activity;

    /**
     * The screen changes after the selection, so the nav bar title is polled rather than read
     * once.
     */
    private void waitForPromotions() throws Exception {
        final String title = activity.getString(R.string.promotions);
        AppHost.waitFor(title, () -> ((TextView) activity.findViewById(R.id.navBarTV)).getText().toString().equals(title));
    }

    /** The rows shown: name and the line under it. */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.productsLV);
        // Idles first so a list changed by a click or a sync has laid out its rows before they are
        // read.
        shadowOf(getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Starts after the header views and reads only children that are laid out, so rows
        // scrolled off the screen are not listed.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.productsNameTV)).getText() + " / " + ((TextView) row.findViewById(R.id.productsCompanyTV)).getText());
        }
        return rows;
    }

    @Test
    public void promotionsFromTheDrawer() throws Exception {
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        // Back closes the first-run intro before the drawer item is chosen.
        activity.onBackPressed();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.promotions));
        waitForPromotions();
        // Face brick is in promotion itself and as the parent of Face brick - grey: one row, with
        // its promo text; Roof truss's promotion has ended and Drain unblocking's not begun.
        assertEquals(Arrays.asList("Face brick / Buy 2, get 1 at half price"), rows());
        // In promotions mode the letter index is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.productsIndexLL).getVisibility());
        AppHost.screenshot(activity, new File("target/screenshots/promotions.png"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void fitnessPromotionsOnTabletKeepARowThatIsLikedAndUnliked() throws Exception {
        activity = AppHost.launch().get();
        AppHost.waitForSync();
        activity.onBackPressed();
        // Set after launch because launching renews the AppSupport singleton; a value set before
        // it would be lost.
        AppSupport.getInstance().targetIsFitness = true;   // the build with its own promotions screen
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.promotions));
        waitForPromotions();
        assertEquals(Arrays.asList("Face brick / Buy 2, get 1 at half price"), rows());
        ListView list = (ListView) activity.findViewById(R.id.productsLV);
        View heart = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.productsFavoriteIV);
        // Liking and then unliking the only row must leave the list as it was.
        heart.performClick();
        heart.performClick();
        assertEquals(Arrays.asList("Face brick / Buy 2, get 1 at half price"), rows());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void showPromosPushOnTablet() throws Exception {
        Bundle data = new Bundle();
        data.putString("alert", "Specials this week");
        data.putString("custom", "{\"a\":{\"action\":\"show_promos\"}}");
        // Calls the listener directly; the bundle's alert is the notification text and its custom
        // JSON carries the show_promos action.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("123456789012", data);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent is a PendingIntent; its shadow gives the Intent it wraps, which is
        // what a tap delivers.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        activity = AppHost.launch(tap).get();
        // The push's alert text appears as a dialog as soon as the activity starts.
        assertEquals("Specials this week", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        waitForPromotions();
        // Waits for the sync after the screen appears, so the rows come from the synced catalogue.
        AppHost.waitForSync();
        assertEquals(Arrays.asList("Face brick / Buy 2, get 1 at half price"), rows());
        AppHost.screenshot(activity, new File("target/screenshots/promotions-push-tablet.png"));
    }
}

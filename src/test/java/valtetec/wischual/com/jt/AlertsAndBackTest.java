/*
 * Drives MainActivity through AppHost to check two behaviours: failed web requests and ShowDialog
 * broadcasts raise alerts one at a time, and the Back key unwinds the drawer, the intro screens
 * and the fragment back stack. Each test launches a fresh activity, which renews the app's
 * singletons and restarts the StandInServer, and waits for the first catalogue sync before acting.
 * Steps that trigger requests are wrapped in AppHost.waitForAnswer or waitFor, which idle the main
 * looper until a named request's success or failure broadcast arrives or a condition holds. Dialog
 * counts are compared with a count taken before the step, so dialogs from launch do not affect the
 * assertions.
 */
package valtetec.wischual.com.jt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts and connection errors, the back key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertsAndBackTest {

    @Test
    public void connectionErrorsShowOneAlertAtATimeAndShowDialogItsMessage() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.waitForSync();
        // Also waits for the system info timestamp, so both startup updates have been stored
        // before the server is stopped.
        AppHost.waitFor("the system info", () -> AppHost.prefs().getLong("LastSystemInfoUpdateDate", 0) != 0);

        // Back in the app with the stand-in unreachable: three sync requests fail, one alert shows.
        StandInServer.stop();
        // Baseline count; each later assertion adds to it rather than expecting an absolute
        // number.
        int shown = ShadowDialog.getShownDialogs().size();
        // Pausing and resuming makes the app request again; waiting for the answer to
        // CompanyChanges, here a failure broadcast, ensures the failures have arrived before
        // counting.
        AppHost.waitForAnswer(activity, "CompanyChanges", () -> controller.pause().resume());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.connection_error), text(ShadowDialog.getLatestDialog()));

        // Once it is dismissed, the next failure (a search) alerts again.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the first alert dismissed by its positive button, a search is sent from the search
        // screen through the keyboard's search action so that it fails too.
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.search));
        activity.navBarSearchET.setText("brick");
        AppHost.waitForAnswer(activity, "Search", () -> activity.navBarSearchET.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        // The new alert is still showing, so dismissing the first one let a fresh alert through.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A ShowDialog broadcast carries its own text in the Message extra; idling the main looper
        // delivers it to the activity's receiver.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ShowDialog").putExtra("Message", activity.getString(R.string.email_taken)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.email_taken), text(ShadowDialog.getLatestDialog()));
        // Once, although the app has been resumed twice.
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backClosesTheDrawerThenTheIntroThenTheTopScreenAndOpensTheDrawerAtTheRoot() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.waitForSync();

        // The left nav button starts opening the drawer; drawerOpen draws a frame on each check,
        // so the slide progresses until its state flips.
        activity.navButtonLeft1Clicked(activity.navButtonLeft1);
        AppHost.waitFor("the open drawer", () -> drawerOpen(activity) == true);
        activity.onBackPressed();
        AppHost.waitFor("the closed drawer", () -> drawerOpen(activity) == false);
        // Closing the drawer leaves the first-run intro on top; only the second Back removes it.
        assertNotNull(activity.findViewById(R.id.introFirstRL));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.introFirstRL));

        // Taps the view tagged with category id 1, which pushes the subcategories screen and
        // brings the back stack to two entries.
        AppHost.find(activity.getWindow().getDecorView(), view -> view.getTag() instanceof Category && ((Category) view.getTag()).getId() == 1).performClick();
        AppHost.waitFor("the subcategories", () -> activity.getFragmentManager().getBackStackEntryCount() == 2);
        activity.onBackPressed();
        // Back from the subcategories pops one entry and leaves the drawer shut; Back at the root,
        // with one entry, opens the drawer instead.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(drawerOpen(activity));
        activity.onBackPressed();
        AppHost.waitFor("the drawer opened at the root", () -> drawerOpen(activity) == true);

        // A known user's next launch shows the logo intro; Back takes it away.
        MainActivity next = AppHost.launch().get();
        assertNotNull(next.findViewById(R.id.introOtherRL));
        next.onBackPressed();
        assertNull(next.findViewById(R.id.introOtherRL));
    }

    /** Draws a frame, which moves the drawer's slide on as the screen would, and tells if it is open. */
    private static boolean drawerOpen(MainActivity activity) throws Exception {
        AppHost.screenshot(activity, new File("target/screens/back.png"));
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Reads an alert's message through the platform's message view id.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

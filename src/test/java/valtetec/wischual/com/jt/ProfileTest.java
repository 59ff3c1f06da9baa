/*
 * Drives MainActivity's Profile screen under Robolectric and checks what reaches StandInServer and
 * the Realm store. Both tests go through openProfile, which launches the app at most once per test
 * instance, then reselects Profile from the drawer and refreshes the list field. Leaving the
 * Profile for Categories is what sends the details, and leave waits for that "User" answer before
 * the asserts run. Rows are addressed by child index in the account list: 1 is the title, 2 to 5
 * are text fields and 7 is the interest row.
 */
package valtetec.wischual.com.jt;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal details saved on leaving the Profile, interests added and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Set on the first openProfile call of a test; JUnit builds a new instance per test method, so
     * each test launches its own app.
     */
    private MainActivity activity;
    /**
     * Reassigned by every openProfile, so row lookups after a reopen read the latest list.
     */
    private ListView list;

    @Test
    public void leavingProfileSavesDetails() throws Exception {
        openProfile();
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Picker item 2; the assertions below expect it to be sent as title 3 and later shown as
        // the mrs string.
        pick(2);
        field(2).setText("Sipho");
        field(3).setText("Dlamini");
        field(4).setText("sipho@example.com");
        field(5).setText("0215550123");
        AppHost.screenshot(activity, new File("target/screenshots/profile.png"));
        leave();

        // The message argument is the whole kept appusers text, so a failure prints what was
        // actually stored.
        assertTrue(StandInServer.kept("appusers"), StandInServer.kept("appusers").contains(
                "\"title\":3,\"first_name\":\"Sipho\",\"last_name\":\"Dlamini\",\"alt_email\":\"sipho@example.com\",\"telephone\":\"0215550123\""));
        // Default false, so a missing key fails the check just as a false value would.
        assertTrue(AppHost.prefs().getBoolean("LatestUserChangesSyncedToServer", false));

        // Reopening checks that the details are loaded back into the rebuilt rows.
        openProfile();
        assertEquals(activity.getString(R.string.mrs), ((TextView) list.getChildAt(1).findViewById(R.id.accountDetailTV)).getText().toString());
        assertEquals("Sipho", field(2).getText().toString());
        field(4).setText("taken@example.com");
        leave();
        assertEquals(activity.getString(R.string.email_taken), AppHost.alert());
        // Default true, so this passes only if the app wrote false after the refusal.
        assertFalse(AppHost.prefs().getBoolean("LatestUserChangesSyncedToServer", true));
    }

    @Test
    public void interestIsAddedAndDeleted() throws Exception {
        openProfile();
        list.performItemClick(list.getChildAt(7), 7, 7);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is expected to be the subcategory with id 12 that is checked below.
        assertEquals("Building - Timber", picker.getListView().getAdapter().getItem(1).toString());
        pick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Building - Timber", ((TextView) list.getChildAt(7).findViewById(R.id.accountDetailTV)).getText().toString());
        // The pick is stored as isLiked on Subcategory 12 in the general Realm, not only shown in
        // the row.
        assertTrue(DataManager.getInstance().generalRealm.where(Subcategory.class).equalTo("id", 12L).findFirst().isLiked());

        list.getChildAt(7).findViewById(R.id.accountDeleteIV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.add_interest) + "...", ((TextView) list.getChildAt(7).findViewById(R.id.accountDetailTV)).getText().toString());
        assertFalse(DataManager.getInstance().generalRealm.where(Subcategory.class).equalTo("id", 12L).findFirst().isLiked());
    }

    /**
     * Every call waits 500 ms of main-looper time so the list is laid out before rows are read by
     * child index.
     */
    private void openProfile() throws Exception {
        if (activity == null) {
            activity = AppHost.launch().get();
            AppHost.waitForSync();
            activity.onBackPressed(); // closes the first-run intro
        }
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.profile));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list = (ListView) activity.findViewById(R.id.accountLV);
    }

    /**
     * The child index matches the adapter position only while the list is scrolled to the top.
     */
    private EditText field(int row) {
        return (EditText) list.getChildAt(row).findViewById(R.id.accountInfoET);
    }

    /** Picks an item of the picker on top. */
    private void pick(int item) {
        // The latest dialog is the picker that was just opened; the click goes to its own list by
        // child index.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the Profile for Categories and waits for the server's answer to the saved details. */
    private void leave() throws Exception {
        // Selecting Categories triggers the save; waitForAnswer wraps that action so the asserts
        // wait for the "User" answer.
        AppHost.waitForAnswer(activity, "User", () -> activity.onNavigationDrawerItemSelected(activity.getString(R.string.categories)));
    }
}

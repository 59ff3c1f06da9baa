package valtetec.wischual.com.jt;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import server.StandInServer;
import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Support.AppSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Metrics saved and sent on stop, likes sent on stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetricsTest {

    @Test
    public void metricsAreKeptUntilTheStandInHasThemThenCleared() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.waitForSync();
        // Waits until an adverts update date is stored, so the subcategory screen has an advert to
        // show.
        AppHost.waitFor("the adverts", () -> AppHost.prefs().getLong("LastAdsUpdateDate", 0) != 0);
        controller.get().onBackPressed();   // leaves the first-run intro
        // The category row is found by its Category tag with id 1, not by its text.
        View category1 = AppHost.find(controller.get().getWindow().getDecorView(), view -> view.getTag() instanceof Category && ((Category) view.getTag()).getId() == 1);
        category1.performClick();
        AppHost.waitFor("the advert", () -> advert(controller.get()) != null);
        AppHost.waitFor("the subcategories", () -> controller.get().getFragmentManager().findFragmentByTag("SubcategoriesFragment").isResumed());
        AppHost.screenshot(controller.get(), new File("target/screens/metrics-subcategories.png"));
        // Clicking the advert records the metric that the rest of the test follows.
        advert(controller.get()).performClick();

        // The app stops while the stand-in is unreachable: the metrics stay saved.
        StandInServer.stop();
        AppHost.waitForAnswer(controller.get(), "Metrics", () -> controller.pause().stop());
        // Exactly one metric is still held in memory after the stop with the server down.
        assertEquals(1, AppSupport.getInstance().appMetrics.size());

        // The next process reads them back and sends them when it stops.
        ActivityController<MainActivity> next = AppHost.launch();
        AppHost.waitForAnswer(next.get(), "Metrics", () -> next.pause().stop());
        List<String> sent = StandInServer.recorded("metrics/");
        String body = sent.get(sent.size() - 1);
        // Only the last metrics/ body is checked; it must carry the metric's type, platform and
        // object id.
        assertTrue(body, body.contains("\"type\":1") && body.contains("\"platform\":\"Android\"") && body.contains("\"object_id\":1"));
        assertTrue(AppSupport.getInstance().appMetrics.isEmpty());
        File saved = new File(next.get().getFilesDir(), AppSupport.SerializedFilenameMetrics);
        // Reads the serialized file back to prove the empty list was also written to disk, not
        // just emptied in memory.
        assertTrue(((List) AppSupport.getInstance().loadSerialisedClassFile(saved)).isEmpty());
    }

    @Test
    public void likesAreSentOnStop() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        AppHost.waitForSync();
        MainActivity activity = controller.get();
        activity.onNavigationDrawerItemSelected(activity.getString(R.string.businesses));
        // The rows load asynchronously, so heartOf returns null until company 1's row is present.
        AppHost.waitFor("the company rows", () -> heartOf(activity, 1) != null);
        heartOf(activity, 1).performClick();

        AppHost.waitForAnswer(activity, "UserLikes", () -> controller.pause().stop());
        List<String> sent = StandInServer.recorded("user_likes/");
        String body = sent.get(sent.size() - 1);
        // Only company 1 was liked, so the sent list holds exactly that id.
        assertTrue(body, body.contains("\"liked_company_ids\":[1]"));
    }

    private static View advert(MainActivity activity) {
        return AppHost.find(activity.getWindow().getDecorView(), view -> view.getTag() instanceof Advert);
    }

    private static View heartOf(MainActivity activity, long companyID) {
        ListView list = (ListView) activity.findViewById(R.id.companiesLV);
        // Returns null while the companies list isn't in the layout yet, so waitFor keeps polling
        // instead of failing on a null list.
        return list == null ? null : AppHost.find(list, view -> view.getId() == R.id.companiesFavoriteIV && ((Company) view.getTag()).getId() == companyID);
    }
}

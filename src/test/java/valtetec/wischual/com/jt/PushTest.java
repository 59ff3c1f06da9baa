/*
 * Exercises push handling under Robolectric: token registration through RegistrationIntentService
 * against StandInServer, turning a message into a notification in MyGcmListenerService, and the
 * alert and screen shown when a notification's intent launches MainActivity. The services are
 * driven by hand: the test takes each started-service intent from the application's shadow and
 * runs it, and receive calls onMessageReceived on a separate thread and joins it. Notifications
 * are read back through the NotificationManager shadow, and onlyNotification requires exactly one,
 * so every new message must replace the last. tapIntent reuses that path to get the intent a tap
 * on the notification would launch.
 */
package valtetec.wischual.com.jt;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import server.StandInServer;
import valtetec.wischual.com.jt.Support.MyGcmListenerService;
import valtetec.wischual.com.jt.Support.MyInstanceIDListenerService;
import valtetec.wischual.com.jt.Support.RegistrationIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push-token registration, push message to notification, opening the app from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * Service intents and notifications are read through this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenIsKeptOnlyWhenTheStandInConfirmsItAndSentAgainOnRefresh() throws Exception {
        AppHost.launch();
        AppHost.waitForSync();
        // After launch and sync the app has asked to start the registration service; the intent is
        // kept so the test can run it itself.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), asked.getComponent().getClassName());

        // With the server stopped, registration must fail with the connection_error alert and
        // store no PushToken.
        StandInServer.stop();
        Robolectric.buildIntentService(RegistrationIntentService.class, asked).handleIntent();
        AppHost.waitFor("the connection alert", () -> alertText() != null);
        assertEquals(app.getString(R.string.connection_error), alertText());
        assertNull(AppHost.prefs().getString("PushToken", null));

        // Play services rotates the token and tells the app.
        StandInServer.start(0);
        // Clearing these preferences makes the next InstanceID.getToken issue a fresh UUID, giving
        // a new token.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().clear().commit();
        // onTokenRefresh is expected to start the registration service again; its intent is the
        // next started service, which the following line runs.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        // The test polls for the stored token instead of reading it right after handleIntent.
        AppHost.waitFor("the stored token", () -> AppHost.prefs().getString("PushToken", null) != null);
        String token = AppHost.prefs().getString("PushToken", null);
        List<String> posted = StandInServer.recorded("push_tokens/");
        // The last recorded push_tokens body must carry the new token, and the kept appusers
        // record must contain it as well.
        assertTrue(posted.get(posted.size() - 1).contains("\"token\":\"" + token + "\""));
        assertTrue(StandInServer.kept("appusers").contains(token));
    }

    @Test
    public void messageShowsOneNotificationWithItsPictureAndOpenAction() throws Exception {
        AppHost.launch();
        // Derived from the webservices.url property: a base ending in "api/" becomes one ending in
        // "media/p_facebrick.png".
        String picture = System.getProperty("webservices.url").replace("api/", "media/p_facebrick.png");
        receive(message("Bricks at half price", picture, "{\"a\":{\"action\":\"open_product\",\"object_id\":100}}"));
        Notification notification = onlyNotification();
        // A picture that loads gives the BigPictureStyle template and a large icon.
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.getLargeIcon());
        // The content intent carries the alert text and, from the "a" object in custom, the
        // object_id of open_product as a string extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Bricks at half price", open.getStringExtra("PushMessage"));
        assertEquals("100", open.getStringExtra("PushOpenProductID"));

        // A plain alert (no custom) replaces it; a picture that does not load leaves the text.
        receive(message("Welcome", null, null));
        // The missing picture fails to load, so BigTextStyle is expected; show_promos becomes the
        // PushOpenPromos extra.
        receive(message("Open today", picture.replace("p_facebrick", "missing"), "{\"a\":{\"action\":\"show_promos\"}}"));
        // Still exactly one notification after three messages.
        notification = onlyNotification();
        assertEquals("android.app.Notification$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Open today", open.getStringExtra("PushMessage"));
        assertTrue(open.hasExtra("PushOpenPromos"));
    }

    @Test
    public void tappingTheNotificationShowsTheTextAndOpensWhatItNames() throws Exception {
        // The push arrives before the first sync: product 100 is looked up again after 4 s.
        Intent tap = tapIntent(message("New brick", null, "{\"a\":{\"action\":\"open_product\",\"object_id\":100}}"));
        // Launching with the tapped intent shows the message text as an alert straight away.
        ActivityController<MainActivity> controller = AppHost.launch(tap);
        assertEquals("New brick", alertText());
        // Spins the main looper until the first sync records LastSyncDate, sleeping between idles
        // so background work can progress.
        while (AppHost.prefs().getLong("LastSyncDate", 0) == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("CategoriesFragment", topFragment(controller.get()));
        // Advances looper time past the delayed lookup, after which ProductDetailFragment must be
        // on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300));
        assertEquals("ProductDetailFragment", topFragment(controller.get()));
        AppHost.screenshot(controller.get(), new File("target/screens/push-product.png"));
        // The first activity is torn down before the second launch.
        controller.pause().stop().destroy();

        tap = tapIntent(message("Visit Acme", null, "{\"a\":{\"action\":\"open_company\",\"object_id\":1}}"));
        controller = AppHost.launch(tap);
        // The company case has no delayed lookup, so 300 ms is enough before CompanyMainFragment
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Visit Acme", alertText());
        assertEquals("CompanyMainFragment", topFragment(controller.get()));
    }

    /**
     * Builds the GCM data bundle; a null bicon or custom leaves its key out entirely, which is how
     * a plain alert is sent.
     */
    private static Bundle message(String alert, String bicon, String custom) {
        Bundle data = new Bundle();
        data.putString("alert", alert);
        if (bicon != null) {
            data.putString("bicon", bicon);
        }
        if (custom != null) {
            data.putString("custom", custom);
        }
        return data;
    }

    /** The push host's part: delivers the message off the main thread, as GCM does, a while after the last. */
    private void receive(Bundle data) throws Exception {
        // Advances main-looper time by one second before each message, so successive messages
        // arrive apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // join makes the caller wait until onMessageReceived has returned on the other thread.
        Thread host = new Thread(() -> service.onMessageReceived("123456789012", data));
        host.start();
        host.join();
    }

    private Notification onlyNotification() {
        // Fails when there are zero or several notifications.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private Intent tapIntent(Bundle data) throws Exception {
        receive(data);
        // The saved intent of the notification's PendingIntent is what a tap would launch.
        return shadowOf(onlyNotification().contentIntent).getSavedIntent();
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while there is no dialog or the latest one has been dismissed, so waitFor
        // can poll it.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String topFragment(MainActivity activity) {
        android.app.FragmentManager manager = activity.getFragmentManager();
        // Reads the name of the top back-stack entry, so only fragments added with a back-stack
        // name are seen; an empty back stack gives index -1 and throws.
        return manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
    }
}

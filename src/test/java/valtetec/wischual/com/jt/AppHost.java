package valtetec.wischual.com.jt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: starts the web service stand-in (once per Robolectric sandbox, before
 * WebServicesManager reads its URL), starts MainActivity as the launcher does, and lets the main
 * looper run while the app's background requests complete.
 */
public class AppHost {

    public static void startServer() throws Exception {
        // Tests stop and restart the stand-in: a kept-alive connection to the stopped one would fail.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("webservices.url", StandInServer.start(0));
        // The payment page is the stand-in's billing page, never the real gateway.
        System.setProperty("payment.url", System.getProperty("webservices.url").replace("api/", "rpp.do"));
    }

    /** The stand-in's catalogue as it serves it, for a test to vary (and put back); the server must have started. */
    public static java.util.Map<String, Object> catalogue() {
        return ReflectionHelpers.getStaticField(StandInServer.class, "data");
    }

    /** Starts MainActivity as a fresh app process would: its singletons are new. */
    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(null);
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        startServer();
        return start(Robolectric.buildActivity(MainActivity.class, intent), null);
    }

    /**
     * The system kills the app in the background and the person comes back to it: MainActivity is
     * rebuilt from the state it saved, in a new process (new singletons), and shows its screens again.
     */
    public static ActivityController<MainActivity> killAndRestore(ActivityController<MainActivity> controller) throws Exception {
        // The person leaves the app a moment after the last step.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        return start(Robolectric.buildActivity(MainActivity.class, controller.get().getIntent()), state);
    }

    private static ActivityController<MainActivity> start(ActivityController<MainActivity> controller, Bundle state) throws Exception {
        renew(AppSupport.class, "anInstance");
        renew(DataManager.class, "ourInstance");
        renew(WebServicesManager.class, "ourInstance");
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        if (state == null) {
            controller.setup();
        } else {
            controller.setup(state);
        }
        // Drawables that name a class (the progress spinner's) are inflated through the class
        // loader of the activity's Resources: make it the sandbox's, as the app's own is on a device.
        ReflectionHelpers.setField(controller.get().getResources(), "mClassLoader", AppHost.class.getClassLoader());
        ReflectionHelpers.setField(controller.get().getResources(), "mDrawableInflater", null);
        return controller;
    }

    private static void renew(Class<?> singleton, String field) throws Exception {
        Constructor<?> constructor = singleton.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, with the clock moving on, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits until the first full catalogue sync has been stored. */
    public static void waitForSync() throws Exception {
        waitFor("the catalogue sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getLong("LastSyncDate", 0) != 0;
            }
        });
    }

    /** Does the action, then runs the main looper until the app has had the answer to the named request. */
    public static void waitForAnswer(Context context, final String requestName, Runnable action) throws Exception {
        final boolean[] answered = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered[0] |= requestName.equals(intent.getStringExtra("RequestName"));
            }
        };
        IntentFilter filter = new IntentFilter("WebServiceSucceeded");
        filter.addAction("WebServiceFailed");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        action.run();
        waitFor(requestName, () -> answered[0]);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view under root (itself included) that matches, or null. */
    public static View find(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean hasText(View view, String text) {
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    /** Stops the activity, as leaving the app does, and returns the body it then sent to the endpoint. */
    public static String sentOnStop(ActivityController<MainActivity> controller, final String endpoint) throws Exception {
        final int before = StandInServer.recorded(endpoint).size();
        controller.pause().stop();
        waitFor(endpoint, () -> StandInServer.recorded(endpoint).size() > before);
        List<String> sent = StandInServer.recorded(endpoint);
        return sent.get(sent.size() - 1);
    }

    /** The message of the latest alert. */
    public static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // View animations are drawn at the window's drawing time: make it now, as a frame would.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}

package valtetec.wischual.com.jt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The launcher, run by the README's start command (not part of the test suite): starts the app
 * in Robolectric against the web service stand-in, lets it register and sync, prints what it
 * logged and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends what the app logs through Log to standard output, so the run prints it.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = AppHost.launch();
        // Waits for the sync first, so the screenshot shows the synced data.
        AppHost.waitForSync();
        AppHost.screenshot(controller.get(), new File("target/screenshot.png"));
    }
}

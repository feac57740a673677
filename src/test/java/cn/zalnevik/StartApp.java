package cn.zalnevik;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;

import standin.StandInServer;

/**
 * The README's start command (not part of the test suite): starts the app from its launcher
 * activity with the stand-in server behind the proxy settings, prints the screen's visible views
 * and writes target/screen.png. With -Dstart.url=URL the URL is then sent as a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin"));
        server.start();
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppLauncher.launch();
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            activity = AppLauncher.openUrl(url);
        }
        System.out.println("=== " + activity.getClass().getName() + " ===");
        System.out.print(AppLauncher.describe(activity));
        AppLauncher.screenshot(activity, "target/screen.png");
        System.out.println("=== picture: target/screen.png ===");
    }
}

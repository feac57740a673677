package cn.zalnevik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.zalnevik.config.StoragePaths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsWrittenAndPickedUpAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getExternalCacheDir(), "crashlog.json");
        log.delete();
        // The tabs saved for the next start outlive the crash.
        File tabs = new File(StoragePaths.stateFile);
        Files.write(tabs.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // The handler passes the crash on to the handler it found; here that one only records it.
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
        CrashHandler.getInstance().init(context);

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(passedOn[0] == crash);
        assertTrue(tabs.exists());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        assertTrue(saved.getString("name").equals("java.lang.RuntimeException"));
        assertTrue(saved.getString("data").contains("boom"));

        // The next start finds the log, hands it to the uploader and removes it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        CrashHandler.getInstance().init(context);
        for (int i = 0; i < 50 && log.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(log.exists());
    }
}

package cn.zalnevik.cache.trim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The proxy's file cache (AppDataHelper) trims its directory to a size, evicting the least recently used. */
@RunWith(RobolectricTestRunner.class)
public class SizeLimitedTrimmerTest {

    @Test
    public void oldestFilesEvictedUntilUnderTheLimitAndTheUsedFileKept() throws Exception {
        File dir = Files.createTempDirectory("trim").toFile();
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(dir, "seg" + i);
            Files.write(files[i].toPath(), new byte[400]);
            files[i].setLastModified(1_000_000L * (i + 1));
        }

        // seg0 is used again: it becomes the newest, so seg1 and seg2 go until 800 bytes remain
        new SizeLimitedTrimmer(1000).trim(files[0]);
        for (int i = 0; i < 100 && files[2].exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        assertFalse(files[2].exists());
        assertTrue(files[3].exists());
    }
}

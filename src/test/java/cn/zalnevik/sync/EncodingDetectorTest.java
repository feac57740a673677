/*
 * Checks which charset name EncodingDetector reports for files written to a temporary folder: a
 * byte order mark wins, bytes that read as UTF-8 give UTF-8, other bytes give GB18030, and a file
 * that cannot be read falls back to UTF-8. Each test writes its bytes through write and passes the
 * resulting file to the shared detector instance.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class EncodingDetectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a new empty file in the rule's folder on each call, so several files in one test
     * never overwrite each other.
     */
    private File write(byte[] data) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void byteOrderMarkDecides() throws IOException {
        byte[] utf16 = "\uFEFF第一章".getBytes(Charset.forName("UTF-16LE"));
        assertEquals("UTF-16LE", EncodingDetector.getInstance().detect(write(utf16)));
        byte[] utf8 = "\uFEFF第一章".getBytes("UTF-8");
        assertEquals("UTF-8", EncodingDetector.getInstance().detect(write(utf8)));
    }

    @Test
    public void validUtf8IsUtf8AndOtherBytesAreGb18030() throws IOException {
        String text = "第一章 归来\n他回到了故乡。\n";
        assertEquals("UTF-8", EncodingDetector.getInstance().detect(write(text.getBytes("UTF-8"))));
        // The same Chinese text encoded as GBK is not valid UTF-8, so the detector must report
        // GB18030 for it.
        assertEquals("GB18030", EncodingDetector.getInstance().detect(write(text.getBytes("GBK"))));
    }

    @Test
    public void characterCutAtTheSampleEndStaysUtf8() throws IOException {
        // 64 KB sample: a 3-byte character starting two bytes before its end is cut in half.
        byte[] data = new byte[64 * 1024 + 10];
        Arrays.fill(data, (byte) 'a');
        byte[] han = "章".getBytes("UTF-8");
        // Copies the three bytes to offsets 65534 to 65536, so two of them fall inside the first
        // 65536 bytes and the third lies just past them.
        System.arraycopy(han, 0, data, 64 * 1024 - 2, 3);
        assertEquals("UTF-8", EncodingDetector.getInstance().detect(write(data)));
    }

    @Test
    public void unreadableFileFallsBackToUtf8() {
        assertEquals("UTF-8", EncodingDetector.getInstance().detect(new File(folder.getRoot(), "missing.txt")));
    }
}

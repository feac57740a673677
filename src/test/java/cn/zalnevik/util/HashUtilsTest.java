/*
 * Pins what lets files be found again from a URL: `hash` gives the same value on every call,
 * equals `encodeMD5` and is 32 lowercase hex characters even for a URL with spaces, slashes and a
 * query, and `hashKey` parses as a long, even for empty input.
 */
package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashUtilsTest {

    @Test
    public void digestIsStableFileNameSafeAndSharedByWriterAndReader() {
        String url = "https://example.com/a b?c=1/2";
        assertEquals(HashUtils.hash(url), HashUtils.hash(url));
        assertEquals(HashUtils.hash(url), HashUtils.encodeMD5(url));
        assertTrue(HashUtils.hash(url).matches("[0-9a-f]{32}"));
        // A fixed digest for a fixed input pins the algorithm, so files written by an earlier run
        // keep the same names.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.hash("abc"));
    }

    @Test
    public void keyIsAnIntegerString() {
        Long.parseLong(HashUtils.hashKey("Mozilla/5.0 (iPhone)"));
        Long.parseLong(HashUtils.hashKey(""));
    }
}

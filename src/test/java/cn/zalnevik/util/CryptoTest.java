/*
 * Checks that the text `Crypto.encrypt` returns, once decoded as URL-safe Base64, decrypts to the
 * same plaintext under the same key. Checks that `decrypt` returns null when given a different key
 * or three arbitrary bytes.
 */
package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void encryptedTextDecryptsWithTheSameKey() {
        String key = "1970010119700101";
        String sealed = Crypto.encrypt("document.title='x';", key);
        // `encrypt` returns URL-safe Base64 text but `decrypt` takes raw bytes, so the text is
        // decoded with the matching flags first.
        byte[] plain = Crypto.decrypt(Base64.decode(sealed, Base64.URL_SAFE | Base64.NO_WRAP), key);
        assertEquals("document.title='x';", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void wrongKeyOrDataGivesNull() {
        byte[] data = Base64.decode(Crypto.encrypt("secret", "0000000000000000"), Base64.URL_SAFE);
        assertNull(Crypto.decrypt(data, "1970010119700101"));
        assertNull(Crypto.decrypt(new byte[]{1, 2, 3}, "0000000000000000"));
    }
}

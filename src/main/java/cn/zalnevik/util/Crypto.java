package cn.zalnevik.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the 16-character key the callers pass.
 */
public class Crypto {
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /**
     * Returns null when the data or key is not valid.
     */
    public static byte[] decrypt(byte[] data, String key) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * URL-safe base64 (no wrap) of the encrypted UTF-8 text, since it goes into a URL; null on
     * failure.
     */
    public static String encrypt(String text, String key) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}

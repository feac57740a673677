package cn.zalnevik.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Lower-case MD5 hex of the UTF-8 bytes: stable and safe as a file name. null gives "".
     */
    public static String hash(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * The same digest as hash: resource files written with this are read back with hash.
     */
    public static String encodeMD5(String text) {
        return hash(text);
    }

    /**
     * An integer string, since it becomes an INTEGER PRIMARY KEY.
     */
    public static String hashKey(String text) {
        return String.valueOf(text == null ? 0 : text.hashCode());
    }
}

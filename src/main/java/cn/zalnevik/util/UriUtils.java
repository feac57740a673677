/*
 * Reads a whole Uri through the app's ContentResolver into a String.
 */
package cn.zalnevik.util;

import android.net.Uri;

import cn.zalnevik.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UriUtils {
    /**
     * Reads a content:// or file:// uri as UTF-8 text; null when it cannot be read.
     */
    public static String readText(Uri uri) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream, and any failure to open or read, including
        // permission errors, gives null.
        try (InputStream stream = App.getAppContext().getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // The whole content is held in memory. Bytes that are not valid UTF-8 become
            // replacement characters instead of causing an error.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

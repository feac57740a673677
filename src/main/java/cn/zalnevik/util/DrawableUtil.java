/*
 * Converts a Drawable into an in-memory PNG byte stream, for code that needs image bytes rather
 * than a Drawable.
 */
package cn.zalnevik.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DrawableUtil {
    /**
     * Draws the drawable to a bitmap and returns its PNG bytes; null for a null drawable.
     */
    public static InputStream toInputStream(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        // A BitmapDrawable with a bitmap is encoded at that bitmap's own size. Any other drawable
        // is first rendered onto a new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Intrinsic sizes are -1 for drawables without one, so each side is raised to at least
            // 1 pixel.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return new ByteArrayInputStream(output.toByteArray());
    }
}

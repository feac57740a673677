/*
 * Loads an image by URL from the app's resource store and shows it in this image view. Decoding
 * runs on the calling thread, and nothing is cached.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.web.ResourceResponse;

import java.io.IOException;
import java.io.InputStream;

public class MetaImageView extends AppCompatImageView {

    public MetaImageView(Context context) {
        super(context);
    }

    public MetaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String url) {
        ResourceResponse res = ResourceStore.getInstance().open2(url);
        // A null response or a null stream returns early, so whatever image was shown before stays
        // in place.
        if (res == null) {
            return;
        }
        InputStream stream = res.stream;
        if (stream == null) {
            return;
        }
        Bitmap bitmap;
        try {
            // decodeStream returns null for data it cannot decode, and setImageBitmap then clears
            // the view.
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            // The stream is closed even when decoding throws; any failure while closing is
            // ignored.
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        setImageBitmap(bitmap);
    }
}

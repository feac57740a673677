/*
 * Shows a QR code dialog for a page URL in a Robolectric activity, reads the bitmap back from its
 * image view, then presses save. It checks the bitmap's size and two sample pixels. It also checks
 * that the saved file starts with the PNG signature and that saving closes the dialog.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics mode gives bitmaps real pixel data, which the getPixel checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeDialogTest {

    /** The page's URL is shown as a 300×300 QR code, and Save writes it as a PNG download. */
    @Test
    public void qrCodeShownAndSaved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QrCodeDialog dialog = new QrCodeDialog(activity);
        // The second argument becomes the saved file's base name, as page-qr.png below shows.
        dialog.showQrCode("http://page.example/article", "page-qr");
        dialog.show();

        ImageView image = dialog.findViewById(R.id.qr_dialog_image);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(300, code.getWidth());
        // The quiet zone is white and the finder pattern in the corner is black.
        assertEquals(0xffffffff, code.getPixel(2, 2));
        assertEquals(0xff000000, code.getPixel(20, 20));

        // The download directory is created before the click so the save has a folder to write
        // into.
        new File(StoragePaths.downloadDir).mkdirs();
        dialog.findViewById(R.id.qr_dialog_save).performClick();
        File saved = new File(StoragePaths.downloadDir, "page-qr.png");
        assertTrue(saved.exists());
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(saved)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("\u0089PNG", new String(head, java.nio.charset.StandardCharsets.ISO_8859_1));
        assertFalse(dialog.isShowing());
    }
}

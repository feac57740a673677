package cn.zalnevik.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    private Activity scan(Uri frame) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).setData(frame);
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    /** A QR code drawn by the encoder, saved as the frame, is read back by the scan screen. */
    @Test
    public void encodedCodeIsScannedBack() throws Exception {
        String url = "https://www.example.com/book/12?ch=3";
        Bitmap code = QrCodeEncoder.createQrBitmap(url, 300, 300);
        assertNotNull(code);
        File frame = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity activity = scan(Uri.fromFile(frame));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("data"));
    }

    /** A frame without a code, or no frame, closes the screen with nothing. */
    @Test
    public void frameWithoutCodeIsCancelled() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        File frame = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan(Uri.fromFile(frame))).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan(null)).getResultCode());
    }
}

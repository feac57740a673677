package cn.zalnevik.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.JsBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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

    /** meta.openQrcode starts the scan for result; the scanned address opens in the browser. */
    @Test
    public void scanFromPageOpensScannedAddress() throws Exception {
        FreshStores.reset();
        Activity activity = AppLauncher.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<BrowserWebView> pages = views(activity.getWindow().getDecorView(), BrowserWebView.class);
        JsBridge meta = (JsBridge) shadowOf(pages.get(0)).getJavascriptInterface("meta");

        meta.openQrcode();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10003, request.requestCode);
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());

        String url = "https://scanned.example/page";
        File frame = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            QrCodeEncoder.createQrBitmap(url, 240, 240).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(request.intent).setData(Uri.fromFile(frame))).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        pages = views(activity.getWindow().getDecorView(), BrowserWebView.class);
        List<String> loaded = new ArrayList<>();
        for (BrowserWebView page : pages) {
            loaded.add(shadowOf(page).getLastLoadedUrl());
        }
        assertTrue(loaded.toString(), loaded.contains(url));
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

/*
 * Shows a QR code for a string in a dialog and can save it as a PNG file in the download
 * directory. The constructor sets the layout and finds the image and the two buttons; showQrCode
 * renders the bitmap and wires close and save, so the buttons act only after it has been called.
 * Saving writes the file, registers it with the media scanner and shows a toast.
 */
package cn.zalnevik.browser.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.zxing.QrCodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QrCodeDialog extends Dialog {
    private Context context;
    private View contentView;
    private ImageView qrImage;
    private TextView closeButton;
    private TextView saveButton;

    public QrCodeDialog(Context context) {
        this(context, 0, null);
    }

    private QrCodeDialog(Context context, int themeResId, View view) {
        // A theme id of 0 selects the dialog theme from resources.
        super(context, themeResId == 0 ? R.style.DialogTheme : themeResId);
        this.contentView = view;
        this.context = context;

        // 如果没有传入布局视图，使用默认布局
        if (contentView == null) {
            contentView = View.inflate(context, R.layout.layout_bookmark_save, null);
        }
        setContentView(contentView);

        LinearLayout contentLayout = contentView.findViewById(R.id.qr_dialog_container);
        qrImage = contentView.findViewById(R.id.qr_dialog_image);
        closeButton = contentView.findViewById(R.id.qr_dialog_close);
        saveButton = contentView.findViewById(R.id.qr_dialog_save);
    }

    public void showQrCode(String content, final String saveName) {
        // The code is rendered at 300 by 300 pixels; the save handler keeps this same bitmap, and
        // each call replaces both button handlers.
        final Bitmap qrBitmap = QrCodeEncoder.createQrBitmap(content, 300, 300);
        qrImage.setImageBitmap(qrBitmap);
        closeButton.setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> {
            saveBitmap(saveName, qrBitmap);
            dismiss();
        });
    }

    private void saveBitmap(String title, Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        // The title becomes the file name, so saving twice with the same title overwrites the
        // earlier file.
        String imageFileName = StoragePaths.downloadDir + "/" + title + ".png";
        File imageFile = new File(imageFileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            out.write(bitmapBytes);
        } catch (Exception e) {
            // If opening or writing fails, the method returns once the finally block has closed
            // any opened stream, so no scan and no toast happen.
            e.printStackTrace();
            return;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // A failed flush or close is only logged; the method still goes on to scan the
                    // file and show the success toast.
                    e.printStackTrace();
                }
            }
        }
        addToGallery(imageFile);
        ToastUtil.showCustomToast(getContext(), R.string.tip_bookmark_scan_save_success);
    }

    /**
     * Has the media scanner add the file to MediaStore (apps targeting Android 11+ may not write a
     * row's file path themselves), then broadcasts a media scan for the same file so gallery apps
     * can see it.
     */
    private void addToGallery(File imageFile) {
        MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()},
                new String[]{"image/png"}, null);

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(imageFile);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
}

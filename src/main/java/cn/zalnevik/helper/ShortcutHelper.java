/*
 * Adds a launcher shortcut that reopens a given URL in BrowserActivity. The first call only
 * records a flag and offers to open the app's settings page. Later calls store url, title and
 * context in fields and start ShortcutIconTask, which downloads a site icon in the background and
 * then calls createShortcut on the UI thread. When no icon arrives, createShortcut draws a
 * coloured tile with the title's first character, then pins the shortcut through ShortcutManager
 * on O and later or sends the older install broadcast below O.
 */
package cn.zalnevik.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShortcutHelper {
    /**
     * Written by addDesktopShortcut just before the task starts and read by the task, so a second
     * call before the task finishes overwrites them.
     */
    private String url;
    private String title;
    private Context context;

    /**
     * Returns null on any exception, and decodeStream also yields null when the body is not an
     * image; the connection is disconnected in the finally block whenever it was opened.
     */
    private Bitmap downloadIcon(String link) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(link).openConnection();
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * title must be non-empty when icon is null, since its first character is drawn on the tile.
     */
    private void createShortcut(Context context, String url, String title, Bitmap icon) {
        // 如果icon为null,则利用默认的title创建一个icon,显示一个默认的图标
        if (icon == null) {
            int size = ScreenUtil.dpToPixelSize(48f);
            TextView textView = new TextView(context);
            textView.setWidth(size);
            textView.setHeight(size);
            textView.setTextSize(24f);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setText(title.substring(0, 1));
            // The corner radius is a fraction of the size: the default 0.5 gives a circle, for
            // example radius 48 px on a 96 px tile. With square icons, an icon radius setting of
            // 20 becomes 0.2, that is 19.2 px on the same tile.
            double radius = 0.5;
            if (HomeSettings.getInstance().isSquareIcon()) {
                radius = HomeSettings.getInstance().getIconRadius() * 0.01;
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius((float) (radius * size));
            final String[] COLORS = {"#00A2E8", "#FF7F24", "#3F48CC", "#A349A4", "#22B14C", "#ED1C24"};
            // Math.random() is below 1, so the index stays within 0..5 and any colour can be
            // picked.
            int index = (int) (Math.random() * COLORS.length);
            drawable.setColor(Color.parseColor(COLORS[index]));
            textView.setBackground(drawable);
            // The view is never attached to a window, so it is measured and laid out by hand;
            // otherwise its width and height would be 0 and createBitmap would throw.
            measureView(textView, size, size);
            icon = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            textView.draw(canvas);
        }

        // The intent the shortcut fires opens BrowserActivity with the url as data and an "action"
        // extra of "url".
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClass(context, BrowserActivity.class);
        shortcutIntent.putExtra("action", "url");
        shortcutIntent.setData(Uri.parse(url));
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        shortcutIntent.addCategory("android.intent.category.LAUNCHER");
        // On O and later the action becomes VIEW and the title doubles as the shortcut id, so two
        // shortcuts with the same title share one id. The broadcast PendingIntent goes to
        // ShortcutReceiver when the launcher reports the pin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            ShortcutInfo info = new ShortcutInfo.Builder(context, title)
                    .setShortLabel(title)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(shortcutIntent)
                    .setLongLabel(title)
                    .build();
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                Intent pinnedShortcutCallbackIntent = new Intent(context, ShortcutReceiver.class);
                PendingIntent successCallBack = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                shortcutManager.requestPinShortcut(info, successCallBack.getIntentSender());
            }
        } else {
            // Path for versions below O; the existing comments describe the extras that follow.
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            intent.putExtra("duplicate", false); // 不允许重复创建
            // 添加图标
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            // 设置启动目标
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // 发送广播
            context.sendBroadcast(intent);
        }
    }

    /**
     * When "guide_shortcut" is not yet stored, saves it and shows the guidance dialog, whose
     * confirm opens this app's settings page. No shortcut is made on that call, so the user has to
     * add again. Later calls skip the dialog.
     */
    public void addDesktopShortcut(final Context context, String url, String title) {
        if (StorageDb.getInstance().hasValue(null, "guide_shortcut")) {
            this.url = url;
            this.title = title;
            this.context = context;
            new ShortcutIconTask().execute();
        } else {
            StorageDb.getInstance().saveBoolean(null, "guide_shortcut", true);
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.install_apk);
            String message = "首次添加到桌面需要相关权限。请在新打开窗口的“权限管理”中,开启“桌面快捷方式”权限。（如已开启，则无需设置）";
            dialog.setMessage(message);
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    Uri uri = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    context.startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    /**
     * Lays out, measures with EXACTLY specs, then lays out again at the measured size, so getWidth
     * and getHeight end up equal to the requested size.
     */
    public void measureView(View view, int width, int height) {
        view.layout(0, 0, width, height);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private class ShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Tries the icon named after the full host first, then the one named after
     * UrlUtil.getRootDomain of that host. It returns null when both fail, which leads
     * createShortcut to draw the letter tile.
     */
    private class ShortcutIconTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            String host = UrlUtil.getHost2(url);
            String domain = UrlUtil.getRootDomain(host);
            String icon = String.format("http://vendor.example/m/icon/%s.png", host);
            String icon2 = String.format("http://vendor.example/m/icon/%s.png", domain);
            Bitmap bm = downloadIcon(icon);
            if (bm != null) {
                return bm;
            }
            return downloadIcon(icon2);
        }

        /**
         * Runs on the UI thread, where the tile view can be built; the toast is shown right after
         * the request, whether or not the launcher accepts it.
         */
        @Override
        protected void onPostExecute(Bitmap bp) {
            createShortcut(context, url, title, bp);
            ToastUtil.showCustomToast2(context, R.string.shortcut_added);
        }
    }
}

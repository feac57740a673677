/*
 * Adds or refreshes a home-screen entry on a new background thread, then reports the result on the
 * UI thread. loadIcon chooses the entry's time and position, and fetchInBackground runs storeIcon
 * off the UI thread. storeIcon picks the icon source: with no image URL it tries a host icon, then
 * a root-domain icon, built from a fixed URL pattern; an http image is downloaded and a file URL
 * is thumbnailed locally. Each source is scaled to 120x120 and cached under its source string. The
 * entry goes to HomeManager even when no icon is obtained, and context must be an Activity because
 * the result toast casts it.
 */
package cn.zalnevik.cache.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import cn.zalnevik.browser.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailLoader {
    private Context context;
    private BrowserCallback listener;

    public ThumbnailLoader(Context context, BrowserCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Decodes from the cleaned path but caches under the original imgPath string, so lookups must
     * use that original string. Any failure is printed and the thumbnail is skipped.
     */
    private void saveThumbnail(String imgPath) {
        try {
            String path = FileUtils.cleanPath(imgPath);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (bitmap != null) {
                FileUtils.saveBitmapToCache(imgPath, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When imgUrl is empty and both icon downloads fail, the entry is stored with that empty
     * value. For an http image the download result is ignored and imgUrl is stored as given. Other
     * schemes are stored without caching.
     */
    private void storeIcon(String url, String title, String imgUrl, long position) {
        String host, root;
        if (TextUtils.isEmpty(imgUrl)) {
            host = UrlUtil.getHost(url);
            root = UrlUtil.getRootDomain(host);
            // The host and its root domain each fill the same fixed icon URL pattern; the host is
            // tried first.
            String hostIconUrl = String.format("http://icons.example/m/icon/%s.png", host);
            String rootIconUrl = String.format("http://icons.example/m/icon/%s.png", root);
            if (downloadIcon(hostIconUrl)) {
                imgUrl = hostIconUrl;
            } else if (downloadIcon(rootIconUrl)) {
                imgUrl = rootIconUrl;
            }
        } else if (UrlUtil.isHttpPrefix(imgUrl)) {
            downloadIcon(imgUrl);
        } else if (UrlChecker.isFileUrl(imgUrl)) {
            saveThumbnail(imgUrl);
        }
        HomeManager.getInstance().add(url, title, imgUrl, position);
    }

    private void fetchInBackground(final String url, final String title, final String imgUrl, final long time, final long position, final boolean addHome) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // time goes into the HomeItem, but only url, title, icon and position reach
                // storeIcon.
                HomeItem h = new HomeItem(url, title, imgUrl, time, position);
                storeIcon(h.url, h.title, h.icon, h.position);
                // Runs after storing whether or not an icon was obtained.
                showResultToast(addHome);
            }
        }).start();
    }

    private void showResultToast(final boolean add) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // add picks the "added" message for new entries and the "refreshed" message for
                // existing ones.
                ToastUtil.showShortCustomToast(context, add ? R.string.show_home_add_success : R.string.show_home_refresh_success);
                listener.refreshShortcuts();
            }
        });
    }

    /**
     * Returns true only when the image was fetched, decoded, scaled and saved. Network or decode
     * failures return false, and the stream and connection are closed in finally either way.
     */
    private boolean downloadIcon(String src) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(src);
            conn = (HttpURLConnection) url.openConnection();
            is = new BufferedInputStream(conn.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (bitmap != null) {
                FileUtils.saveBitmapToCache(src, bitmap);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    public void loadIcon(String url, String title, String imgUrl, HomeItem home) {
        boolean add = home == null;
        // A null home means a new entry, whose time and position are both now, for example 1000
        // and 1000. An existing entry keeps its own time and position, so a refresh leaves its
        // place unchanged.
        long time = add ? System.currentTimeMillis() : home.time;
        long position = add ? time : home.position;
        fetchInBackground(url, title, imgUrl, time, position, add);
    }
}

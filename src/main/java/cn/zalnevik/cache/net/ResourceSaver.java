/*
 * Writes a bookmark on a new background thread, then posts a short toast to the UI thread. The
 * context must be an Activity, because showToast casts it to reach runOnUiThread.
 */
package cn.zalnevik.cache.net;

import android.app.Activity;
import android.content.Context;

import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.util.ToastUtil;

public class ResourceSaver {

    private Context context;

    public ResourceSaver(Context context) {
        this.context = context;
    }

    /**
     * The flag chooses between two message resource ids.
     */
    private void showToast(final boolean success) {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortCustomToast(
                        context,
                        success ? 2131821635 :
                                  2131821653);
            }
        });
    }

    public void saveResource(final String url, final String title,
                             final String parent, final BookmarkItem existing) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isNew = existing == null;
                // For an existing item, a pair of its old parent and the new title is written
                // before the bookmark row.
                if(!isNew) {
                    BookmarkDb.getInstance().addBookmarkPair(existing.parent,
                                                             title);
                }
                // An existing item keeps its original time and position; a new one uses the
                // current time for both.
                long time = isNew ? System.currentTimeMillis() : existing.time;
                long position = isNew ? time : existing.position;
                BookmarkDb.getInstance().addBookmark(url, title, parent, time,
                                                     position);
                // The flag passed is isNew, so updating an existing item shows the other message.
                showToast(isNew);
            }
        }).start();
    }
}

/*
 * Loads a playlist for a url through PlaylistParser on a background thread, makes sure a cache
 * folder named by the url's hash holds an index file for it, and reports the outcome through a
 * CacheCallback. One shared instance owns a Handler. load() calls onPrepare on the caller's
 * thread, and the worker posts onLoaded or onFailed to the Handler's thread.
 */
package cn.zalnevik.cache;

import android.os.Handler;
import android.os.Message;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.hls.Playlist;
import cn.zalnevik.hls.PlaylistParser;
import cn.zalnevik.util.HashUtils;

import java.io.File;

public class CacheManager {

    private static CacheManager instance;
    private CacheCallback callback;

    private CacheManager() {
    }

    /**
     * Creates the instance lazily under the class lock. Whichever thread makes the first call also
     * builds the Handler, so that thread needs a Looper and receives every posted callback.
     */
    public static CacheManager getInstance() {
        synchronized (CacheManager.class) {
            if (instance == null) {
                instance = new CacheManager();
            }
        }
        return instance;
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1101:
                    callback.onFailed();
                    break;
                case 1102:
                    Playlist playlist = (Playlist) msg.obj;
                    callback.onLoaded(playlist);
                    break;
            }
        }
    };

    private void sendLoaded(Playlist playlist) {
        Message message = handler.obtainMessage();
        message.obj = playlist;
        message.what = 1102;
        handler.sendMessage(message);
    }

    private void sendFailed() {
        Message message = handler.obtainMessage();
        message.what = 1101;
        handler.sendMessage(message);
    }

    /**
     * Only storing the callback and starting the worker run under the lock. The work itself runs
     * outside it, so several loads can run at once.
     */
    public synchronized void load(final String url, final String code,
                                  final CacheCallback callback) {
        this.callback = callback;
        callback.onPrepare();
        new Thread() {
            @Override
            public void run() {
                Playlist playlist = PlaylistParser.load(url);
                // Each load answers its own callback: the field holds only the latest load's.
                if (playlist == null) {
                    handler.post(callback::onFailed);
                    return;
                }
                String hash = HashUtils.hash(url);
                String path = StoragePaths.videoDir + File.separator + hash;
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String name = hash + ".index";
                File index = new File(file, name);
                // An index already on disk is kept as is, so a later load of the same url does not
                // rewrite it.
                if (!index.exists()) {
                    PlaylistParser.writeIndexFile(url, playlist, path);
                }
                handler.post(() -> callback.onLoaded(playlist));
            }
        }.start();
    }
}

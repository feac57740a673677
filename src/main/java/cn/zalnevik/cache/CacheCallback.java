/*
 * Callbacks a playlist load reports through: preparing, loaded, or failed.
 */
package cn.zalnevik.cache;

import cn.zalnevik.hls.Playlist;

public interface CacheCallback {

    public void onPrepare();
    public void onLoaded(Playlist playlist);
    public void onFailed();

}

/*
 * Answers whether media may play now by asking NetworkUtils whether a network is available.
 * Callers share one instance from getInstance, which holds no state of its own.
 */
package cn.zalnevik.data;

import android.content.Context;

import cn.zalnevik.util.NetworkUtils;

/**
 * Decides whether media may be played now. Playback needs a connected network.
 */
public class NetworkPolicy {

    private static NetworkPolicy instance;

    private NetworkPolicy() {
    }

    /**
     * Creates the instance lazily on first call, re-checking under the class lock so two racing
     * threads don't each build one.
     */
    public static NetworkPolicy getInstance() {
        if (instance == null) {
            synchronized (NetworkPolicy.class) {
                if (instance == null) {
                    instance = new NetworkPolicy();
                }
            }
        }
        return instance;
    }

    public boolean allowPlay(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}

/*
 * Answers connectivity questions from the active network's NetworkInfo. isOnline and isOnWifi are
 * aliases for the two checks.
 */
package cn.zalnevik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the Wi-Fi transport type counts, so an active mobile or Ethernet connection gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }
}

package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for the cache. Callers pass no Context, so AudioCacheService hands over the
 * application context when it is created; before that, no network counts as available.
 */
public final class NetworkState {
    static Context context;

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}

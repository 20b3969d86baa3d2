/*
 * Reports whether the active network is connected, using a static application context set from
 * outside the class.
 */
package com.Telsato.Songofflinemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService.onCreate hands it the
 * application context.
 */
public final class NetworkChecker {

    static Context context;

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        // Until the context is set, the device counts as offline.
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both read as offline.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

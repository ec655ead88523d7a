/*
 * Checks the active network through ConnectivityManager; a missing service or no active network
 * both count as disconnected.
 */
package cn.cj.flutter_yd_sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network right now.
 */
public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}

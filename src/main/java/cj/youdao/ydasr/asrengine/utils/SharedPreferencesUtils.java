/*
 * Persists one host string in a private preferences file under a fixed key and reads it back.
 */
package cj.youdao.ydasr.asrengine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferencesUtils {

    private static String YD_DB = "YD_DB";
    private static String YD_HOST_KEY = "YD_HOST";

    public static void saveFasterHost(Context context, String hostStr) {
        // A null or empty host returns early, so an already stored host is never overwritten with
        // nothing.
        if (TextUtils.isEmpty(hostStr)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(YD_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(YD_HOST_KEY, hostStr);
        // apply queues the write instead of blocking the caller.
        edit.apply();
    }

    public static String getFasterHost(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(YD_DB, Context.MODE_PRIVATE);
        // Returns "" when no host has been saved yet.
        return sharedPreferences.getString(YD_HOST_KEY, "");
    }

}

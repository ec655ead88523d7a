/*
 * Reads the screen size and converts between dp and px, all from the context's display metrics.
 */
package cn.cj.flutter_auth_sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp/px conversion for laying out the auth page.
 */
public class AppUtils {

    public static int getPhoneWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int px2dp(Context context, float pxValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: at density
        // 2.75, 100 px is 36.36 dp, which gives 36.
        return (int) (pxValue / metrics.density + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dpValue * metrics.density + 0.5f);
    }
}

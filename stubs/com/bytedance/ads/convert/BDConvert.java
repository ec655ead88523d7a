// Stand-in for the BDConvert ad-conversion SDK (an outside ad service): the launch event is only
// logged, with the device ids the app's callbacks give.
package com.bytedance.ads.convert;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
    private static BDConvertConfig config;

    public static void init(Application application, BDConvertConfig config) {
        BDConvert.config = config;
    }

    public static void sendLaunchEvent(Context context) {
        Log.d("BDConvert", "launch event, oaid " + config.getCustomOaidCallback().getOaid()
                + " androidId " + config.getCustomAndroidIDCallback().getAndroidID());
    }
}

// Stand-in for the online recognition SDK's application entry (the SDK is served by no registry):
// it only keeps the context and app key it is given.
package com.youdao.sdk.app;

import android.content.Context;

public class YouDaoApplication {
    private static Context sContext;
    private static String sAppKey;

    public static void init(Context context, String appKey) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
    }
}

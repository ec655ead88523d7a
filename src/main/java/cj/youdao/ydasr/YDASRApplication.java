/*
 * Keeps the application context, the app key and one HttpHelper in static fields, and asks that
 * helper for hosts on every init call.
 */
package cj.youdao.ydasr;

import android.content.Context;

public class YDASRApplication {

    static Context mContext;
    static HttpHelper httpHelper;
    static YDASRApplication application;
    static String mAppKey;

    private YDASRApplication(Context context,String appkey) {
        mContext = context.getApplicationContext();
        mAppKey = appkey;
    }

    public static void init(Context context,String appkey) {
       getAvailableHost(context,appkey);
    }

    private static void getAvailableHost(Context context,String appkey) {
        // The instance and mAppKey are replaced only while either static is null. A second init
        // with another key therefore leaves the first key in place, and the existing helper is
        // reused.
        if (application == null || mContext == null) {
            application = new YDASRApplication(context,appkey);
        }
        if (httpHelper == null) {
            httpHelper = new HttpHelper(context.getApplicationContext(),appkey);
        }
        httpHelper.getHosts();
    }

    public String getAppKey(){
        return mAppKey;
    }

    public static Context getApplicationContext() {
        return mContext;
    }

}

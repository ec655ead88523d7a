package cn.cj.flutter_auth_sdk.utils;

import android.app.Application;

/**
 * Cache of the auth page's background files. CJConfig only creates it.
 */
public class CacheManage {
    private final Application mApplication;

    public CacheManage(Application application) {
        this.mApplication = application;
    }
}

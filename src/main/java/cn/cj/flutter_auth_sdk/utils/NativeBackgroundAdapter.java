package cn.cj.flutter_auth_sdk.utils;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Holds what the auth page background would be loaded with (cache, executor, the key and the file
 * name). CJConfig only creates it.
 */
public class NativeBackgroundAdapter {
    private final CacheManage mCacheManage;
    private final ExecutorService mThreadExecutor;
    private final Activity mActivity;
    private final String mKey;
    private final String mFileName;

    public NativeBackgroundAdapter(CacheManage cacheManage, ExecutorService threadExecutor, Activity activity, String key, String fileName) {
        this.mCacheManage = cacheManage;
        this.mThreadExecutor = threadExecutor;
        this.mActivity = activity;
        this.mKey = key;
        this.mFileName = fileName;
    }
}

// Stand-in for the BDConvert ad-conversion SDK (an outside ad service): its init settings.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    public interface CustomOaidCallback {
        String getOaid();
    }

    public interface CustomAndroidIDCallback {
        String getAndroidID();
    }

    private boolean autoSendLaunchEvent = true;
    private boolean enableLog;
    private CustomOaidCallback customOaidCallback;
    private CustomAndroidIDCallback customAndroidIDCallback;

    public boolean getAutoSendLaunchEvent() {
        return autoSendLaunchEvent;
    }

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public boolean getEnableLog() {
        return enableLog;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public CustomOaidCallback getCustomOaidCallback() {
        return customOaidCallback;
    }

    public void setCustomOaidCallback(CustomOaidCallback callback) {
        this.customOaidCallback = callback;
    }

    public CustomAndroidIDCallback getCustomAndroidIDCallback() {
        return customAndroidIDCallback;
    }

    public void setCustomAndroidIDCallback(CustomAndroidIDCallback callback) {
        this.customAndroidIDCallback = callback;
    }
}

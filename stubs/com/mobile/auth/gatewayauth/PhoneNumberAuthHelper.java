/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): one helper
 * per application. It keeps the listener, the SDK key, the UI config and the registered views and
 * layouts; the environment check passes when a key was set; getLoginToken opens the stand-in auth
 * page (LoginAuthActivity), whose login button reports a token that this helper makes. Every result
 * goes to the token listener as TokenRet JSON, on the main thread.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_AUTH = 1;
    public static final int SERVICE_TYPE_LOGIN = 2;

    static final String CODE_SUCCESS = "600000";
    static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    static final String CODE_ENV_CHECK_SUCCESS = "600024";
    static final String CODE_ERROR_ANALYZE_SDK_INFO = "600017";

    private static PhoneNumberAuthHelper sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PnsReporter mReporter = new PnsReporter();
    private TokenResultListener mTokenListener;
    private String mSdkInfo;
    boolean mUserControlCancel;
    boolean mUseDayLight = true;
    boolean mHideNavigationBar;
    AuthUIConfig mUIConfig;
    AuthUIControlClickListener mUIClickListener;
    ActivityResultListener mActivityResultListener;
    final List<AuthRegisterXmlConfig> mXmlConfigs = new ArrayList<>();
    final Map<String, AuthRegisterViewConfig> mPrivacyViewConfigs = new LinkedHashMap<>();
    LoginAuthActivity mAuthPage;

    private PhoneNumberAuthHelper(Context context) {
        mContext = context;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PhoneNumberAuthHelper(appContext);
        }
        sInstance.mTokenListener = listener;
        return sInstance;
    }

    static PhoneNumberAuthHelper current() {
        return sInstance;
    }

    public void setAuthSDKInfo(String info) {
        mSdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        mTokenListener = listener;
    }

    public PnsReporter getReporter() {
        return mReporter;
    }

    /** Back on the auth page goes to the UI click listener (700011) instead of closing it. */
    public void userControlAuthPageCancel() {
        mUserControlCancel = true;
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
        mUseDayLight = useDayLight;
    }

    public void keepAllPageHideNavigationBar() {
        mHideNavigationBar = true;
    }

    /** Reports later, like the SDK: 600024 when a key was set, 600017 otherwise. */
    public void checkEnvAvailable(int type) {
        mHandler.post(() -> {
            if (TextUtils.isEmpty(mSdkInfo)) {
                report(false, CODE_ERROR_ANALYZE_SDK_INFO, "AppID、Appkey解析失败", null);
            } else {
                report(true, CODE_ENV_CHECK_SUCCESS, "终端支持认证", null);
            }
        });
    }

    /** Opens the auth page; it reports 600001 once shown, its login button 600000 with a token. */
    public void getLoginToken(Context context, int timeout) {
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The stand-in page shows no loading view, so there is nothing to hide. */
    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
        if (mAuthPage != null) {
            mAuthPage.finish();
            mAuthPage = null;
        }
    }

    public void quitPrivacyPage() {
        if (mAuthPage != null) {
            mAuthPage.dismissPrivacyAlert();
        }
    }

    public boolean queryCheckBoxIsChecked() {
        return mAuthPage != null && mAuthPage.isPrivacyChecked();
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        mUIClickListener = listener;
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        mActivityResultListener = listener;
    }

    /** Starts the page from the auth page; its result goes to the activity-result listener. */
    public void openUserPage(Class<?> pageClass, int requestCode, int intentFlags) {
        if (mAuthPage != null) {
            Intent intent = new Intent(mAuthPage, pageClass);
            intent.addFlags(intentFlags);
            mAuthPage.startActivityForResult(intent, requestCode);
        }
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        mUIConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        mXmlConfigs.add(config);
    }

    public void removeAuthRegisterXmlConfig() {
        mXmlConfigs.clear();
    }

    /** The stand-in has no views registered on the page itself, only layouts. */
    public void removeAuthRegisterViewConfig() {
    }

    public void addPrivacyAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
        mPrivacyViewConfigs.put(viewId, config);
    }

    public void removePrivacyAuthRegisterViewConfig() {
        mPrivacyViewConfigs.clear();
    }

    /** The stand-in has no layouts registered on the privacy alert, only views. */
    public void removePrivacyRegisterXmlConfig() {
    }

    void reportPageShown() {
        report(true, CODE_START_AUTHPAGE_SUCCESS, "唤起授权页成功", null);
    }

    void reportLoginToken() {
        report(true, CODE_SUCCESS, "获取token成功", mSdkInfo.hashCode() + "-" + UUID.randomUUID());
    }

    void reportUIClick(String code, Context context, JSONObject json) {
        if (mUIClickListener != null) {
            mUIClickListener.onClick(code, context, json == null ? "" : json.toString());
        }
    }

    private void report(boolean success, String code, String msg, String token) {
        if (mTokenListener == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("vendorName", "CMCC").put("code", code).put("msg", msg)
                    .put("requestId", UUID.randomUUID().toString()).put("requestCode", 0);
            if (token != null) {
                ret.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (success) {
            mTokenListener.onTokenSuccess(ret.toString());
        } else {
            mTokenListener.onTokenFailed(ret.toString());
        }
    }
}

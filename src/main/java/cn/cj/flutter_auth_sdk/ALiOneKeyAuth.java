/*
 * Runs one phone-number auth flow for a Flutter call. It stores the call's parameters and
 * callbacks, builds an auth helper with a token listener, starts an environment check and
 * configures the auth page through CJConfig. The listener routes each result by its code: it
 * answers the pending Dart call through mResultCallback, and after a token arrives it forwards the
 * whole result to Dart through mAuthSdkFlutterApi. The fields must be filled before sdkInit runs,
 * because sdkInit reads mParams, mActivity and mAuthSdkFlutterApi.
 */
package cn.cj.flutter_auth_sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.cj.flutter_auth_sdk.configs.BaseUIConfig;
import cn.cj.flutter_auth_sdk.configs.CJConfig;
import cn.cj.flutter_auth_sdk.utils.SimpleVoidResult;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.Collections;

public class ALiOneKeyAuth {

    public static final String TAG = "ALiOneKeyAuth";

    private PhoneNumberAuthHelper mAuthHelper;
    private BaseUIConfig mBaseUIConfig;
    private Activity mActivity;
    private Messages.AuthSdkFlutterApi mAuthSdkFlutterApi;
    /**
     * Set to null right after its first success call, so the Dart caller gets one answer even if
     * the listener fires several times.
     */
    private Messages.Result<Boolean> mResultCallback;
    private Messages.AuthPageParams mParams;

    private TokenResultListener mTokenResultListener;


    public void openAuthPageIfCan(Messages.AuthPageParams params, Messages.Result<Boolean> resultCallback, Messages.AuthSdkFlutterApi authSdkFlutterApi, Activity activity) {
        this.mParams = params;
        this.mResultCallback = resultCallback;
        this.mAuthSdkFlutterApi = authSdkFlutterApi;
        this.mActivity = activity;
        sdkInit(activity);
    }


    private void sdkInit(Context context) {
        // A new listener is made for each flow. It reads mAuthHelper as a field, so it always
        // calls whichever helper was created last.
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(ret);
                    Log.i(TAG, "checkEnvAvailable：" + tokenRet.getCode());
                    // Code 600024 calls getLoginToken with the context and 5000 and does not
                    // answer the Dart call. Codes 600001 and 600000 answer true, and any other
                    // code answers false.
                    if ("600024".equals(tokenRet.getCode())) {
                        //加载授权页
                        mAuthHelper.getLoginToken(context, 5000);
                    } else if ("600001".equals(tokenRet.getCode())) {
                        if (mResultCallback != null) {
                            mResultCallback.success(true);
                            mResultCallback = null;
                        }
                    } else if ("600000".equals(tokenRet.getCode())) {
                        if (mResultCallback != null) {
                            mResultCallback.success(true);
                            mResultCallback = null;
                        }
                        Log.i(TAG, "onTokenSuccess：" + tokenRet.getCode());
                        // Detaches the listener once a token has been handled, before the result
                        // goes to Dart.
                        mAuthHelper.setAuthListener(null);
                        // Copies each TokenRet field into the message type. The request code is
                        // widened to long to match that type.
                        Messages.TokenRetData tokenRetData = new Messages.TokenRetData.Builder().setVendorName(tokenRet.getVendorName())
                                .setCode(tokenRet.getCode())
                                .setMsg(tokenRet.getMsg()).setCarrierFailedResultData(tokenRet.getCarrierFailedResultData()).setRequestId(tokenRet.getRequestId())
                                .setRequestCode((long) tokenRet.getRequestCode())
                                .setToken(tokenRet.getToken()).build();
                        mAuthSdkFlutterApi.onTokenResult(tokenRetData, new SimpleVoidResult("tokenResult", mAuthHelper));
                    } else {
                        Log.e(TAG, "onTokenSuccess unknown code：" + tokenRet.getCode());
                        if (mResultCallback != null) {
                            mResultCallback.success(false);
                            mResultCallback = null;
                        }
                    }
                } catch (Exception e) {
                    // A parse or callback failure answers false, so the Dart call is not left
                    // waiting.
                    if (mResultCallback != null) {
                        mResultCallback.success(false);
                        mResultCallback = null;
                    }
                    e.fillInStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                // A failure answers false if no answer has been sent yet, then hides the login
                // loading and detaches the listener.
                if (mResultCallback != null) {
                    mResultCallback.success(false);
                    mResultCallback = null;
                }
                mAuthHelper.hideLoginLoading();
                Log.e(TAG, "onTokenFailed：" + ret);
                try {
                    TokenRet tokenRet = TokenRet.fromJson(ret);
                    Collections.singletonList("700001").contains(tokenRet.getCode());
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                mAuthHelper.setAuthListener(null);
            }
        };
        // The helper is obtained with this flow's listener, and the app key from the current
        // params is applied before the check starts.
        mAuthHelper = PhoneNumberAuthHelper.getInstance(context, mTokenResultListener);
        mAuthHelper.setAuthSDKInfo(mParams.getAppKey());
        //设置使用自定义返回按钮
        mAuthHelper.userControlAuthPageCancel();
        mAuthHelper.setAuthPageUseDayLight(false);
        mAuthHelper.keepAllPageHideNavigationBar();
        mAuthHelper.getReporter().setLoggerEnable(true);

        // The check is started here, and its outcome comes back through the listener. The auth
        // page is configured in the same call, right afterwards.
        mAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
        mBaseUIConfig = new CJConfig(mActivity, mAuthHelper, mAuthSdkFlutterApi, mParams);
        mBaseUIConfig.configAuthPage();
    }

    private void oneKeyLogin() {
    }

    public void destroy() {
    }
}

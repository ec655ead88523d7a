package cn.cj.flutter_auth_sdk.utils;

import android.util.Log;

import cn.cj.flutter_auth_sdk.Messages;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * Both outcomes are logged under tag AuthSdk. Dart has the token or the click by then and goes on
 * with its own login, so either answer quits the auth page.
 */
public class SimpleVoidResult implements Messages.VoidResult {
    final String messageTag;
    final PhoneNumberAuthHelper mAuthHelper;

    public SimpleVoidResult(String messageTag, PhoneNumberAuthHelper helper) {
        this.messageTag = messageTag;
        this.mAuthHelper = helper;
    }

    @Override
    public void success() {
        Log.d("AuthSdk", messageTag + " succeeded");
        mAuthHelper.quitLoginPage();
    }

    @Override
    public void error(Throwable error) {
        Log.d("AuthSdk", messageTag + " error: " + error.getMessage());
        mAuthHelper.quitLoginPage();
    }
}

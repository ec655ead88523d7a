/*
 * Connects Flutter to the one-key auth flow. On engine attach it registers a method channel that
 * answers getPlatformVersion, registers itself as the AuthSdkHostApi handler, and creates the
 * AuthSdkFlutterApi used for callbacks into Dart. Activity lifecycle callbacks keep mActivity
 * current. openAuthPageIfCan returns an error while no activity is attached, and otherwise passes
 * the request to the single ALiOneKeyAuth.
 */
package cn.cj.flutter_auth_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cn.cj.flutter_auth_sdk.utils.AuthConstants;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterAuthSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Messages.AuthSdkHostApi {

    private MethodChannel channel;
    private Activity mActivity;
    private Context mAppContext;
    private Messages.AuthSdkFlutterApi authSdkFlutterApi;

    /**
     * One flow object is reused for every request, so each openAuthPageIfCan call replaces the
     * callbacks stored by the previous one.
     */
    private final ALiOneKeyAuth mOneKeyAuth = new ALiOneKeyAuth();


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_auth_sdk");
        channel.setMethodCallHandler(this);
        this.authSdkFlutterApi = new Messages.AuthSdkFlutterApi(flutterPluginBinding.getBinaryMessenger());
        Messages.AuthSdkHostApi.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            // Replies with text such as "Android 14", built from the device's release string.
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Passing null removes this plugin as the host API handler on that messenger.
        Messages.AuthSdkHostApi.setUp(binding.getBinaryMessenger(), null);
        this.authSdkFlutterApi = null;
    }


    @Override
    public void initSdk(Messages.AuthPageParams params) {

    }

    @Override
    public void openAuthPageIfCan(Messages.AuthPageParams params, Messages.Result<Boolean> resultCallback) {
        if (mActivity == null) {
            // Without an activity the call fails at once through the error callback instead of
            // starting the flow.
            resultCallback.error(new Exception("Activity is null"));
            return;
        }
        // The URLs go into static fields, so each request overwrites the values stored by the one
        // before.
        AuthConstants.PRIVACY_URL = params.getPrivacyUrl();
        AuthConstants.SERVICE_URL = params.getServiceUrl();
        mOneKeyAuth.openAuthPageIfCan(params, resultCallback, authSdkFlutterApi, mActivity);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity activity = binding.getActivity();
        mAppContext = activity.getApplicationContext();
        this.mActivity = activity;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Reattaching goes through the same path, so the context and activity after a
        // configuration change replace the old ones.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        mOneKeyAuth.destroy();
        mAppContext = null;
        // After this, openAuthPageIfCan returns an error until an activity is attached again.
        this.mActivity = null;
    }


}

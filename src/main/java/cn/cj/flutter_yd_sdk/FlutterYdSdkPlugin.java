/*
 * Connects Flutter to the Youdao speech helpers. On engine attach it registers a method channel
 * that answers only getPlatformVersion, installs itself as the YdSdkHostApi handler, and keeps a
 * YdSdkFlutterApi for pushing results back. Activity attach supplies the activity and context the
 * helpers need, and activity detach releases their sessions. Realtime translation uses one reused
 * YDRealtime, recording recognition uses one YDVoiceRecognize, and realtime voice uses a
 * YDRealtimeVoice rebuilt on each start. configYdSdk has to run before any start, because the app
 * key is read only when a helper is initialised.
 */
package cn.cj.flutter_yd_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cn.cj.flutter_yd_sdk.utils.NetworkUtils;
import cn.cj.flutter_yd_sdk.utils.SimpleVoidResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 插件定义
 */
public class FlutterYdSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, Messages.YdSdkHostApi {
    private MethodChannel channel;

    private Activity mActivity;
    private Context mAppContext;
    private Lifecycle mLifecycle;
    /**
     * Dart-side callback API handed to the helpers so they can push results; null after engine
     * detach.
     */
    private Messages.YdSdkFlutterApi ydSdkFlutterApi;

    /**
     * Reused across sessions: each startRealtimeTranslate re-runs init, which rebuilds its
     * recorder and ASR manager.
     */
    private final YDRealtime mYDRealtime = new YDRealtime();

    private final YDVoiceRecognize mYDVoiceRecognize = new YDVoiceRecognize();

    /**
     * Null until the first startRealtimeVoice, which lets stopRealtimeVoice answer false when
     * nothing was started.
     */
    private YDRealtimeVoice mYDRealtimeVoice;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_yd_sdk");
        channel.setMethodCallHandler(this);

        ydSdkFlutterApi = new Messages.YdSdkFlutterApi(flutterPluginBinding.getBinaryMessenger());
        // Routes host API messages to this object; the same call with null on engine detach
        // unregisters it.
        Messages.YdSdkHostApi.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        Messages.YdSdkHostApi.setUp(binding.getBinaryMessenger(), null);
        ydSdkFlutterApi = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.d(Constants.LOG_TAG, "onAttachedToActivity");
        Activity activity = binding.getActivity();
        // The host activity must implement LifecycleOwner, otherwise this cast throws
        // ClassCastException.
        LifecycleOwner lifecycleOwner = (LifecycleOwner) activity;
        mAppContext = activity.getApplicationContext();
        mLifecycle = lifecycleOwner.getLifecycle();
        mActivity = activity;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Releases the translate, recognize and realtime voice sessions before dropping the context
        // references they were built with.
        mYDRealtime.destroy();
        mYDVoiceRecognize.release();
        if (mYDRealtimeVoice != null) {
            mYDRealtimeVoice.stop();
        }
        mAppContext = null;
        mLifecycle = null;
        mActivity = null;
    }

    @Override
    public void configYdSdk(String appKey, Messages.Result<Boolean> resultFuture) {
        // Stored globally and read only by later init calls, so a session already running keeps
        // the key it started with.
        Constants.APP_KEY = appKey;

        resultFuture.success(true);
    }

    @Override
    public void startRealtimeTranslate(Messages.RealtimeTranslateConfigs configs, Messages.Result<Boolean> result) {
        if (mActivity == null) {
            result.error(new Exception("activity is null"));
            return;
        }
        // Unboxed with intValue, so the config must carry an audio source.
        Long audioSource = configs.getAudioSource();
        // "stream" is passed as the ASR return mode; null directory or file names fall back to
        // defaults inside init.
        mYDRealtime.init(mActivity, audioSource.intValue(), configs.getSavedDirectoryName(), configs.getSavedFileName(), Constants.APP_KEY, "stream");
        // Results arrive later through ydSdkFlutterApi, so success here only means the session was
        // launched.
        mYDRealtime.start(configs.getFromLanguageCode(), configs.getToLanguageCode(), ydSdkFlutterApi);

        result.success(true);
    }

    @Override
    public void stopRealtimeTranslate(Messages.Result<Boolean> result) {
        mYDRealtime.stop();
        // destroy clears the init state, so the next session depends on init running again, which
        // startRealtimeTranslate does.
        mYDRealtime.destroy();
        result.success(true);
    }

    @Override
    public void prepareVoiceRecognize(Messages.Result<Boolean> result) {
        // Unlike the other starts there is no activity check: mAppContext is null before an
        // activity attaches. Each prepare call re-inits and starts a fresh recording.
        mYDVoiceRecognize.init(mAppContext, Constants.APP_KEY);
        mYDVoiceRecognize.startRecordVoice(mAppContext);

        result.success(true);
    }

    @Override
    public void cancelVoiceRecognize(Messages.Result<Boolean> result) {
        mYDVoiceRecognize.stopRecordVoice();
        result.success(true);
    }

    @Override
    public void completeVoiceRecognize(Messages.VoiceRecognizeConfigs configs, Messages.Result<Messages.VoiceRecognizeResult> result) {
        // The helper completes result itself once recognition finishes, so nothing is resolved
        // here.
        mYDVoiceRecognize.stopRecordVoiceAndRecognize(configs, result);
    }

    @Override
    public void startRealtimeVoice(Messages.RealtimeVoiceConfigs configs, Messages.Result<Boolean> result) {
        if (mActivity == null) {
            result.error(new Exception("activity is null"));
            return;
        }
        // Being offline is reported as an event rather than an error: a NO_NET result marked
        // partial goes to Flutter, and the call resolves false.
        if (!NetworkUtils.isNetworkConnected(mActivity)) {
            ydSdkFlutterApi.onRealtimeVoiceResult(new Messages.RealtimeVoiceResult.Builder()
                    .setIsOk(false)
                    .setIsPartial(true)
                    .setClientErrorCode(Messages.RealtimeVoiceErrorCode.NO_NET).build(), new SimpleVoidResult("onRealtimeVoiceResult"));
            result.success(false);
            return;
        }
        // Each start gets a fresh helper; an existing one is stopped first so its capture ends
        // before the new session begins.
        if (mYDRealtimeVoice == null) {
            mYDRealtimeVoice = new YDRealtimeVoice();
        } else {
            mYDRealtimeVoice.stop();
            //清空原有抓取的数据
            mYDRealtimeVoice = null;
            mYDRealtimeVoice = new YDRealtimeVoice();
            Log.d(Constants.LOG_TAG, "!!!mYDRealtimeVoice is not null");
        }
        mYDRealtimeVoice.init(mActivity, configs);

        mYDRealtimeVoice.start(ydSdkFlutterApi);

        result.success(true);
    }

    @Override
    public void stopRealtimeVoice(Boolean isImmediate, Messages.Result<Boolean> result) {
        Log.i(Constants.LOG_TAG_RV, "run stopRealtimeVoice isImmediate: " + isImmediate);
        if (mYDRealtimeVoice == null) {
            Log.d(Constants.LOG_TAG, "!!!mYDRealtimeVoice is null");
            result.success(false);
            return;
        }

        // Unboxed Boolean: true stops at once and resolves; false resolves only when
        // stopUntilComplete runs its callback.
        if (isImmediate) {
            mYDRealtimeVoice.stop();
            result.success(true);
        } else {
            mYDRealtimeVoice.stopUntilComplete(()->result.success(true));
        }
    }

    @Override
    public void controllerPlayer(Long type) {
        // Type 1 plays the test recording and any other value stops playback; nothing is returned
        // to Flutter.
        mYDRealtime.testPlayer(mAppContext, type.intValue());
    }
}

/*
 * Wraps the realtime speech engine for the Flutter plugin. init registers the engine with the app
 * key, builds a listener and configures the AsrManager. start attaches the Flutter callback and
 * begins recognition with the stored language, and stopUntilComplete or stop tears the engine
 * down. Listener callbacks push recognition text, silence timeouts and errors to Flutter as
 * RealtimeVoiceResult messages. The listener and the stop path share the sentence state and a
 * latch, so a stop request can wait for the sentence in progress before the engine is destroyed.
 * Calls go init, then start, then a stop; after stop, start does nothing until init runs again.
 */
package cn.cj.flutter_yd_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cj.youdao.ydasr.AsrListener;
import cj.youdao.ydasr.AsrManager;
import cj.youdao.ydasr.YDASRApplication;
import cj.youdao.ydasr.asrengine.model.AsrDetailError;
import cj.youdao.ydasr.asrengine.model.AsrError;
import cj.youdao.ydasr.asrengine.model.AsrResult;
import cj.youdao.ydasr.asrengine.model.Result;

import cn.cj.flutter_yd_sdk.utils.SimpleVoidResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class YDRealtimeVoice {
    private Messages.RealtimeVoiceConfigs mConfigs;
    private Messages.YdSdkFlutterApi mYdSdkFlutterApi;
    /**
     * Null before init and after stop, and start and stop both check it, so it also acts as the
     * flag for a live engine.
     */
    private AsrManager mAsrManager;
    /**
     * Language type copied from configs in init and read by buildAsrParams on each start.
     */
    private String mLang;
    /**
     * Holds a latch only while stopUntilComplete waits for an unfinished sentence; onAsrNext
     * counts it down when a sentence completes, and resetState releases any latch left behind.
     */
    private final AtomicReference<CountDownLatch> mLatchRef = new AtomicReference<>();
    // 句子状态：0=初始，-1=句子识别中，1=句子识别完成
    private final AtomicInteger mSentenceState = new AtomicInteger(0);
    private AsrListener mAsrListener;
    /**
     * Text of the sentence that released the latch, written before countDown so the waiting thread
     * sees it once await returns; it is only logged.
     */
    private String mEndMessage = null;

    public void init(Context context, Messages.RealtimeVoiceConfigs configs) {
        YDASRApplication.init(context, Constants.APP_KEY);
        mAsrListener = new AsrListener() {
            // Time of the first partial result of the current sentence, or -1 when no sentence is
            // being timed; used only for the duration log in onAsrNext.
            private long startTimeFlag = -1;

            @Override
            public void onAsrStart() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrStart");
            }

            @Override
            public void onAsrSilentStart() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrSilentStart");
                // Fires because init enables silent callbacks; it is sent as a partial failure
                // with NO_VOICE so Flutter can tell silence apart from the OTHER engine errors.
                if (YDRealtimeVoice.this.mYdSdkFlutterApi != null) {
                    // 前置静音检测时长
                    YDRealtimeVoice.this.mYdSdkFlutterApi.onRealtimeVoiceResult(
                            new Messages.RealtimeVoiceResult.Builder()
                                    .setIsOk(false)
                                    .setIsPartial(true)
                                    .setClientErrorCode(Messages.RealtimeVoiceErrorCode.NO_VOICE)
                                    .setYdErrorMsg("前置静音超时")
                                    .build(),
                            new SimpleVoidResult("onRealtimeVoiceResult"));
                }
            }

            @Override
            public void onAsrSilentEnd() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrSilentEnd");
            }

            @Override
            public void onAsrVolumeChange(final float volumeValue) {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrVolumeChange - " + volumeValue);
            }

            @Override
            public void onAsrError(final AsrError asrError) {
                Log.i("YdSdk.RV", "YDRealtimeVoice:error - " + asrError);
                if (YDRealtimeVoice.this.mYdSdkFlutterApi != null) {
                    String asrErrorMsg = asrError.getAsrErrorMsg().getMsg();
                    AsrDetailError detailError = asrError.getAsrDetailError();
                    String errorCode = detailError.getCode();
                    // Uses the error message object's text and falls back to the detail
                    // description when that is null or empty; the detail code is still forwarded
                    // as ydErrorCode.
                    if (TextUtils.isEmpty(asrErrorMsg)) {
                        asrErrorMsg = detailError.getDes();
                    }
                    YDRealtimeVoice.this.mYdSdkFlutterApi.onRealtimeVoiceResult(
                            new Messages.RealtimeVoiceResult.Builder()
                                    .setIsOk(false)
                                    .setIsPartial(true)
                                    .setYdErrorCode(errorCode)
                                    .setYdErrorMsg(asrErrorMsg)
                                    .setClientErrorCode(Messages.RealtimeVoiceErrorCode.OTHER)
                                    .build(),
                            new SimpleVoidResult("onRealtimeVoiceResult"));
                }
            }

            @Override
            public void onAsrRestart() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrRestart");
            }

            /**
             * 获取到asr结果（精简版）
             * @param simpleResult asr结果
             * @param isComplete isComplete为true时，会在一句话结束时触发该回调
             */
            @Override
            public void onAsrNext(final AsrResult simpleResult, final boolean isComplete) {
                // Null when the result is not a successful recognition action, so Flutter can get
                // isOk true with no text.
                String content = getAsrResultContent(simpleResult);
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrNext content - " + content + " isSentence: " + isComplete);
                if (YDRealtimeVoice.this.mYdSdkFlutterApi != null) {
                    // isPartial is the inverse of isComplete, so interim text arrives as partial
                    // and the finished sentence as final.
                    YDRealtimeVoice.this.mYdSdkFlutterApi.onRealtimeVoiceResult(
                            new Messages.RealtimeVoiceResult.Builder()
                                    .setIsOk(true)
                                    .setText(content)
                                    .setIsPartial(!isComplete)
                                    .setYdErrorCode(simpleResult.getErrorCode())
                                    .build(),
                            new SimpleVoidResult("onRealtimeVoiceResult"));
                }
                // Times a sentence from its first partial to its completion; e.g. a first partial
                // at 1000 ms and completion at 2500 ms logs 1500, then the flag resets to -1 so
                // the next partial starts a new timing.
                if (isComplete) {
                    if (startTimeFlag != -1) {
                        long duration = System.currentTimeMillis() - startTimeFlag;
                        startTimeFlag = -1;
                        Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrNext " +
                                "complete sentence resume time: " + duration);
                    }
                } else {
                    if (startTimeFlag == -1) {
                        startTimeFlag = System.currentTimeMillis();
                    }
                }
                // Lets stopUntilComplete decide whether to wait: -1 means a sentence is still
                // open, 1 means the last one finished.
                mSentenceState.set(isComplete ? 1 : -1);

                CountDownLatch latch = mLatchRef.get();
                // Only a completed sentence releases a waiting stop; compareAndSet clears the
                // reference only if it still holds this same latch.
                if (latch != null && isComplete) {
                    mEndMessage = content;
                    latch.countDown();
                    mLatchRef.compareAndSet(latch, null);
                }
            }

            @Override
            public void onAsrStop() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:asr stop");
            }

            @Override
            public void onAsrReconnecting() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onAsrReconnecting");
            }

            @Override
            public void onBluetoothAudioConnected() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onBluetoothAudioConnected");
            }

            @Override
            public void onBluetoothAudioDisconnected() {
                Log.i("YdSdk.RV", "YDRealtimeVoice:onBluetoothAudioDisconnected");
            }
        };
        mAsrManager = AsrManager.getInstance(context, mAsrListener);
        // A null debug flag counts as false, and the same flag switches both debug logging and the
        // test URL.
        boolean debug = Objects.requireNonNullElse(configs.getIsDebug(), false);
        mAsrManager.setDebugOn(debug);
        mAsrManager.setSilentCallback(true);          /**前端静音是否回调*/
        mAsrManager.setTestUrl(debug);
        mAsrManager.setPriorityUseServerSilent(false);/**是否优先使用服务器静音检测*/
        mAsrManager.closeLocalSilent(false);          /**是否关闭本地静音检测*/
        mAsrManager.setAudioInputSrc(AsrManager.InputSrc.Mic);
        // Language and configs are kept so start can build its parameters without a configs
        // argument.
        mLang = configs.getLanType();
        mConfigs = configs;
    }

    public void start(Messages.YdSdkFlutterApi flutterApi) {
        // Does nothing unless init ran since the last stop; the Flutter API is set before starting
        // so the first callbacks can reach it.
        if (mAsrManager != null) {
            mYdSdkFlutterApi = flutterApi;
            mAsrManager.start(buildAsrParams());
        }
    }

    /**
     * 在后台线程中等待当前句子识别完成（最多4秒）后停止识别
     * @param stopComplete 停止完成之后在主线程执行的回调
     */
    public void stopUntilComplete(Runnable stopComplete) {
        // Waiting on a new thread keeps the caller from blocking for up to 4 seconds.
        new Thread(() -> {
            int currentState = mSentenceState.get();
            Log.i("YdSdk.RV", "YDRealtimeVoice:stopUntilComplete currentState: " + currentState);
            // Waits only when a sentence is open (state -1); in state 0 or 1 no latch is created
            // and the engine stops at once. compareAndSet keeps an existing latch, so overlapping
            // calls wait on the same one.
            if (currentState == -1) {
                mLatchRef.compareAndSet(null, new CountDownLatch(1));
            }
            try {
                CountDownLatch latch = mLatchRef.get();
                if (latch != null) {
                    // Returns false on the 4-second timeout; either way the finally block stops
                    // the engine, so an unfinished sentence is dropped after the timeout.
                    boolean isComplete = latch.await(4, TimeUnit.SECONDS);
                    Log.i("YdSdk.RV", "YDRealtimeVoice:" +
                            "stopUntilComplete completed: " + isComplete + " mEndMessage: " + mEndMessage);

                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the finally block still stops the engine and posts
                // the callback.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.i("YdSdk.RV", "YDRealtimeVoice:" +
                        "stopUntilComplete error: " + e.getMessage());
            } finally {
                Log.i("YdSdk.RV", "YDRealtimeVoice:stopUntilComplete in finally");
                // Runs on every path, including timeout, interrupt and exceptions, so stopComplete
                // is posted to the main looper after teardown.
                stop();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (stopComplete != null) {
                        stopComplete.run();
                    }
                });
            }
        }).start();
    }
    

    /**
     * Synchronized so that concurrent stop calls run one at a time; a later call finds mAsrManager
     * null and does nothing.
     */
    synchronized void stop() {
        if (mAsrManager != null) {
            Log.i("YdSdk.RV", "in YDRealtimeVoice:stop");
            // State is reset before the engine stops, so any thread still awaiting the latch is
            // released at once instead of running into its timeout.
            resetState();
            mAsrManager.stop();
            // After destroy, the manager, listener and Flutter API are dropped, so init must run
            // again before start.
            mAsrManager.destroy();
            mAsrListener = null;
            mAsrManager = null;
            mYdSdkFlutterApi = null;
        }
    }

    private void resetState() {
        mSentenceState.set(0);
        // Takes the latch and clears the reference in one atomic step; counting it down wakes any
        // waiter, and a latch already at zero is unaffected.
        CountDownLatch oldLatch = mLatchRef.getAndSet(null);
        if (oldLatch != null) {
            oldLatch.countDown();
        }
    }

    /**
     * The keys and values are read by AsrManager.start; the L suffix boxes the timeouts as Long
     * rather than Integer.
     */
    private Map<String,Object> buildAsrParams() {

        Map<String,Object> map = new HashMap<>();
        map.put("LANG", this.mLang);
        map.put("SILENT_TIMEOUT_START", 5000L);
        map.put("SILENT_TIMEOUT_END", 10000L);

        map.put("SENTENCE_TIMEOUT", 3000L);

        map.put("CONNECT_TIMEOUT", 10000L);

        map.put("ASR_DURATION_TYPE", "long");
        return map;
    }

    private static String getAsrResultContent(AsrResult result) {
        // Rejects null results, actions other than recognition and any error code other than "0",
        // returning null rather than empty text.
        if (result == null || !"recognition".equals(result.getAction()) || !"0".equals(result.getErrorCode())) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Concatenates the sentence of each item, skipping null items and items without st;
            // e.g. "Hello " and "world " give "Hello world" after trim, and an empty list gives an
            // empty string.
            for (Result resultItem : result.getResult()) {
                if (resultItem == null || resultItem.getSt() == null) {
                    continue;
                }

                String sentence = resultItem.getSt().getSentence();
                Log.i("YdSdk.RV", "YDRealtimeVoice:getAsrResultContent sentenceText - " + sentence);
                stringBuilder.append(sentence);
            }
        } catch (Exception e) {
            // Any parse failure, such as a null result list in the loop, yields null, the same as
            // a rejected result.
            Log.i("YdSdk.RV", "ASR解析异常: " + e.getMessage());
            return null;
        }
        return stringBuilder.toString().trim();
    }
}

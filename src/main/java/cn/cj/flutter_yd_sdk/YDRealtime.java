/*
 * Records 16 kHz mono 16-bit PCM into a WAV file under the app cache directory, feeds each
 * recorded chunk to an AsrManager session, and forwards recognised text with its translation to
 * Flutter. init must run first: it builds the ASR manager and the recorder and sets isInit, and
 * without it start and stop do nothing. start stores the Flutter callback, starts the recorder and
 * connects with the language pair. From then on the recorder listener pushes audio into the
 * manager, and the ASR listener turns each result into a RealtimeTranslateResult. stop halts both,
 * and destroy releases them and clears isInit.
 */
package cn.cj.flutter_yd_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import cn.cj.flutter_yd_sdk.utils.SimpleVoidResult;

import com.youdao.audio.common.AudioChunkWrapper;
import com.youdao.audio.common.SilenceMode;
import com.youdao.audio.player.AudioWavFilePlayer;
import com.youdao.audio.recorder.AudioDefaultWavFileRecorder;
import com.youdao.audio.recorder.AudioRecordConfig;
import com.youdao.audio.recorder.OnAudioRecordListener;
import com.youdao.audio.recorder.SilenceDetectorConfig;
import com.youdao.ydasr.ASRParams;
import com.youdao.ydasr.AsrListener;
import com.youdao.ydasr.AsrManager;
import com.youdao.ydasr.asrengine.model.AsrResult;
import cj.youdao.ydasr.asrengine.model.AsrResultCode;
import com.youdao.ydasr.asrengine.model.NewResult;

import java.io.File;
import java.io.IOException;

/**
 * 语音实时识别, 录制音频
 */
public class YDRealtime {
    private static final String TAG = Constants.LOG_TAG;
    /**
     * Chunk length for the recorder config; counted as frames, 6400 at 16000 Hz mono is 0.4 s of
     * audio per chunk.
     */
    private static final int BUFFER_SIZE = 6400;

    private AudioDefaultWavFileRecorder mRecorder;

    private AudioWavFilePlayer player;

    /**
     * Created on the first testPlayer call and kept so a later call can stop it.
     */
    private WavPlayer wavPlayer;

    private AsrManager mAsrManager;

    /**
     * Set only by start, so results arriving before start are dropped.
     */
    private Messages.YdSdkFlutterApi mOnResultCallback;

    /**
     * True from the end of init until destroy; start and stop check it, so they do nothing on an
     * uninitialised instance.
     */
    private boolean isInit = false;

    /**
     * Only onAsrNext acts; the other ASR events are ignored.
     */
    private final AsrListener mAsrListener = new AsrListener() {
        @Override
        public void onAsrStop() {
        }

        @Override
        public void onAsrStart() {
        }

        @Override
        public void onAsrReconnecting() {
        }

        @Override
        public void onAsrError(AsrResultCode asrResultCode) {
        }

        @Override
        public void onAsrVolumeChange(float v) {
        }

        @Override
        public void onAsrSilentStart() {
        }

        @Override
        public void onAsrSilentEnd() {
        }

        @Override
        public void onAsrNext(AsrResult result, boolean isPartial) {
            Log.d(TAG, "onAsrNext result action: " + result.getAction() + " isPartial：" + isPartial);
            NewResult realResult = result.getResult();
            // A result without a payload carries nothing to forward.
            if (realResult == null) {
                return;
            }

            String text = realResult.getContext();

            String translatedText = realResult.getTranContent();

            // Text and translation are both required, so a result missing either is dropped rather
            // than sent half-filled.
            if (mOnResultCallback == null || text == null || translatedText == null) {
                return;
            }

            Messages.RealtimeTranslateResult.Builder data = new Messages.RealtimeTranslateResult.Builder()
                    .setText(text)
                    .setTranslatedText(translatedText);

            // Optional fields are copied only when present, so Flutter sees them unset rather than
            // zero; Integer values widen to long, so segId 3 becomes 3L.
            Boolean partial = realResult.getPartial();
            if (partial != null) {
                data.setIsPartial(partial);
            }

            Integer segId = realResult.getSegId();
            if (segId != null) {
                data.setSegId(segId.longValue());
            }

            // bg is sent as the segment's start time and eg as its end time.
            Integer bg = realResult.getBg();
            if (bg != null) {
                data.setStartTime(bg.longValue());
            }

            Integer eg = realResult.getEg();
            if (eg != null) {
                data.setEndTime(eg.longValue());
            }

            mOnResultCallback.onRealtimeTranslateResult(data.build(), new SimpleVoidResult("onRealtimeTranslateResult"));
        }

        @Override
        public void onAsrRestart() {
        }

        @Override
        public void onBluetoothAudioConnected() {
        }

        @Override
        public void onBluetoothAudioDisconnected() {
        }
    };

    public void init(Context context, int audioSource, String savedDirectoryName, String savedFileName, String appKey, String transPattern) {
        Log.d(TAG, "in YDRealtime init audioSource: " + audioSource);
        // A manager is obtained on each init with the current app key. Timeouts are in
        // milliseconds: 5 s for recording to start, 60 s of trailing silence, 3 s per sentence and
        // 600000 ms (ten minutes) of connection.
        mAsrManager = AsrManager.getInstance(context,
                appKey,
                new ASRParams.Builder()
                        //返回模式
                        .transPattern(transPattern)
                        //录音启动超时时间
                        .timeoutStart(5000L)
                        //录音尾部静音判断时间
                        .timeoutEnd(60000L)
                        //断句超时时间
                        .sentenceTimeout(3000L)
                        //最长连接时间
                        .connectTimeout(600000L)
                        //是否等待服务器断开后的最终结果
                        .isWaitServerDisconnect(true).build(),
                mAsrListener);

        /*
        AudioRecordConfig 录音配置：
            1.audioSource 音频来源
            2.audioChannel 声道
            3.audioSampleRate 采样率
            4.audioEncoding 编码格式
            5.fetchFramesInOneBuffer 音频数据块的长度
        */
        AudioRecordConfig config = new AudioRecordConfig(audioSource,
                AudioFormat.CHANNEL_IN_MONO,
                16000,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);

        /*
        使用本地文件方式录音，需要构建一个新的File
        这个文件会用来录制本地音频，可以在录制结束后获取录音文件
         */
        if (savedFileName == null) {
            // Default file name when Flutter sends none.
            savedFileName = "yd_realtime_temp.wav";
        }
        File tempFile = new File(getRootPath(context, savedDirectoryName), savedFileName);
        // An existing file of that name is left as is and handed to the recorder.
        if(!tempFile.exists()){
            try {
                // A failure to create the file is only logged; the recorder is built on tempFile
                // either way.
                boolean isOk = tempFile.createNewFile();
                Log.d(TAG, "create tempFile "+tempFile.getAbsolutePath()+" isOk："+isOk);
            } catch (IOException e) {
                Log.d(TAG, "create tempFile is error: "+e.getMessage());
            }
        }else{
            Log.d(TAG, "tempFile "+tempFile.getAbsolutePath()+" exists");
        }
        // The directory already exists from the earlier call, so this only rebuilds the path. With
        // a null name the cache folder becomes <cacheDir>/YdRealtime/cache, which is not created
        // here.
        String rootPath = getRootPath(context, savedDirectoryName);
        File tempDir = new File(new File(rootPath), "cache");


        /*
        录音器：录制到 tempFile，不做静音检测，缓存目录为 tempDir
         */
        mRecorder = new AudioDefaultWavFileRecorder(config, tempFile, SilenceDetectorConfig.NO_SILENCE_CONFIG, SilenceMode.SILENCE_MODE_WITCHOUT_SILENCE_FRAME_STRICTLY, tempDir, mOnAudioRecordListener);
        // Set last, so an exception from getRootPath leaves isInit unchanged.
        isInit = true;
        Log.d(TAG, "complete YDRealtime init");
    }

    /**
     * 开始录音
     */
    public void start(String fromLanguageCode, String toLanguageCode, Messages.YdSdkFlutterApi onResultCallback) {
        Log.d(TAG, "in YDRealtime start isInit：" + isInit+" fromLanguageCode: "+ fromLanguageCode+" toLanguageCode: "+ toLanguageCode);
        if (isInit) {
            // The callback is stored before recording starts, so the first results already have a
            // target.
            mOnResultCallback = onResultCallback;
            mRecorder.start();

            // Languages are set before startConnect so the connection uses this pair.
            mAsrManager.setASRLanguage(fromLanguageCode, toLanguageCode);
            mAsrManager.startConnect();
        }
    }

    public void stop() {
        if (isInit) {
            // The recorder stops first, so its last frames still reach the ASR session; destroy
            // releases both.
            mRecorder.stop();
            mAsrManager.stop();
        }
    }

    /**
     * Null checks let it run before any init, as onDetachedFromActivity may; afterwards start and
     * stop do nothing until init runs again.
     */
    public void destroy() {
        if (mRecorder != null) {
            mRecorder.release();
        }
        if (mAsrManager != null) {
            mAsrManager.destroy();
        }
        isInit = false;
    }

    /**
     * Returns <cacheDir>/<name>/ with a trailing slash, using YdRealtime when the name is null,
     * and creates the directory if it is missing. mkdir makes one level only, so a nested name
     * needs its parent to exist; a failure throws a RuntimeException out of init.
     */
    private static String getRootPath(Context context, String realtimeCacheDir) {
        if(realtimeCacheDir == null){
            realtimeCacheDir = "YdRealtime";
        }
        String rootPath = context.getCacheDir().getAbsolutePath() + "/" + realtimeCacheDir + "/";
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            if (!rootDir.mkdir()) {
                throw new RuntimeException("创建目录失败");
            }
        }
        return rootPath;
    }

    /**
     * 录音相关回调
     */
    private final OnAudioRecordListener mOnAudioRecordListener = new OnAudioRecordListener() {

        // Only onAudioFrameRecorded acts; the other recorder events are just logged.
        @Override
        public void onReady() {
            Log.d(TAG, "recorder onReady");
        }

        @Override
        public void onStart() {
            Log.d(TAG, "recorder onStart");
        }

        @Override
        public void onSilence(long duration) {
            Log.d(TAG, "recorder onSilence");
        }

        @Override
        public void onAudioFrameRecorded(AudioChunkWrapper chunk) {
            // The clone gives the ASR manager its own byte array, independent of the chunk's
            // buffer.
            Log.d(TAG, "recorder onAudioFrameRecorded");
            // 将录制到的音频数据送入识别
            mAsrManager.insertAudioBytes(chunk.toBytes().clone());
        }

        @Override
        public void onError(int code) {
            Log.d(TAG, "recorder onError" + code);
        }

        @Override
        public void onStop() {
            Log.d(TAG, "recorder onStop");
        }

        @Override
        public void onRelease() {
            Log.d(TAG, "recorder onRelease");
        }
    };


    /**
     * Test hook: type 1 plays a fixed WAV in the cache directory's realtimeTranslationCache
     * folder, and any other value stops playback. An IOException from playback is only logged.
     */
    public void testPlayer(Context context, int type) {
        if (wavPlayer == null) {
            wavPlayer = new WavPlayer();
        }


        if (type == 1) {
            try {
                wavPlayer.play(new File(context.getCacheDir(), "realtimeTranslationCache/RealtimeTrans_audio_1753261656545.wav").getPath());

            }catch (IOException e) {
                Log.d(TAG, "testPlayer error: " + e.getMessage());
            }

        } else {
            wavPlayer.stop();
        }
    }
}

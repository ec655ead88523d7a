/*
 * Records a short voice clip to a WAV file in the app cache and sends it to the online speech
 * recognizer in one request. init registers the SDK and creates the Handler used by the recorder,
 * and startRecordVoice starts the recorder on a fixed temp file. stopRecordVoice cancels by
 * stopping the recorder and deleting that file. stopRecordVoiceAndRecognize stops, checks the
 * recorded length and recognizes the file on a new thread. Outcomes go back through
 * result.success, with negative client error codes for local failures and the SDK code for
 * recognizer errors, and the recorder and temp path fields link the start and stop calls.
 */
package cn.cj.flutter_yd_sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.cj.flutter_yd_sdk.recognize.AuditRecorderConfiguration;
import cn.cj.flutter_yd_sdk.recognize.ExtAudioRecorder;

import com.youdao.sdk.app.EncryptHelper;
import com.youdao.sdk.app.YouDaoApplication;
import com.youdao.voicerecognize.online.ASRErrorCode;
import com.youdao.voicerecognize.online.ASRListener;
import com.youdao.voicerecognize.online.ASRParameters;
import com.youdao.voicerecognize.online.ASRRecognizer;
import com.youdao.voicerecognize.online.ASRResult;
import com.youdao.voicerecognize.online.VoiceFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class YDVoiceRecognize {

    /**
     * Guards init so that SDK registration and the Handler happen once per instance.
     */
    private boolean isInit = false;
    /**
     * Created in init on the calling thread's Looper, which the no-argument Handler constructor
     * requires, and then handed to the recorder configuration.
     */
    private Handler mHandler;
    private ExtAudioRecorder mAudioRecorder;
    /**
     * Path of the WAV being recorded; set by startRecordVoice, read by recognition and cleared
     * only by stopRecordVoice.
     */
    private String mTempFilePath;


    public void init(final Context context, final String appKey) {
        if (isInit) {
            Log.d("YdSdk", "in YDVoiceRecognize is already init");
            return;
        }
        YouDaoApplication.init(context, appKey);
        mHandler = new Handler();
        isInit = true;
    }

    private static String getRootPath(final Context context) {
        // Uses mkdir, not mkdirs, so it depends on the cache directory already existing; a failed
        // creation throws instead of returning an unusable path.
        String cachePath = context.getCacheDir().getAbsolutePath() + "/YdVoiceRecognize/";
        File rootFile = new File(cachePath);
        boolean isOk = true;
        if (!rootFile.exists()) {
            isOk = rootFile.mkdir();
        }
        if (!isOk) {
            throw new RuntimeException("创建目录失败");
        }
        return cachePath;
    }

    public void startRecordVoice(final Context context) {
        // Every recording uses this same file name in the cache subdirectory.
        File tempFile = new File(getRootPath(context), "yd_voice_temp.wav");
        if (!tempFile.exists()) {
            try {
                // A creation failure is only logged, and the recorder is still pointed at the
                // path.
                boolean isOK = tempFile.createNewFile();
                Log.d("YdSdk", "YDVoice create tempFile " + tempFile.getAbsolutePath() + " isOk：" + isOK);
            } catch (IOException e) {
                Log.d("YdSdk", "YDVoice create tempFile is error: " + e.getMessage());
            }
        } else {
            Log.d("YdSdk", "YDVoice tempFile " + tempFile.getAbsolutePath() + " exists");
        }
        AuditRecorderConfiguration configuration = new AuditRecorderConfiguration.Builder()
                .recorderListener(new ExtAudioRecorder.RecorderErrorListener() {
                    @Override
                    public void recordFailed(String reason) {
                        Log.d("YdSdk", "YDVoice recordFailed type: " + reason);
                    }
                })
                .handler(mHandler)
                .uncompressed(true)
                .build();
        // The path is stored before the recorder starts so both stop methods can find the file.
        mTempFilePath = tempFile.getAbsolutePath();
        mAudioRecorder = new ExtAudioRecorder(configuration);
        mAudioRecorder.setOutputFile(tempFile.getAbsolutePath());
        mAudioRecorder.prepare();
        mAudioRecorder.start();
    }


    public void stopRecordVoice() {
        // Discards the recording: stops and releases the recorder, then deletes the temp file and
        // clears its path, so a later stopRecordVoiceAndRecognize reports -1.
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            release();
        }
        if (mTempFilePath != null) {
            File tempFile = new File(mTempFilePath);
            if (tempFile.exists()) {
                boolean isOk = tempFile.delete();
                Log.d("YdSdk", "YDVoice delete tempFile " + mTempFilePath + " isOk：" + isOk);
            }
            mTempFilePath = null;
        }
    }

    public void stopRecordVoiceAndRecognize(Messages.VoiceRecognizeConfigs request, Messages.Result<Messages.VoiceRecognizeResult> result) {
        // -1 means no recording is active, e.g. start was never called or the clip was already
        // stopped.
        if (mAudioRecorder == null || mTempFilePath == null) {
            result.success(new Messages.VoiceRecognizeResult.Builder()
                    .setClientErrorCode(-1L)
                    .build());
            return;
        }
        // stop returns the recorded length in seconds, and the recorder is released before any
        // check.
        int totalSeconds = mAudioRecorder.stop();
        mAudioRecorder.release();
        mAudioRecorder = null;
        Log.d("YdSdk", "YDVoice recordFailed totalSeconds: " + totalSeconds);
        // Clips of 1 second or less and clips over 15 seconds both return -2; e.g. 1 s gives -2, 2
        // to 15 s go on to recognition, and 16 s gives -2.
        if (totalSeconds <= 1) {
            result.success(new Messages.VoiceRecognizeResult.Builder()
                    .setClientErrorCode(-2L)
                    .build());
            return;
        }
        if (totalSeconds > 15) {
            result.success(new Messages.VoiceRecognizeResult.Builder()
                    .setClientErrorCode(-2L)
                    .build());
            return;
        }

        // Reading the file and calling the recognizer happen on a new thread, so the reply comes
        // from that thread or from the recognizer's callback.
        new Thread(() -> {
            startRecognize(request.getLanType(), result);
        }).start();
    }

    public void release() {
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    private void startRecognize(String lanType, Messages.Result<Messages.VoiceRecognizeResult> result) {
        byte[] voiceBytes = null;
        try {
            // Read failures are logged and fall through to the -4 reply below, as does a file over
            // the size limit.
            voiceBytes = getContent(mTempFilePath);
        } catch (Exception e) {
            Log.e("YdSdk", "YDVoice startRecognize error: " + e.getMessage());
        }
        if (voiceBytes == null) {
            result.success(new Messages.VoiceRecognizeResult.Builder()
                    .setClientErrorCode(-4L)
                    .build());
            return;
        }
        ASRParameters recognizeParameters = new ASRParameters
                .Builder()
                .source("全能翻译家")
                .timeout(100000)
                .format(VoiceFormat.WAV)
                .lanType(lanType)
                .rate(com.youdao.sdk.common.Constants.RATE_16000)
                .build();
        // The WAV bytes are sent as one Base64 string, matching the WAV format and 16000 rate set
        // above.
        String baseData = EncryptHelper.getBase64(voiceBytes);
        // The timestamped id tags this request, and both callbacks ignore replies that carry any
        // other id.
        final String theRequestId = "voice_recognize:" + System.currentTimeMillis();
        ASRRecognizer recognizer = ASRRecognizer.getInstance(recognizeParameters);
        recognizer.recognize(baseData, new ASRListener() {
            @Override
            public void onResult(ASRResult asrResult, String input, String requestId) {
                boolean isOk = asrResult.success();
                List<String> resultStringList = asrResult.getResult();
                Log.d("YdSdk", "YDVoice recognize onResult input: " + input + " requestId: " + requestId);
                if (theRequestId.equals(requestId)) {
                    // -5 covers both an unsuccessful result and a successful one with no text;
                    // otherwise only the first candidate string is returned.
                    if (!isOk || resultStringList.isEmpty()) {
                        result.success(new Messages.VoiceRecognizeResult.Builder()
                                .setClientErrorCode(-5L)
                                .build());
                        return;
                    }
                    result.success(new Messages.VoiceRecognizeResult.Builder()
                            .setText(resultStringList.get(0))
                            .build());
                }
            }

            @Override
            public void onError(ASRErrorCode asrErrorCode, String requestId) {
                Log.d("YdSdk", "YDVoice recognize onError error: " + asrErrorCode.toString() + " requestId: " + requestId);
                if (theRequestId.equals(requestId)) {
                    // Recognizer errors carry the SDK's own code in ydErrorCode and set no client
                    // code.
                    result.success(new Messages.VoiceRecognizeResult.Builder()
                            .setYdErrorCode((long) asrErrorCode.getCode())
                            .build());
                }
            }
        }, theRequestId);
    }


    /*
     * 读取语音文件的全部字节，文件过大时返回 null
     */
    private static byte[] getContent(final String fileName) throws Exception {
        // 从文件中读取音频数据
        File file = new File(fileName);
        // A byte array cannot hold more than Integer.MAX_VALUE bytes, so larger files return null
        // and the caller replies -4.
        long fileSize = file.length();
        if (fileSize > Integer.MAX_VALUE) {
            System.out.println("file too big...");
            return null;
        }
        try (FileInputStream fi = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) fileSize];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends with -1.
            while (offset < buffer.length && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            // 确保所有数据均被读取
            if (offset != buffer.length) {
                // A file that shrank during reading leaves offset short and throws here, which the
                // caller also turns into -4.
                throw new IOException("Could not completely read file " + file.getName());
            }
            return buffer;
        }
    }

}

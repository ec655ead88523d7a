/*
 * Runs a state machine (INITIALIZING, READY, RECORDING, STOPPED, with ERROR on failure) over the
 * back end chosen in prepare. The WAV path writes a placeholder 44-byte header and copies
 * AudioRecord reads to the file on a worker thread, counting the payload bytes. stop then rewrites
 * the header with the final size. The AMR path leaves encoding to MediaRecorder and times the take
 * with the elapsed-realtime clock. A call made in the wrong state reports a failure instead of
 * throwing.
 */
package cn.cj.flutter_yd_sdk.recognize;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into one file: 16 kHz mono 16-bit PCM WAV when the configuration is
 * uncompressed, AMR through MediaRecorder otherwise. Order: setOutputFile, prepare, start, stop,
 * release. Failures go to the configuration's RecorderErrorListener, on its handler if it has one.
 */
public class ExtAudioRecorder {

    public interface RecorderErrorListener {
        void recordFailed(String reason);
    }

    private enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    /**
     * Bytes of audio per second: 16000 × 1 × 16 / 8 = 32000.
     */
    private static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS / 8;

    private final AuditRecorderConfiguration configuration;
    /**
     * Once this is ERROR, prepare and start only report failures again, and stop returns 0.
     */
    private State state = State.INITIALIZING;
    private String filePath;
    private AudioRecord audioRecord;
    private MediaRecorder mediaRecorder;
    private RandomAccessFile randomAccessWriter;
    private Thread recordThread;
    /**
     * Volatile because stop and fail clear it from threads other than the writer loop that polls
     * it.
     */
    private volatile boolean isRecording;
    private long payloadSize;
    private long startTime;

    public ExtAudioRecorder(AuditRecorderConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setOutputFile(String path) {
        if (state == State.INITIALIZING) {
            filePath = path;
        }
    }

    public void prepare() {
        if (state != State.INITIALIZING || filePath == null) {
            fail("prepare in state " + state);
            return;
        }
        try {
            if (configuration.isUncompressed()) {
                // The buffer holds at least 200 ms of audio: BYTE_RATE / 5 = 6400 bytes, or the
                // device's minimum if that is larger.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), BYTE_RATE / 5);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    fail("AudioRecord not initialized");
                    return;
                }
                randomAccessWriter = new RandomAccessFile(filePath, "rw");
                // Truncates any older file at this path before the placeholder header with a zero
                // data size is written.
                randomAccessWriter.setLength(0);
                randomAccessWriter.write(wavHeader(0));
                payloadSize = 0;
            } else {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.prepare();
            }
            state = State.READY;
        } catch (Exception e) {
            fail("prepare: " + e.getMessage());
        }
    }

    public void start() {
        if (state != State.READY) {
            fail("start in state " + state);
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        if (audioRecord != null) {
            audioRecord.startRecording();
            isRecording = true;
            recordThread = new Thread(this::writeLoop, "ExtAudioRecorder");
            recordThread.start();
        } else {
            mediaRecorder.start();
        }
        state = State.RECORDING;
    }

    private void writeLoop() {
        byte[] buffer = new byte[BYTE_RATE / 10];
        while (isRecording) {
            // Each pass asks for 100 ms of audio (3200 bytes). A negative result is an AudioRecord
            // error code.
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                fail("AudioRecord read " + read);
                return;
            }
            try {
                randomAccessWriter.write(buffer, 0, read);
                payloadSize += read;
            } catch (IOException e) {
                fail("write: " + e.getMessage());
                return;
            }
        }
    }

    /**
     * Stops recording and returns how many whole seconds it holds (0 when it was not recording).
     */
    public int stop() {
        if (state != State.RECORDING) {
            return 0;
        }
        // Set before the teardown, so a repeated stop, including the one from release, returns 0
        // at once.
        state = State.STOPPED;
        if (audioRecord != null) {
            isRecording = false;
            try {
                // Waits for the writer to finish its current pass, so payloadSize and the file are
                // final before the header is rewritten.
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioRecord.stop();
            try {
                randomAccessWriter.seek(0);
                randomAccessWriter.write(wavHeader(payloadSize));
                randomAccessWriter.close();
            } catch (IOException e) {
                fail("stop: " + e.getMessage());
            }
            randomAccessWriter = null;
            // Whole seconds are truncated: 80000 payload bytes / 32000 gives 2.
            return (int) (payloadSize / BYTE_RATE);
        }
        mediaRecorder.stop();
        // For AMR the duration is the time since start, also truncated: 2999 ms gives 2.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public void release() {
        // Stops an active recording first, so the WAV header is finalized before the recorder is
        // released.
        if (state == State.RECORDING) {
            stop();
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException ignored) {
            }
            randomAccessWriter = null;
        }
    }

    private void fail(final String reason) {
        Log.d("YdSdk", "ExtAudioRecorder failed: " + reason);
        state = State.ERROR;
        isRecording = false;
        final RecorderErrorListener listener = configuration.getRecorderListener();
        Handler handler = configuration.getHandler();
        if (listener == null) {
            return;
        }
        if (handler != null) {
            // Posts the call so the listener runs on the handler's thread instead of the writer
            // thread or the caller's thread.
            handler.post(() -> listener.recordFailed(reason));
        } else {
            listener.recordFailed(reason);
        }
    }

    private static byte[] wavHeader(long dataSize) {
        // The RIFF size field is the file length minus the eight bytes of the RIFF id and size
        // field, so 1000 data bytes give 1036.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
                .putInt(SAMPLE_RATE).putInt(BYTE_RATE).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS)
                .put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }
}

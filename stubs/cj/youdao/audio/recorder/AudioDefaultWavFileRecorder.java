// Stand-in for the audio recorder library (not served by any registry): records from
// android.media.AudioRecord on its own thread into a WAV file and hands each chunk to the listener.
package cj.youdao.audio.recorder;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import cj.youdao.api.audio.AudioTask;
import cj.youdao.api.audio.OnAudioRecordListener;
import cj.youdao.audio.common.AudioChunkWrapper16bit;
import cj.youdao.audio.wav.WavFileWriter;

public class AudioDefaultWavFileRecorder {

    private final AudioRecordConfig config;
    private final File file;
    private volatile OnAudioRecordListener listener;
    private volatile boolean recording;
    private Thread thread;
    private int taskCount;

    public AudioDefaultWavFileRecorder(AudioRecordConfig config, File file, SilenceDetectorConfig silenceConfig,
                                       OnAudioRecordListener listener) {
        this.config = config;
        this.file = file;
        this.listener = listener;
    }

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public void clearOnAudioRecordListener() {
        listener = null;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        recording = true;
        AudioTask task = new AudioTask(++taskCount);
        thread = new Thread(() -> record(task), "audio-recorder-" + task.getId());
        thread.start();
    }

    /** Ends the recording and waits until the recorder thread has delivered its last chunk. */
    public void stop() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
            recording = false;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        OnAudioRecordListener l = listener;
        if (l != null) {
            l.onRelease();
        }
    }

    private void record(AudioTask task) {
        int minSize = AudioRecord.getMinBufferSize(config.sampleRateInHz(), config.channelConfig(), config.audioFormat());
        AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.sampleRateInHz(), config.channelConfig(),
                config.audioFormat(), Math.max(minSize, config.chunkSizeInBytes()) * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            error(AudioRecord.ERROR);
            return;
        }
        OnAudioRecordListener l = listener;
        if (l != null) {
            l.onReady();
        }
        WavFileWriter writer = new WavFileWriter();
        int errorCode = 0;
        try {
            writer.openFile(file.getAbsolutePath(), config.sampleRateInHz(), config.channelCount(), config.bitsPerSample());
            audioRecord.startRecording();
            l = listener;
            if (l != null) {
                l.onStart(task);
            }
            byte[] chunk = new byte[config.chunkSizeInBytes()];
            while (recording) {
                int filled = 0;
                while (recording && filled < chunk.length) {
                    int read = audioRecord.read(chunk, filled, chunk.length - filled);
                    if (read < 0) {
                        errorCode = read;
                        break;
                    }
                    filled += read;
                }
                if (errorCode != 0) {
                    break;
                }
                if (filled > 0) {
                    writer.writeData(chunk, 0, filled);
                    l = listener;
                    if (l != null) {
                        l.onAudioFrameRecorded(task, new AudioChunkWrapper16bit.Bytes(Arrays.copyOf(chunk, filled)));
                    }
                }
            }
        } catch (IOException e) {
            errorCode = AudioRecord.ERROR;
        } finally {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            try {
                writer.closeFile();
            } catch (IOException e) {
                errorCode = AudioRecord.ERROR;
            }
        }
        if (errorCode != 0) {
            error(errorCode);
            return;
        }
        l = listener;
        if (l != null) {
            l.onStop(task);
        }
    }

    private void error(int code) {
        synchronized (this) {
            if (thread == Thread.currentThread()) {
                thread = null;
            }
        }
        OnAudioRecordListener l = listener;
        if (l != null) {
            l.onError(code);
        }
    }
}

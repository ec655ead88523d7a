/*
 * Reads the RIFF/WAVE header and accepts only 8- or 16-bit mono or stereo PCM. It then streams the
 * data chunk into an AudioTrack in stream mode from a background thread. play first calls stop,
 * which clears mAudioTrack. Each feeding thread loops only while mAudioTrack still holds its own
 * track, so an older playback ends on its next pass and releases its track.
 */
package cn.cj.flutter_yd_sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a PCM WAV file through an AudioTrack on its own thread. A new play stops the one before.
 */
public class WavPlayer {
    private static final int BUFFER_SIZE = 6400;

    /** The track now playing; a thread whose track is no longer this one stops. */
    private volatile AudioTrack mAudioTrack;

    public void play(String path) throws IOException {
        stop();
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        int channels = 0, sampleRate = 0, bits = 0;
        byte[] chunk = new byte[8];
        try {
            in.readFully(chunk);
            String riff = new String(chunk, 0, 4, "US-ASCII");
            // Reads the next four bytes into the start of the same buffer; these are bytes 8 to 11
            // of the file, the form type.
            in.readFully(chunk, 0, 4);
            if (!"RIFF".equals(riff) || !"WAVE".equals(new String(chunk, 0, 4, "US-ASCII"))) {
                throw new IOException("not a wav file: " + path);
            }
            // Chunks up to "data": "fmt " gives the format, any other is skipped.
            while (true) {
                // If the file ends before a data chunk, readFully throws EOFException, which is an
                // IOException and so goes through the catch below.
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if ("data".equals(id)) {
                    break;
                }
                // Chunk bodies are padded to an even length, so an odd size reads one extra byte:
                // a 17-byte chunk consumes 18.
                byte[] body = new byte[size + (size & 1)];
                in.readFully(body);
                if ("fmt ".equals(id)) {
                    ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    // Offsets inside the fmt body: channel count at 2, sample rate at 4, bits per
                    // sample at 14.
                    channels = fmt.getShort(2);
                    sampleRate = fmt.getInt(4);
                    bits = fmt.getShort(14);
                }
            }
            // Also rejects a file with no fmt chunk before its data, because all three values then
            // stay 0.
            if (sampleRate <= 0 || (bits != 8 && bits != 16) || (channels != 1 && channels != 2)) {
                throw new IOException("unsupported wav format: " + path);
            }
        } catch (IOException e) {
            // The stream is closed here only when the header fails; once the header is accepted,
            // the playback thread owns the stream and closes it.
            in.close();
            throw e;
        }
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                Math.max(minBufferSize, BUFFER_SIZE), AudioTrack.MODE_STREAM);
        mAudioTrack = audioTrack;
        audioTrack.play();
        new Thread(() -> {
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                int read;
                // Ends at end of file, where read returns -1, or as soon as a later play or stop
                // replaces mAudioTrack.
                while (mAudioTrack == audioTrack && (read = in.read(buffer)) > 0) {
                    audioTrack.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.d(Constants.LOG_TAG, "WavPlayer read error: " + e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                // The finally block stops and releases this thread's own track, whatever ended the
                // loop.
                audioTrack.stop();
                audioTrack.release();
            }
        }, "WavPlayer").start();
    }

    public void stop() {
        mAudioTrack = null;
    }
}

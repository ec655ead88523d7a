package cj.youdao.ydasr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helper: a device's microphone, permissions and network under Robolectric. */
public final class TestDevice {

    private TestDevice() {
    }

    /** 16 kHz 16-bit mono PCM: the lengths (ms) alternate silence, tone, silence, ... */
    public static byte[] pcm(int... ms) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int part = 0; part < ms.length; part++) {
            for (int i = 0; i < ms[part] * 16; i++) {
                short sample = part % 2 == 0 ? 0 : (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                out.write(sample & 0xff);
                out.write(sample >> 8 & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** A WAV file of {@link #pcm}. */
    public static File wav(File file, int... ms) throws IOException {
        byte[] data = pcm(ms);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(data);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Every AudioRecord made from now on reads the WAV's samples at the pace of a real microphone
     * (32 bytes a millisecond), then silence.
     */
    public static void microphone(File wav) throws IOException {
        byte[] file = Files.readAllBytes(wav.toPath());
        byte[] pcm = java.util.Arrays.copyOfRange(file, 44, file.length);
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(audioRecord -> sources.computeIfAbsent(audioRecord, r -> new ShadowAudioRecord.AudioRecordSource() {
            long position;
            long startNanos;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pace(sizeInBytes);
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = position + i < pcm.length ? pcm[(int) (position + i)] : 0;
                }
                position += sizeInBytes;
                return sizeInBytes;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                byte[] bytes = new byte[sizeInBytes];
                int read = readInByteArray(bytes, 0, sizeInBytes, isBlocking);
                buffer.put(bytes, 0, read);
                return read;
            }

            private void pace(int size) {
                if (startNanos == 0) startNanos = System.nanoTime();
                long dueMs = (position + size) / 32 - (System.nanoTime() - startNanos) / 1_000_000;
                if (dueMs > 0) {
                    try {
                        Thread.sleep(dueMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }));
    }

    /**
     * Grants what a device user would (microphone, network, notifications), connects a network and
     * signs the app's package as an installed one is.
     */
    public static void grant(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        network(app, true);
    }

    /**
     * Clears the speech SDK's static holder, as a new app process would (each Robolectric test has
     * a new Application, but classes and their statics live on).
     */
    public static void newProcess() {
        YDASRApplication.mContext = null;
        YDASRApplication.httpHelper = null;
    }

    public static void network(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds or the
     * timeout passes; returns the condition.
     */
    public static boolean loopUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
        return true;
    }
}

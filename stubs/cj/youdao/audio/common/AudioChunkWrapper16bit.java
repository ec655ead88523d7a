// Stand-in for the audio recorder library (not served by any registry): 16-bit little-endian PCM chunks.
package cj.youdao.audio.common;

public abstract class AudioChunkWrapper16bit implements AudioChunkWrapper {

    @Override
    public double maxAmplitudeRatio() {
        byte[] bytes = toBytes();
        int max = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return max / 32768.0;
    }

    public static class Bytes extends AudioChunkWrapper16bit {

        private final byte[] bytes;

        public Bytes(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }
    }
}

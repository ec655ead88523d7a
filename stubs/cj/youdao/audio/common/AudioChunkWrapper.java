// Stand-in for the audio recorder library (not served by any registry): one chunk of recorded PCM.
package cj.youdao.audio.common;

public interface AudioChunkWrapper {

    byte[] toBytes();

    /** Loudest sample of the chunk as a share of full scale, 0 to 1. */
    double maxAmplitudeRatio();
}

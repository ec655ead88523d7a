// Stand-in for the audio recorder library com.youdao.audio (served by no registry): one chunk of
// recorded PCM, handed on from the cj.youdao.audio stand-in's chunk.
package com.youdao.audio.common;

public class AudioChunkWrapper {
    private final cj.youdao.audio.common.AudioChunkWrapper chunk;

    public AudioChunkWrapper(cj.youdao.audio.common.AudioChunkWrapper chunk) {
        this.chunk = chunk;
    }

    public byte[] toBytes() {
        return chunk.toBytes();
    }
}

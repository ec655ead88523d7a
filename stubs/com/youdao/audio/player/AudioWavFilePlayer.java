// Stand-in for the audio recorder library com.youdao.audio (served by no registry): the WAV player
// type, which the app names but never creates.
package com.youdao.audio.player;

public class AudioWavFilePlayer {
}

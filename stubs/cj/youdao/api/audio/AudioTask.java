// Stand-in for the audio recorder library (not served by any registry): one recording session.
package cj.youdao.api.audio;

public class AudioTask {

    private final int id;

    public AudioTask(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

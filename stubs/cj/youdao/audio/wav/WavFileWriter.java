// Stand-in for the audio recorder library (not served by any registry): writes a PCM RIFF/WAVE file.
package cj.youdao.audio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileWriter {

    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private int dataSize;

    public void openFile(String path, int sampleRateInHz, int channels, int bitsPerSample) throws IOException {
        closeFile();
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        dataSize = 0;
        int blockAlign = channels * bitsPerSample / 8;
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(36));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(sampleRateInHz));
        file.writeInt(Integer.reverseBytes(sampleRateInHz * blockAlign));
        file.writeShort(Short.reverseBytes((short) blockAlign));
        file.writeShort(Short.reverseBytes((short) bitsPerSample));
        file.writeBytes("data");
        file.writeInt(0);
    }

    public void writeData(byte[] buffer, int offset, int count) throws IOException {
        file.write(buffer, offset, count);
        dataSize += count;
    }

    /** Writes the final sizes into the header and closes the file. */
    public void closeFile() throws IOException {
        if (file == null) {
            return;
        }
        file.seek(4);
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.seek(HEADER_SIZE - 4);
        file.writeInt(Integer.reverseBytes(dataSize));
        file.close();
        file = null;
    }
}

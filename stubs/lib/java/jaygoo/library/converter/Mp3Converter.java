// Stand-in for jaygoo's Mp3Converter (not served): encodes 16-bit little-endian PCM to MP3 with
// jump3r (de.sciss:jump3r), the Java port of LAME.
package jaygoo.library.converter;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class Mp3Converter {
    private static int inSampleRate = 16000;
    private static int channels = 1;
    private static int mode = LameEncoder.CHANNEL_MODE_AUTO;
    private static int outSampleRate = 16000;
    private static int bitRate = 96;
    private static int quality = LameEncoder.QUALITY_LOW;

    /**
     * mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono; bitRate in kbit/s; quality 0 (best)
     * to 9 (fastest).
     */
    public static void init(int inSampleRate, int channels, int mode, int outSampleRate, int bitRate, int quality) {
        Mp3Converter.inSampleRate = inSampleRate;
        Mp3Converter.channels = channels;
        Mp3Converter.mode = channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : mode;
        Mp3Converter.outSampleRate = outSampleRate;
        Mp3Converter.bitRate = bitRate;
        Mp3Converter.quality = quality;
    }

    public static void convertMp3(String pcmPath, String mp3Path) {
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, channels, true, false);
        LameEncoder encoder = new LameEncoder(pcm, bitRate, mode, quality, false);
        if (outSampleRate > 0 && outSampleRate != inSampleRate) {
            encoder.setTargetFormat(new AudioFormat(outSampleRate, 16, channels, true, false));
        }
        int frame = 2 * channels;
        byte[] in = new byte[encoder.getPCMBufferSize() / frame * frame];
        byte[] out = new byte[encoder.getMP3BufferSize()];
        InputStream pcmIn = null;
        OutputStream mp3Out = null;
        try {
            pcmIn = new FileInputStream(pcmPath);
            mp3Out = new FileOutputStream(mp3Path);
            int filled = 0;
            int n;
            while ((n = pcmIn.read(in, filled, in.length - filled)) != -1) {
                filled += n;
                if (filled == in.length) {
                    mp3Out.write(out, 0, encoder.encodeBuffer(in, 0, filled, out));
                    filled = 0;
                }
            }
            filled = filled / frame * frame;
            if (filled > 0) {
                mp3Out.write(out, 0, encoder.encodeBuffer(in, 0, filled, out));
            }
            mp3Out.write(out, 0, encoder.encodeFinish(out));
        } catch (IOException e) {
            throw new IllegalStateException("PCM转MP3失败：" + e.getMessage(), e);
        } finally {
            encoder.close();
            closeQuietly(pcmIn);
            closeQuietly(mp3Out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that will not close
            }
        }
    }
}

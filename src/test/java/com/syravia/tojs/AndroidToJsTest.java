/*
 * Tests the page's recording bridge, AndroidToJs, which is fetched from the MainActivity WebView
 * as its "androidApp" JavaScript interface. Tone takes the microphone's place through
 * ShadowAudioRecord and gives exactly the number of bytes fed to it, so the test sets each
 * recording's length. record() feeds the bytes, starts recording, waits until the tone is drained
 * and then stops. The test covers a stop with no start, the reported MP3 duration, a cancel that
 * leaves nothing to stop, and the message when the conversion fails.
 */
package com.syravia.tojs;

import android.webkit.WebView;

import com.syravia.printing.MainActivity;
import com.syravia.printing.R;
import com.syravia.testing.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidToJsTest extends AppTest {

    /** The microphone: a 440 Hz stereo tone of a set number of bytes, then nothing more. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Bytes still to hand out. The monitor guards it because the recording thread reads while
         * the test thread feeds and polls.
         */
        private int left;
        /**
         * Sample counter that runs across reads, so the sine wave continues from one buffer to the
         * next.
         */
        private int frame;

        synchronized void feed(int bytes) {
            left = bytes;
        }

        synchronized boolean drained() {
            return left == 0;
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            synchronized (this) {
                // Rounds down to whole 4-byte frames (two 16-bit channels). For example, size 1026
                // with 96000 left gives 1024.
                int n = Math.min(size, left) / 4 * 4;
                for (int i = 0; i < n; i += 4, frame++) {
                    // A 440 Hz tone at a 16000 Hz sample rate, with amplitude 8000.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 16000.0));
                    // Each sample is written little-endian, low byte first, and the same sample
                    // goes into both the left and the right channel.
                    buf[offset + i] = buf[offset + i + 2] = (byte) s;
                    buf[offset + i + 1] = buf[offset + i + 3] = (byte) (s >> 8);
                }
                left -= n;
                if (n > 0) {
                    return n;
                }
            }
            // With nothing left, the read sleeps outside the lock and then returns 0. This keeps a
            // reading loop from spinning and does not block feed() in the meantime.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    @After
    public void quietMicrophone() {
        // Unregisters the source so that later tests do not read from this Tone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void pageRecordsStopsAndCancels() throws Exception {
        Tone mic = new Tone();
        ShadowAudioRecord.setSource(mic);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AndroidToJs app = (AndroidToJs) shadowOf((WebView) activity.findViewById(R.id.ike_view))
                .getJavascriptInterface("androidApp");

        assertEquals("录音没有开始", new JSONObject(app.stopRecord()).getString("msg"));

        // 1.5 s of 16 kHz 16-bit stereo
        JSONObject stop = record(mic, app, 96000);
        assertEquals(stop.toString(), "success", stop.getString("status"));
        JSONObject audio = new JSONObject(stop.getString("audio"));
        assertEquals("audio/mp3", audio.getString("mime"));
        // 96000 bytes / 4 bytes per frame = 24000 frames, and 24000 / 16000 Hz = 1.5 s, reported
        // as 1500 ms.
        assertEquals(1500, audio.getLong("duration"));
        assertTrue(Base64.getMimeDecoder().decode(audio.getString("data")).length > 0);

        // a cancelled recording leaves nothing for stop
        mic.feed(32000);
        assertEquals("success", new JSONObject(app.startRecord()).getString("status"));
        app.cancelRecord();
        assertEquals("录音没有开始", new JSONObject(app.stopRecord()).getString("msg"));

        // recording again at once after a cancel: the new recording has its own samples, 1 s
        stop = record(mic, app, 64000);
        // 64000 / 4 / 16000 = 1 s. A result of 1000 ms shows that none of the cancelled
        // recording's 32000 bytes were kept.
        assertEquals(1000, new JSONObject(stop.getString("audio")).getLong("duration"));

        // a folder left where the MP3 goes: the conversion fails and stop says so
        File mp3 = new File(activity.getFilesDir(), "AudioRecord/temp.mp3");
        // The earlier MP3 is replaced by a non-empty directory, so the conversion cannot write a
        // file at that path.
        assertTrue(mp3.delete() && new File(mp3, "x").mkdirs());
        assertEquals("获取不到保存的录音数据", record(mic, app, 32000).getString("msg"));
    }

    /** Starts a recording, lets the microphone give that many bytes, and stops it. */
    private static JSONObject record(Tone mic, AndroidToJs app, int bytes) throws Exception {
        mic.feed(bytes);
        assertEquals("success", new JSONObject(app.startRecord()).getString("status"));
        long end = System.currentTimeMillis() + 10000;
        // Drained means the recorder has read every fed byte. The 10 s bound stops a stalled
        // recorder from hanging the test; stop then reports whatever was captured.
        while (!mic.drained() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new JSONObject(app.stopRecord());
    }
}

/*
 * Converts a raw PCM recording file into a playable WAV file. It first writes a 44-byte header
 * built from the constructor's sample rate, channel count and sample width, then copies the PCM
 * bytes after it unchanged in 8 KB chunks.
 */
package com.syravia.utils;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps raw PCM in a WAV file: a 44-byte header for the given settings, then the samples.
 */
public class PcmToWavUtil {

    private int sampleRate;
    private int channels;
    private int bitsPerSample;

    //channel为AudioFormat.CHANNEL_IN_*，encoding为AudioFormat.ENCODING_PCM_*（与AudioRecorder的时长计算一致）
    public PcmToWavUtil(int sampleRate, int channel, int encoding) {
        this.sampleRate = sampleRate;
        // Any channel mask other than CHANNEL_IN_MONO counts as two channels, and any encoding
        // other than 16-bit PCM counts as 8 bits.
        this.channels = (channel == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;
        this.bitsPerSample = (encoding == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8;
    }

    public void pcmToWav(String pcmPath, String wavPath) throws IOException {
        // The data size is taken before copying because the header, which is written first, must
        // already hold it.
        long dataLength = new File(pcmPath).length();
        FileInputStream in = new FileInputStream(pcmPath);
        FileOutputStream out = new FileOutputStream(wavPath);
        try {
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private byte[] wavHeader(long dataLength) {
        // Bytes per sample frame. For example, 16-bit mono gives 1 * 16 / 8 = 2, so at 16000 Hz
        // the byte rate written below is 32000.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size leaves out its own first 8 bytes: the 44-byte header minus 8 leaves 36,
        // plus the data.
        header.putInt((int) (dataLength + 36));
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        header.putInt(16);                        //fmt块长度
        header.putShort((short) 1);               //PCM
        header.putShort((short) channels);
        header.putInt(sampleRate);
        header.putInt(sampleRate * blockAlign);   //每秒字节数
        header.putShort((short) blockAlign);
        header.putShort((short) bitsPerSample);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt((int) dataLength);
        return header.array();
    }
}

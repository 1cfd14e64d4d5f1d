/*
 * Records microphone audio to a PCM file on a background thread and, when stopped, converts it by
 * the mime field (MP3 as set) and returns it as Base64 inside a JSON string. The shared instance
 * from getInstance must first be configured by createAudio or createDefaultAudio, which build the
 * AudioRecord. startRecord then starts capture and a writer thread that drains the recorder into a
 * .pcm file under the app's files directory and passes each chunk to an optional listener.
 * stopRecord and cancelRecord clear the volatile isRecording flag, join the writer, then stop,
 * release and null the AudioRecord, so createAudio must run again before the next recording.
 */
package com.syravia.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import jaygoo.library.converter.Mp3Converter;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecorder {
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;//音频输入-麦克风
    private static final int AUDIO_SAMPLE_RATE = 16000;  //采样率,16000
    //录制通道(立体声)
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
    //16位
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Configuration from the last createAudio or createDefaultAudio call; stopRecord reads the
     * sample rate, channel mask and encoding to compute duration and drive conversion.
     */
    private int audioInput;
    private int audioSampleRate;
    private int audioChannel;
    private int audioEncoding;

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AudioRecorder audioRecorder = null;

    private AudioRecord audioRecord;
    //用于音频录制的缓冲区大小
    private int bufferSizeInBytes = 0;
    //控制录制开关
    private volatile boolean isRecording = false;
    /**
     * Base name for the .pcm, .mp3 and .wav files; every recording reuses it, so createFile
     * replaces the previous recording's files.
     */
    private String fileName = "temp";
    private Context context = null;
    /**
     * Selects the conversion branch in stopRecord; only "audio/wav" and "audio/mp3" produce data.
     */
    private final String mime = "audio/mp3"; //指定PCM文件转换的格式 audio/mp3
    /**
     * Set by the writer thread only after the PCM stream closes; empty means the current recording
     * has produced no file.
     */
    private String pcmFileFullPath = "";
    /**
     * Writer thread from the latest startRecord; waitForWriter joins it.
     */
    private Thread writeThread;

    private AudioRecorder() {}

    public static AudioRecorder getInstance() {
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
        }
        return audioRecorder;
    }

    //初始化音频录制器
    public void createAudio(Context context, int audioInput, int audioSampleRate, int audioChannel, int audioEncoding) {
        this.context = context;
        this.audioInput = audioInput;
        this.audioSampleRate = audioSampleRate;
        this.audioChannel = audioChannel;
        this.audioEncoding = audioEncoding;
        //根据音频配置参数创建缓冲区
        bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncoding);
        // getMinBufferSize returns an error code when the device rejects the sample rate, channel
        // mask or encoding; audioRecord is then left null, which startRecord reports as not
        // initialized.
        if (AudioRecord.ERROR_BAD_VALUE == bufferSizeInBytes || AudioRecord.ERROR == bufferSizeInBytes) {
            //录音初始化失败
            this.audioRecord = null;
        } else {
            // The minimum buffer size serves both as the AudioRecord's internal buffer and as the
            // writer thread's read chunk size.
            this.audioRecord = new AudioRecord(audioInput, audioSampleRate, audioChannel, audioEncoding, bufferSizeInBytes);
        }
    }

    /**
     * Same as createAudio but with the class defaults: microphone, 16000 Hz, stereo, 16-bit PCM.
     */
    public void createDefaultAudio(Context context) {
        this.context = context;
        this.audioInput = AUDIO_INPUT;
        this.audioSampleRate = AUDIO_SAMPLE_RATE;
        this.audioChannel = AUDIO_CHANNEL;
        this.audioEncoding = AUDIO_ENCODING;
        //根据音频配置参数创建缓冲区
        bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncoding);
        if (AudioRecord.ERROR_BAD_VALUE == bufferSizeInBytes || AudioRecord.ERROR == bufferSizeInBytes) {
            //录音初始化失败
            this.audioRecord = null;
        } else {
            this.audioRecord = new AudioRecord(audioInput, audioSampleRate, audioChannel, audioEncoding, bufferSizeInBytes);
        }
    }

    //开始录音
    public String startRecord() {
        HashMap<String, String> rtnMap = new HashMap<>();
        // Needs an AudioRecord that reached the initialized state; after stopRecord or
        // cancelRecord it is null until createAudio or createDefaultAudio runs again.
        if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            // If a recording is already running, clearing the flag ends the old writer's loop, and
            // joining it before the flag is set again keeps two writers off the same .pcm file.
            if (isRecording) {
                isRecording = false;
                waitForWriter();
            }
            isRecording = true;
            // Cleared so stopRecord cannot pick up the previous recording's path if this writer
            // fails to create or write its file.
            this.pcmFileFullPath = "";
            Log.i("AudioRecorder", "开始录音");
            // Recording starts before the writer thread, whose loop runs only while the recorder
            // reports RECORDSTATE_RECORDING.
            audioRecord.startRecording();
            writeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeDataTOFile();
                }
            });
            writeThread.start();
            rtnMap.put("status", "success");
            rtnMap.put("msg", "开始录音");
        } else {
            rtnMap.put("status", "error");
            rtnMap.put("msg", "录音没有初始化");
        }
        return hashMapToJson(rtnMap);
    }

    //结束录音
    public String stopRecord() {
        HashMap<String, String> rtnMap = new HashMap<>();
        // Only a recording started by startRecord and not yet stopped or cancelled reaches the
        // conversion.
        if (isRecording) {
            isRecording = false;
            Log.i("AudioRecorder", "结束录音");
            // Joined before stop and release so the writer's last read runs on a live recorder and
            // pcmFileFullPath is settled before it is read.
            waitForWriter();
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                }
                // Nulling it forces createAudio or createDefaultAudio before the next startRecord.
                audioRecord = null;
            }
            // waitForWriter above waits for the writer thread, which fills in the path after its
            // loop ends and the stream is closed. startRecord clears it, so an empty path means this
            // recording saved no file.
            if (!this.pcmFileFullPath.equals("")) {
                //1、计算文件时长
                String recordBase64Data = null;
                long recordMillis = 0;
                JSONObject dataObj = new JSONObject();
                int channels = 1;
                if (audioChannel != AudioFormat.CHANNEL_IN_MONO) {
                    channels = 2;
                }
                int bitsPerSample = 16;
                if (audioEncoding != AudioFormat.ENCODING_PCM_16BIT) {
                    bitsPerSample = 8;
                }
                // Worked example with the defaults: 16000 Hz, stereo (channels=2), 16-bit
                // (bitsPerSample=16) gives 16000*2*16/8 = 64000 bytes per second. Any channel mask
                // other than mono counts as 2 channels, and any encoding other than 16-bit counts as
                // 8 bits.
                int byteRate = audioSampleRate * channels * bitsPerSample / 8;
                long size = new File(pcmFileFullPath).length();
                // The result is in milliseconds. A 640000-byte PCM file at 64000 bytes/s gives
                // 10000 ms.
                recordMillis = size * 1000L / byteRate;
                //2、转换为wav或mp3文件
                try {
                    // With mime fixed to "audio/mp3" the MP3 branch runs; the output file, like
                    // the PCM file, replaces the one from any earlier recording.
                    if (this.mime.equals("audio/wav")) {
                        //***************** 使用PcmToWavUtil工具类将pcm转成wav格式
                        File wavFile = createFile(fileName + ".wav");
                        PcmToWavUtil pcmToWavUtil = new PcmToWavUtil(audioSampleRate, audioChannel, audioEncoding);
                        pcmToWavUtil.pcmToWav(pcmFileFullPath, wavFile.getAbsolutePath());
                        //***************** 将文件转成Base64字符串
                        recordBase64Data = encodeBase64File(wavFile.getAbsolutePath());
                    } else if (this.mime.equals("audio/mp3")) {
                        //***************** 使用Mp3Convert工具类将pcm转成mp3格式
                        File mp3File = createFile(fileName + ".mp3");
                        Mp3Converter.init(audioSampleRate, channels, 0, AUDIO_SAMPLE_RATE, 96, 7);
                        Mp3Converter.convertMp3(pcmFileFullPath, mp3File.getAbsolutePath());
                        //***************** 将文件转成Base64字符串
                        recordBase64Data = encodeBase64File(mp3File.getAbsolutePath());
                    }
                    // duration is in milliseconds and data holds the Base64 bytes of the converted
                    // file. This object is stringified and stored under the audio key, so callers
                    // get a JSON string nested inside JSON.
                    dataObj.put("duration", recordMillis);
                    dataObj.put("mime", this.mime);
                    dataObj.put("data", recordBase64Data);
                } catch (Exception e) {
                    e.printStackTrace();
                    rtnMap.put("status", "error");
                    rtnMap.put("msg", "获取不到保存的录音数据");
                    return hashMapToJson(rtnMap);
                }
                String dataStr = dataObj.toString();
                Log.i("AudioRecorder", "成功获取到录音PCM数据：长度（base64）" + recordBase64Data.length() + " 时间（毫秒）" + recordMillis
                    + " 采样率" + audioSampleRate);
                rtnMap.put("status", "success");
                rtnMap.put("msg", "结束录音");
                rtnMap.put("audio", dataStr);
            } else {
                Log.i("AudioRecorder", "获取不到保存的录音数据");
                rtnMap.put("status", "error");
                rtnMap.put("msg", "获取不到保存的录音数据");
            }
        } else {
            rtnMap.put("status", "error");
            rtnMap.put("msg", "录音没有开始");
        }
        return hashMapToJson(rtnMap);
    }

    //取消录音
    public void cancelRecord() {
        // Stops capture without converting anything. waitForWriter lets the writer thread close
        // the PCM file and record its path, so a recording started next reads alone.
        isRecording = false;
        Log.i("AudioRecorder", "取消录音");
        waitForWriter();
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
            }
            audioRecord = null;
        }
    }

    //等待写文件线程结束
    private void waitForWriter() {
        // Blocks the caller until the writer thread ends; it returns at once when no thread was
        // started or it has already finished, and an interrupt is logged and ends the wait.
        if (writeThread != null) {
            try {
                writeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //将音频信息写入文件
    private void writeDataTOFile() {
        //new一个byte数组用来存一些字节数据，大小为缓冲区大小
        byte[] audiodata = new byte[bufferSizeInBytes];
        // If the file cannot be created the thread ends with pcmFileFullPath still empty, which
        // stopRecord reports as missing data.
        File file = createFile(fileName + ".pcm");
        if (file == null) {
            Log.e("AudioRecorder", "创建文件失败");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);// 建立一个可存取字节的文件
            int readsize = 0;
            // The loop ends when the flag is cleared by stop, cancel or a restart, or when the
            // recorder leaves the recording state.
            while (isRecording && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                //读取写入音频数据到缓冲区
                readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
                // Negative values are AudioRecord error codes and are skipped; a zero-length read
                // writes nothing.
                if (readsize >= 0) {
                    fos.write(audiodata, 0, readsize);//将录音的内容放入到fos中
                    // Copying the field into a local once keeps a concurrent setListener(null)
                    // from taking effect between the check and the call. The listener runs on the
                    // writer thread and gets the shared buffer, which the next read overwrites.
                    RecordStreamListener listener = this.listener;
                    if (listener != null) {
                        listener.onRecording(audiodata, 0, readsize);
                    }
                }
            }
            fos.close();//关闭写入流
            Log.i("AudioRecorder", "保存录音成功:" + file.getAbsolutePath() + "[size=" + file.length() + "]");
            // Published only after close, so a non-empty path names a finished file, and the join
            // in waitForWriter makes it visible to the stopping thread.
            this.pcmFileFullPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将文件转换为Base64编码字符串
    public String encodeBase64File(String path) throws IOException {
        // Reads the file into one array sized from its length and encodes it with Base64.DEFAULT,
        // which inserts line breaks in the output.
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    //将Hash数据转换为JSON字符串
    public String hashMapToJson(HashMap<String, String> hashMap) {
        // Every value is stored as a string; a null value becomes the text "null" through the
        // string concatenation.
        JSONObject rtnObj = new JSONObject();
        Set<String> set = hashMap.keySet();
        for (String key : set) {
            try {
                rtnObj.put(key, "" + hashMap.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rtnObj.toString();
    }

    //生成文件
    private File createFile(String fileName) {
        // Files live in an AudioRecord folder under the app's internal files directory, created on
        // first use.
        File att_dir = new File(context.getFilesDir() + "/AudioRecord/");
        if (!att_dir.exists()) {
            att_dir.mkdirs();
        }
        String pcmFilePath = context.getFilesDir() + "/AudioRecord/" + fileName;
        File pcmFile = new File(pcmFilePath);
        // A file of the same name is deleted first, so each call starts empty; null is returned if
        // creation fails.
        if (pcmFile.exists()) {
            pcmFile.delete();
        }
        try {
            pcmFile.createNewFile();//创建新文件
        } catch (IOException e) {
            pcmFile = null;
            e.printStackTrace();
        }
        return pcmFile;
    }

    //录音事件监听器
    private RecordStreamListener listener;

    public interface RecordStreamListener {
        void onRecording(byte[] data, int offset, int length);
    }
    public void setListener(RecordStreamListener listener) {
        this.listener = listener;
    }

}

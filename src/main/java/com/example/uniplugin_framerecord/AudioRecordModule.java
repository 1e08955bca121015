/*
 * Captures 16-bit mono microphone PCM for a JS caller and streams it back as Base64 byte frames
 * with a volume figure, optionally noise-reduced by spectral subtraction. startRecord sets up an
 * AudioRecord and starts a RecordingRunnable thread, which reads about 40 ms per tick, cuts the
 * bytes into frames and sends each through the kept-alive JS callback; stopRecord clears the
 * shared isRecording flag, joins that thread and releases the recorder. With suppression on,
 * NoiseSuppressor first averages one second of noise spectrum, marked by the shared
 * isNoiseProfileCollected flag, before filtering. Other methods set audio output routing, report
 * it, and bring the app's launch activity forward.
 */
package com.example.uniplugin_framerecord;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AudioRecordModule extends UniModule {

    /**
     * Used when options omit sampleRate or frameSize: fastjson's getIntValue yields 0 for a
     * missing key, and startRecord replaces any value <= 0 with these defaults.
     */
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    /**
     * Counts bytes, not samples: 1280 bytes is 640 16-bit samples, which is exactly 40 ms at 16000
     * Hz.
     */
    private static final int DEFAULT_FRAME_SIZE = 1280;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sets the pace of the reading loop and the size of each read, e.g. 16000 * 40 / 1000 = 640
     * samples, 1280 bytes.
     */
    private static final int FIXED_CALLBACK_INTERVAL_MS = 40;

    private AudioRecord audioRecord;
    private UniJSCallback realTimeCallback;
    /**
     * Written by the JS-called start and stop methods and polled by the recording thread, hence
     * volatile; clearing it is what ends the thread's loop.
     */
    private volatile boolean isRecording;
    private Thread recordingThread;
    /**
     * Both values stay at their last setting after a stop and are reported by getConfig and in the
     * status payloads.
     */
    private int currentSampleRate = DEFAULT_SAMPLE_RATE;
    private int currentFrameSize = DEFAULT_FRAME_SIZE;
    /**
     * Copied into each new RecordingRunnable as a final value, so changing it through
     * enableNoiseSuppression does not alter a thread that is already running.
     */
    private boolean isNoiseSuppressionEnabled = false;
    private float noiseReductionLevel = 0.7f;
    /**
     * Created in startRecord only when suppression is requested, otherwise null; the same object
     * is shared with the recording thread.
     */
    private NoiseSuppressor noiseSuppressor;
    /**
     * Converted to a sample count for each recording, e.g. 16000 Hz * 1000 / 1000 = 16000 samples.
     */
    private int noiseProfileDurationMs = 1000; // 噪声样本采集时间（1秒）
    /**
     * Set true by the recording thread once enough noise samples are gathered and reset to false
     * from the UI-thread methods, hence volatile; until it is true frames pass through unfiltered.
     */
    private volatile boolean isNoiseProfileCollected = false;

    /**
     * Starts a fresh capture; a running one is stopped first, which delivers STOPPED on the
     * previous callback before the new callback replaces it. The callback is stored before
     * anything can fail, so sendErrorToJS reaches this caller. On success it gets
     * RECORDING_STARTED and then every frame and status from the recording thread on the same
     * callback; on failure it gets one error payload and no thread starts.
     */
    @UniJSMethod(uiThread = false)
    public void startRecord(JSONObject options, UniJSCallback callback) {
        if (isRecording) {
            stopRecordInternal();
        }

        this.realTimeCallback = callback;

        try {
            currentSampleRate = options.getIntValue("sampleRate");
            if (currentSampleRate <= 0) currentSampleRate = DEFAULT_SAMPLE_RATE;

            currentFrameSize = options.getIntValue("frameSize");
            if (currentFrameSize <= 0) currentFrameSize = DEFAULT_FRAME_SIZE;

            isNoiseSuppressionEnabled = options.getBooleanValue("enableNoiseSuppression");
            noiseReductionLevel = options.getFloatValue("noiseReductionLevel");
            // Only values <= 0, including a missing key, fall back to 0.7; any other value is
            // passed on as given.
            if (noiseReductionLevel <= 0) noiseReductionLevel = 0.7f;

            // 初始化降噪器
            if (isNoiseSuppressionEnabled) {
                // frameSize is halved because the suppressor counts 16-bit samples while frameSize
                // counts bytes: 1280 bytes gives a 640-sample window.
                noiseSuppressor = new NoiseSuppressor(currentSampleRate, currentFrameSize / 2, noiseReductionLevel);
                isNoiseProfileCollected = false;
                Log.d("AudioRecord", "降噪功能已启用，强度: " + noiseReductionLevel);
            } else {
                noiseSuppressor = null;
                Log.d("AudioRecord", "降噪功能已禁用");
            }

            // Samples per 40 ms tick, e.g. 44100 * 40 / 1000 = 1764. Integer division gives 0 only
            // for rates under 25 Hz, so it is held at 1 to keep the later sizes non-zero.
            int targetSamplesPerInterval = currentSampleRate * FIXED_CALLBACK_INTERVAL_MS / 1000;
            if (targetSamplesPerInterval <= 0) {
                targetSamplesPerInterval = 1;
            }

            Log.d("AudioRecord", "参数 - sampleRate: " + currentSampleRate +
                    ", frameSize: " + currentFrameSize +
                    ", 降噪: " + isNoiseSuppressionEnabled +
                    ", 降噪强度: " + noiseReductionLevel);

            // getMinBufferSize returns a negative error code instead of a size when the rate,
            // channel or format combination is unsupported.
            int minBufferSize = AudioRecord.getMinBufferSize(currentSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                sendErrorToJS("不支持的音频参数，最小缓冲区大小计算失败");
                return;
            }

            // The buffer is raised to at least four ticks of audio (samples * 8 = 4 *
            // bytesPerInterval) and then rounded up to whole ticks. Example at 44100 Hz:
            // bytesPerInterval 3528, recommended 14112; a platform minimum of 15000 exceeds that
            // and rounds up to 5 * 3528 = 17640.
            int bytesPerInterval = targetSamplesPerInterval * 2;
            int recommendedBufferSize = targetSamplesPerInterval * 8;
            if (minBufferSize < recommendedBufferSize) {
                minBufferSize = recommendedBufferSize;
            }
            if (minBufferSize % bytesPerInterval != 0) {
                minBufferSize = ((minBufferSize / bytesPerInterval) + 1) * bytesPerInterval;
            }

            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    currentSampleRate,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    minBufferSize
            );

            // A constructed AudioRecord can still fail to initialize; it is released at once so
            // the native recorder is not held.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                sendErrorToJS("音频录制器初始化失败，状态码: " + audioRecord.getState());
                audioRecord.release();
                audioRecord = null;
                return;
            }

            // The flag is set before the thread starts, because the thread's loop exits at once if
            // it reads false.
            isRecording = true;
            audioRecord.startRecording();
            // The runnable receives the current suppressor reference and enable flag; replacing
            // that field or flipping the flag later does not reach this thread, while calls on the
            // same suppressor object do.
            recordingThread = new Thread(new RecordingRunnable(
                    minBufferSize,
                    currentFrameSize,
                    targetSamplesPerInterval,
                    noiseSuppressor,
                    isNoiseSuppressionEnabled
            ));
            recordingThread.start();

            Map<String, Object> result = new HashMap<>();
            Map<String, Object> info = new HashMap<>();
            info.put("status", "RECORDING_STARTED");
            info.put("sampleRate", currentSampleRate);
            info.put("frameSize", currentFrameSize);
            info.put("noiseSuppression", isNoiseSuppressionEnabled);
            info.put("noiseReductionLevel", noiseReductionLevel);
            result.put("detail", info);
            // invokeAndKeepAlive keeps the callback usable for the stream of frames that follows.
            callback.invokeAndKeepAlive(result);

        } catch (Exception e) {
            // Any exception here, including a null options object, is reported as a single error
            // payload.
            e.printStackTrace();
            sendErrorToJS("启动录音失败: " + e.getMessage());
        }
    }

    /**
     * When nothing is recording the internal steps skip their null parts, but STOPPED is still
     * sent if a callback was ever stored.
     */
    @UniJSMethod(uiThread = false)
    public void stopRecord() {
        stopRecordInternal();
    }

    /**
     * Order matters: the flag is cleared first so the thread leaves its loop, the thread is joined
     * for up to 1 s so it flushes its remaining bytes while the recorder still exists, and only
     * then is the recorder stopped and released. STOPPED goes out last with invoke, unlike the
     * kept-alive frame deliveries.
     */
    private void stopRecordInternal() {
        isRecording = false;

        if (recordingThread != null) {
            try {
                recordingThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordingThread = null;
        }

        if (audioRecord != null) {
            try {
                // stop() is called only while actually recording; release() runs either way, and
                // errors from either are only printed.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioRecord = null;
        }

        // realTimeCallback is not cleared here, so it still refers to the last callback after
        // stopping.
        if (realTimeCallback != null) {
            Map<String, Object> result = new HashMap<>();
            Map<String, Object> info = new HashMap<>();
            info.put("status", "STOPPED");
            info.put("frameSize", currentFrameSize);
            info.put("noiseSuppression", isNoiseSuppressionEnabled);
            result.put("detail", info);
            realTimeCallback.invoke(result);
        }
    }

    // 开启降噪
    @UniJSMethod(uiThread = true)
    public void enableNoiseSuppression(JSONObject options) {
        boolean enable = options.getBooleanValue("enable");
        float level = options.getFloatValue("level");

        if (level > 0) {
            noiseReductionLevel = Math.max(0, Math.min(1, level));
        }

        this.isNoiseSuppressionEnabled = enable;

        if (enable) {
            // 重新初始化降噪器
            if (noiseSuppressor != null) {
                noiseSuppressor.resetNoiseProfile();
                isNoiseProfileCollected = false;
            }
            Log.d("AudioRecord", "降噪已启用，强度: " + noiseReductionLevel);
        } else {
            Log.d("AudioRecord", "降噪已禁用");
        }
    }

    // 设置降噪强度
    @UniJSMethod(uiThread = true)
    public void setNoiseReductionLevel(JSONObject options) {
        float level = options.getFloatValue("level");
        this.noiseReductionLevel = Math.max(0, Math.min(1, level));

        if (noiseSuppressor != null) {
            noiseSuppressor.setNoiseReductionLevel(noiseReductionLevel);
        }

        Log.d("AudioRecord", "降噪强度已设置为: " + noiseReductionLevel);
    }

    // 手动收集噪声样本
    @UniJSMethod(uiThread = true)
    public void collectNoiseProfile(JSONObject options, UniJSCallback callback) {
        if (noiseSuppressor != null) {
            noiseSuppressor.resetNoiseProfile();
            isNoiseProfileCollected = false;

            Map<String, Object> result = new HashMap<>();
            Map<String, Object> info = new HashMap<>();
            info.put("status", "NOISE_PROFILE_RESET");
            info.put("message", "请开始录制以收集环境噪声样本");
            result.put("detail", info);
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("sampleRate", currentSampleRate);
        config.put("frameSize", currentFrameSize);
        config.put("channels", 1);
        config.put("audioFormat", "PCM_16BIT");
        config.put("isRecording", isRecording);
        config.put("fixedCallbackIntervalMs", FIXED_CALLBACK_INTERVAL_MS);
        config.put("noiseSuppressionEnabled", isNoiseSuppressionEnabled);
        config.put("noiseReductionLevel", noiseReductionLevel);
        config.put("noiseProfileCollected", isNoiseProfileCollected);
        return config;
    }

    /**
     * Body of the recording thread: on each 40 ms tick it reads one tick of PCM, feeds the noise
     * profile while one is being gathered, appends the bytes to accumulatedBuffer and emits every
     * whole frame; leftovers wait for the next tick and are flushed after the loop ends. It reads
     * the outer isRecording, audioRecord, realTimeCallback and isNoiseProfileCollected on every
     * pass.
     */
    private class RecordingRunnable implements Runnable {
        private final int bufferSize;
        private final int frameSize;
        /**
         * Equal to frameSize, since frameSize is already a byte count.
         */
        private final int bytesPerFrame;
        private final int samplesPer40ms;
        private final int bytesPer40ms;
        private final NoiseSuppressor noiseSuppressor;
        private final boolean enableNoiseSuppression;
        /**
         * Samples fed to the noise profile so far; set back to 0 when a profile reset is seen
         * after a completed collection.
         */
        private int noiseSampleCount = 0;
        private int noiseAnalysisSamples;

        /**
         * Start of the current tick in System.nanoTime units; advanced by exactly one interval per
         * tick.
         */
        private long lastCallbackTime = 0;
        private static final long CALLBACK_INTERVAL_NS = FIXED_CALLBACK_INTERVAL_MS * 1000000L;
        private byte[] accumulatedBuffer;
        /**
         * Bytes pending in accumulatedBuffer, which always start at index 0.
         */
        private int accumulatedBytes = 0;

        public RecordingRunnable(int bufferSize, int frameSize, int samplesPer40ms,
                                 NoiseSuppressor noiseSuppressor, boolean enableNoiseSuppression) {
            this.bufferSize = bufferSize;
            this.frameSize = frameSize;
            this.bytesPerFrame = frameSize;
            this.samplesPer40ms = samplesPer40ms;
            this.bytesPer40ms = samplesPer40ms * 2;
            this.noiseSuppressor = noiseSuppressor;
            this.enableNoiseSuppression = enableNoiseSuppression;
            // Computed from the outer currentSampleRate at construction, so 16000 Hz gives 16000
            // samples, which is 25 reads of 640 samples.
            this.noiseAnalysisSamples = currentSampleRate * noiseProfileDurationMs / 1000;

            // Sized to max(2 frames, 2 ticks) bytes, e.g. max(2560, 2560) = 2560 at defaults.
            // After each processAccumulatedData fewer than bytesPerFrame bytes remain, so the free
            // space always exceeds one tick's read.
            this.accumulatedBuffer = new byte[Math.max(frameSize * 2, samplesPer40ms * 4)];
            Log.d("AudioRecord", "录音线程 - 降噪: " + enableNoiseSuppression +
                    ", 噪声分析样本数: " + noiseAnalysisSamples);
        }

        @Override
        public void run() {
            byte[] audioBuffer = new byte[bufferSize];
            byte[] tempFrameBuffer = new byte[bytesPerFrame];

            // Ticks are measured from thread start, so the first read happens only after one full
            // interval.
            lastCallbackTime = System.nanoTime();

            // The loop also ends if the recorder is released or leaves the recording state, not
            // only when isRecording is cleared.
            while (isRecording && audioRecord != null &&
                    audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                try {
                    long currentTime = System.nanoTime();
                    long timeSinceLastCallback = currentTime - lastCallbackTime;

                    if (timeSinceLastCallback >= CALLBACK_INTERVAL_NS) {
                        if (accumulatedBytes > 0) {
                            processAccumulatedData();
                        }

                        if (bytesPer40ms > 0) {
                            // A blocking read of one tick, e.g. 1280 bytes at 16000 Hz; bufferSize
                            // is at least four ticks, so Math.min picks the tick size.
                            int bytesRead = audioRecord.read(audioBuffer, 0, Math.min(bufferSize, bytesPer40ms));

                            // read returns 0 or a negative error code on failure, which skips this
                            // tick's data but still advances the schedule.
                            if (bytesRead > 0) {
                                // A profile reset during the recording starts a new collection.
                                if (!isNoiseProfileCollected && noiseSampleCount >= noiseAnalysisSamples) {
                                    noiseSampleCount = 0;
                                }
                                // 收集噪声样本用于降噪
                                if (enableNoiseSuppression && noiseSuppressor != null &&
                                        !isNoiseProfileCollected && noiseSampleCount < noiseAnalysisSamples) {

                                    // Bytes are little-endian: the low byte is masked to 0..255
                                    // and the high byte keeps its sign through the shift. Example:
                                    // 0x34, 0x12 gives 0x1234 = 4660; 0x00, 0xFF gives -256.
                                    short[] samples = new short[bytesRead / 2];
                                    for (int i = 0; i < samples.length; i++) {
                                        int low = audioBuffer[i * 2] & 0xFF;
                                        int high = audioBuffer[i * 2 + 1] << 8;
                                        samples[i] = (short) (high | low);
                                    }
                                    // The same tick is also appended and emitted below;
                                    // applyNoiseSuppression passes it through unchanged because
                                    // the profile is not yet marked collected.
                                    noiseSuppressor.collectNoiseProfile(samples);
                                    noiseSampleCount += samples.length;

                                    // At 16000 Hz the target of 16000 samples is reached exactly
                                    // after 25 reads of 640; with other sizes the count may pass
                                    // it by part of a read.
                                    if (noiseSampleCount >= noiseAnalysisSamples) {
                                        isNoiseProfileCollected = true;
                                        Log.d("AudioRecord", "噪声样本收集完成，开始降噪处理");

                                        if (realTimeCallback != null) {
                                            Map<String, Object> noiseInfo = new HashMap<>();
                                            noiseInfo.put("status", "NOISE_PROFILE_COLLECTED");
                                            noiseInfo.put("message", "噪声分析完成，开始降噪");
                                            Map<String, Object> result = new HashMap<>();
                                            result.put("detail", noiseInfo);
                                            realTimeCallback.invokeAndKeepAlive(result);
                                        }
                                    }
                                }

                                // When a read does not fit, both it and the pending bytes are
                                // dropped so the buffer starts empty again.
                                int availableSpace = accumulatedBuffer.length - accumulatedBytes;
                                if (bytesRead <= availableSpace) {
                                    System.arraycopy(audioBuffer, 0, accumulatedBuffer, accumulatedBytes, bytesRead);
                                    accumulatedBytes += bytesRead;

                                    processAccumulatedData();
                                } else {
                                    Log.w("AudioRecord", "累积缓冲区溢出");
                                    accumulatedBytes = 0;
                                }
                            }
                        }

                        // The schedule moves on by exactly one interval, so a late wake-up or a
                        // slow read is caught up by the next reads instead of pushing it later.
                        lastCallbackTime += CALLBACK_INTERVAL_NS;
                    } else {
                        // Remaining wait in whole milliseconds, rounded down, and at least 1 ms so
                        // the loop does not spin: with 39.6 ms left it sleeps 39 ms, then 1 ms
                        // more on the next pass.
                        long sleepTime = (CALLBACK_INTERVAL_NS - timeSinceLastCallback) / 1000000;
                        try {
                            Thread.sleep(Math.max(1, sleepTime));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                } catch (Exception e) {
                    // A read failure is reported once and ends the thread; the recorder itself is
                    // left for stopRecord to release.
                    e.printStackTrace();
                    sendErrorToJS("读取音频数据异常: " + e.getMessage());
                    break;
                }
            }

            // Final flush: whole frames are sent as they are, without applyNoiseSuppression, and
            // any tail shorter than a frame goes out with isFullFrame false.
            if (accumulatedBytes > 0) {
                if (realTimeCallback != null) {
                    int offset = 0;
                    while (offset + bytesPerFrame <= accumulatedBytes) {
                        byte[] frameData = new byte[bytesPerFrame];
                        System.arraycopy(accumulatedBuffer, offset, frameData, 0, bytesPerFrame);
                        sendAudioFrame(frameData, bytesPerFrame, true);
                        offset += bytesPerFrame;
                    }

                    if (offset < accumulatedBytes) {
                        int remainingBytes = accumulatedBytes - offset;
                        byte[] partialFrame = new byte[remainingBytes];
                        System.arraycopy(accumulatedBuffer, offset, partialFrame, 0, remainingBytes);
                        sendAudioFrame(partialFrame, remainingBytes, false);
                    }
                }
            }
        }

        /**
         * Emits every whole frame from the front of accumulatedBuffer, then moves the leftover to
         * index 0. Example: 1900 bytes pending with 1280-byte frames sends one frame and keeps
         * 620; at defaults each 1280-byte read yields exactly one frame and no leftover.
         */
        private void processAccumulatedData() {
            int offset = 0;

            while (offset + bytesPerFrame <= accumulatedBytes) {
                byte[] frameData = new byte[bytesPerFrame];
                System.arraycopy(accumulatedBuffer, offset, frameData, 0, bytesPerFrame);

                // 应用降噪
                byte[] processedData = applyNoiseSuppression(frameData);

                sendAudioFrame(processedData, bytesPerFrame, true);
                offset += bytesPerFrame;
            }

            // When no frame was sent, nothing moves and the pending count stays as it was.
            if (offset > 0) {
                int remainingBytes = accumulatedBytes - offset;
                if (remainingBytes > 0) {
                    System.arraycopy(accumulatedBuffer, offset, accumulatedBuffer, 0, remainingBytes);
                }
                accumulatedBytes = remainingBytes;
            }
        }

        // 应用降噪处理
        private byte[] applyNoiseSuppression(byte[] audioData) {
            // Returns the input array itself when suppression is off for this thread, there is no
            // suppressor, or the profile is still being gathered; on a processing exception it
            // also returns the input, so the frame still goes out unfiltered.
            if (!enableNoiseSuppression || noiseSuppressor == null || !isNoiseProfileCollected) {
                return audioData;
            }

            try {
                // 转换为short数组
                short[] samples = new short[audioData.length / 2];
                for (int i = 0; i < samples.length; i++) {
                    int low = audioData[i * 2] & 0xFF;
                    int high = audioData[i * 2 + 1] << 8;
                    samples[i] = (short) (high | low);
                }

                // 应用降噪
                short[] processedSamples = noiseSuppressor.applyNoiseSuppression(samples);

                // 转换回byte数组
                byte[] processedData = new byte[audioData.length];
                // Written back little-endian, e.g. -256 becomes 0x00, 0xFF; the output array keeps
                // the input's byte length.
                for (int i = 0; i < processedSamples.length; i++) {
                    int sample = processedSamples[i];
                    processedData[i * 2] = (byte) (sample & 0xFF);
                    processedData[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
                }

                return processedData;
            } catch (Exception e) {
                Log.e("AudioRecord", "降噪处理失败: " + e.getMessage());
                return audioData;
            }
        }

        private void sendAudioFrame(byte[] frameData, int dataLength, boolean isCompleteFrame) {
            // Encodes only the first dataLength bytes, without line breaks, and attaches sizes,
            // frame flags, an RMS volume and a wall-clock millisecond timestamp;
            // invokeAndKeepAlive lets the same callback receive the next frame.
            if (realTimeCallback != null) {
                Map<String, Object> frameInfo = new HashMap<>();

                String base64Data = Base64.encodeToString(frameData, 0, dataLength, Base64.NO_WRAP);
                frameInfo.put("audioData", base64Data);
                frameInfo.put("dataLength", dataLength);
                frameInfo.put("frameSize", frameSize);
                frameInfo.put("isFullFrame", isCompleteFrame);
                frameInfo.put("noiseSuppressionApplied", enableNoiseSuppression && isNoiseProfileCollected);
                frameInfo.put("expectedIntervalMs", FIXED_CALLBACK_INTERVAL_MS);
                frameInfo.put("volume", calculateVolume(frameData, dataLength));
                frameInfo.put("timestamp", System.currentTimeMillis());

                Map<String, Object> result = new HashMap<>();
                result.put("detail", frameInfo);
                realTimeCallback.invokeAndKeepAlive(result);
            }
        }

        /**
         * RMS level in dBFS of the 16-bit little-endian samples in the first length bytes; an odd
         * final byte is ignored. Example: a constant amplitude of 3277 gives rms 3277, 3277 /
         * 32768 ≈ 0.1 and 20 * log10(0.1) = -20 dB.
         */
        private double calculateVolume(byte[] buffer, int length) {
            // Fewer than two bytes hold no sample, so the same -100 floor as for silence is
            // returned.
            if (length < 2) return -100;

            double sum = 0;
            int count = 0;

            for (int i = 0; i < length - 1; i += 2) {
                short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
                // Each square is computed in int; the largest, (-32768) squared, is 2^30 and fits.
                sum += sample * sample;
                count++;
            }

            if (count == 0) return -100;

            double rms = Math.sqrt(sum / count);
            // Relative to full scale (32768), so a full-scale frame gives 0 dB. The result is kept
            // within [-100, 0]. All-zero samples give log10(0) = -Infinity, which clamps to -100.
            double db = 20 * Math.log10(rms / 32768);
            return Math.max(-100, Math.min(db, 0));
        }
    }

    /**
     * Errors go through the stored callback with invoke; with no callback stored the message is
     * dropped.
     */
    private void sendErrorToJS(String message) {
        if (realTimeCallback != null) {
            Map<String, Object> result = new HashMap<>();
            Map<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("error", message);
            errorInfo.put("frameSize", currentFrameSize);
            errorInfo.put("noiseSuppression", isNoiseSuppressionEnabled);
            result.put("detail", errorInfo);
            realTimeCallback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void forceStereoOutput(JSONObject options) {
        // Picks a routing helper from outputType, defaulting to the headset route when the key is
        // missing; any other value changes nothing. Without an SDK instance or context it does
        // nothing, and exceptions are only logged.
        try {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                AudioManager audioManager = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);

                // 根据参数决定使用哪种输出
                String outputType = options.getString("outputType");
                if (outputType == null) {
                    outputType = "headset"; // 默认使用耳机
                }

                switch (outputType) {
                    case "headset":
                        forceHeadsetOutput(audioManager);
                        break;
                    case "speaker":
                        forceSpeakerOutput(audioManager);
                        break;
                    case "bluetooth":
                        forceBluetoothOutput(audioManager);
                        break;
                    default:
                        // 不做特殊处理，使用系统默认
                        Log.d("AudioRecord", "使用默认音频路由");
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("AudioRecord", "设置音频输出失败: " + e.getMessage());
        }
    }

    /**
     * 强制使用耳机输出
     */
    private void forceHeadsetOutput(AudioManager audioManager) {
        // Sets communication mode, then routes to the first present of wired headset, Bluetooth
        // A2DP or the earpiece; the speakerphone is turned off in each case and SCO is switched on
        // only in the A2DP branch. The stereo key=value parameters are sent whichever route was
        // chosen.
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (audioManager.isWiredHeadsetOn()) {
                // 有线耳机
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(false);
                Log.d("AudioRecord", "音频路由：有线耳机");
            } else if (audioManager.isBluetoothA2dpOn()) {
                // 蓝牙耳机
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(true);
                Log.d("AudioRecord", "音频路由：蓝牙耳机");
            } else {
                // 听筒
                audioManager.setSpeakerphoneOn(false);
                Log.d("AudioRecord", "音频路由：听筒（单声道）");
            }

            // 设置立体声参数（如果设备支持）
            audioManager.setParameters("audio_output_mode=stereo");
            audioManager.setParameters("headset_stereo=true");

        } catch (Exception e) {
            Log.e("AudioRecord", "设置耳机输出失败: " + e.getMessage());
        }
    }

    /**
     * 强制使用扬声器输出（立体声）
     */
    private void forceSpeakerOutput(AudioManager audioManager) {
        // Normal mode with the speakerphone on and SCO off, followed by two key=value parameters
        // for stereo speaker output.
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setBluetoothScoOn(false);

            // 尝试启用立体声扬声器
            audioManager.setParameters("stereo_speaker=true");
            audioManager.setParameters("audio_output_mode=dual");

            Log.d("AudioRecord", "音频路由：扬声器");

        } catch (Exception e) {
            Log.e("AudioRecord", "设置扬声器输出失败: " + e.getMessage());
        }
    }

    /**
     * 强制使用蓝牙输出
     */
    private void forceBluetoothOutput(AudioManager audioManager) {
        // Routes through Bluetooth SCO in communication mode: SCO is flagged on and started before
        // the speakerphone is turned off, then the A2DP key=value parameters are sent. It does not
        // check that a Bluetooth device is connected.
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setSpeakerphoneOn(false);

            // 蓝牙A2DP通常支持立体声
            audioManager.setParameters("bluetooth_enable_a2dp=true");
            audioManager.setParameters("a2dp_stereo=true");

            Log.d("AudioRecord", "音频路由：蓝牙A2DP立体声");

        } catch (Exception e) {
            Log.e("AudioRecord", "设置蓝牙输出失败: " + e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getAudioOutputStatus() {
        // Returns an empty object when there is no context, and an error key when a query throws;
        // mode is the raw AudioManager mode integer.
        JSONObject status = new JSONObject();

        try {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                AudioManager audioManager = (AudioManager) mUniSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);

                status.put("hasWiredHeadset", audioManager.isWiredHeadsetOn());
                status.put("hasBluetoothA2dp", audioManager.isBluetoothA2dpOn());
                status.put("isBluetoothScoOn", audioManager.isBluetoothScoOn());
                status.put("isSpeakerphoneOn", audioManager.isSpeakerphoneOn());
                status.put("mode", audioManager.getMode());
                // True with a wired headset, A2DP on, or a model name matched by
                // isDeviceHasStereoSpeaker; that last check reads only the model string, not the
                // audio hardware.
                status.put("canOutputStereo",
                        audioManager.isWiredHeadsetOn() ||
                                audioManager.isBluetoothA2dpOn() ||
                                isDeviceHasStereoSpeaker());
                status.put("currentOutput", getCurrentOutputType(audioManager));
            }
        } catch (Exception e) {
            status.put("error", e.getMessage());
        }

        return status;
    }

    /**
     * 检查设备是否有立体声扬声器
     */
    private boolean isDeviceHasStereoSpeaker() {
        // Guesses from Build.MODEL by lower-cased substring match against a fixed list of names; a
        // model string containing none of them gives false.
        try {
            // 常见有立体声扬声器的设备
            String model = Build.MODEL.toLowerCase();
            return model.contains("pixel") || // Google Pixel系列
                    model.contains("xiaomi") || // 小米某些型号
                    model.contains("huawei") || // 华为某些型号
                    model.contains("samsung") || // 三星某些型号
                    model.contains("oneplus");  // 一加某些型号
        } catch (Exception e) {
            return false;
        }
    }

    private String getCurrentOutputType(AudioManager audioManager) {
        // Checks in a fixed priority, so with A2DP and a wired headset both on the result is
        // bluetooth_stereo; if none of the three is on it reports the earpiece.
        if (audioManager.isBluetoothA2dpOn()) {
            return "bluetooth_stereo";
        } else if (audioManager.isWiredHeadsetOn()) {
            return "wired_headset_stereo";
        } else if (audioManager.isSpeakerphoneOn()) {
            return "speaker";
        } else {
            return "earpiece_mono";
        }
    }


    /**
     * 简单降噪处理类（自定义实现，不依赖WebRTC）
     */
    private class NoiseSuppressor {
        /**
         * Spectral subtraction on one window of samples: collectNoiseProfile averages the
         * magnitude spectrum of noise windows, and applyNoiseSuppression subtracts a scaled copy
         * of that average from each window's magnitudes, keeps the window's phase and transforms
         * back.
         */
        private int sampleRate;
        /**
         * Counted in samples, not bytes: half the outer frameSize.
         */
        private int frameSize;
        /**
         * Smallest power of two at least twice frameSize, so the window is zero padded to at least
         * double its length; 640 samples give 2048.
         */
        private int fftSize;
        private float[] noiseProfile = null;
        private float[] previousMagnitude = null;
        private float[] previousPhase = null;
        private float noiseReductionLevel = 0.7f;
        /**
         * Base fraction of each bin's own magnitude kept after subtraction; scaled down by the
         * level in spectralSubtraction.
         */
        private float spectralFloor = 0.01f;

        public NoiseSuppressor(int sampleRate, int frameSize, float noiseReductionLevel) {
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
            this.noiseReductionLevel = noiseReductionLevel;

            // 计算FFT大小（2的幂）
            this.fftSize = 1;
            while (this.fftSize < frameSize * 2) {
                this.fftSize <<= 1;
            }

            Log.d("AudioRecord", "NoiseSuppressor初始化: FFT大小=" + fftSize + ", 降噪强度=" + noiseReductionLevel);
        }

        /**
         * 收集噪声样本
         */
        public void collectNoiseProfile(short[] audioSamples) {
            // The profile starts at zero and each call adds 10% of the new spectrum, an
            // exponential moving average. After the 25 windows of a one-second collection at 16000
            // Hz, a steady noise spectrum reaches 1 - 0.9^25 ≈ 93% of its level.
            if (noiseProfile == null) {
                noiseProfile = new float[fftSize / 2 + 1];
                Arrays.fill(noiseProfile, 0f);
            }

            float[] magnitude = computeFFT(audioSamples);

            // 更新噪声特征（指数移动平均）
            for (int i = 0; i < magnitude.length; i++) {
                noiseProfile[i] = 0.9f * noiseProfile[i] + 0.1f * magnitude[i];
            }
        }

        /**
         * 应用降噪处理
         */
        public short[] applyNoiseSuppression(short[] audioSamples) {
            // Until a profile exists the input is returned unchanged. Otherwise both transforms
            // run on the same window, one for magnitudes and one for phases, and the output always
            // has frameSize samples.
            if (noiseProfile == null) {
                return audioSamples;
            }

            // 1. 将音频转换为频域
            float[] magnitudeBefore = computeFFT(audioSamples);
            float[] phaseBefore = computePhase(audioSamples);

            // 2. 谱减法降噪
            float[] suppressedMagnitude = spectralSubtraction(magnitudeBefore);

            // 3. 重建时域信号
            return inverseFFT(suppressedMagnitude, phaseBefore);
        }

        /**
         * Samples are scaled to [-1, 1) by dividing by 32768. Only bins 0 to fftSize/2 are kept,
         * since a real input's upper bins mirror them: 2048 points give 1025 magnitudes.
         */
        private float[] computeFFT(short[] audioSamples) {
            // Interleaved real and imaginary parts, so the array is twice fftSize. At most
            // frameSize samples are read; a shorter input is zero padded.
            float[] fftData = new float[fftSize * 2]; // 实部和虚部

            // 填充数据
            for (int i = 0; i < Math.min(frameSize, audioSamples.length); i++) {
                fftData[i * 2] = audioSamples[i] / 32768.0f; // 归一化
                fftData[i * 2 + 1] = 0.0f;
            }

            // 简单的FFT实现（Cooley-Tukey算法）
            fft(fftData, false);

            // 计算幅度谱
            float[] magnitude = new float[fftSize / 2 + 1];
            for (int i = 0; i < magnitude.length; i++) {
                float real = fftData[i * 2];
                float imag = fftData[i * 2 + 1];
                magnitude[i] = (float) Math.sqrt(real * real + imag * imag);
            }

            return magnitude;
        }

        /**
         * Same windowing and transform as computeFFT, returning atan2 angles in [-π, π] for bins 0
         * to fftSize/2.
         */
        private float[] computePhase(short[] audioSamples) {
            float[] fftData = new float[fftSize * 2];

            for (int i = 0; i < Math.min(frameSize, audioSamples.length); i++) {
                fftData[i * 2] = audioSamples[i] / 32768.0f;
                fftData[i * 2 + 1] = 0.0f;
            }

            fft(fftData, false);

            float[] phase = new float[fftSize / 2 + 1];
            for (int i = 0; i < phase.length; i++) {
                float real = fftData[i * 2];
                float imag = fftData[i * 2 + 1];
                phase[i] = (float) Math.atan2(imag, real);
            }

            return phase;
        }

        private float[] spectralSubtraction(float[] magnitude) {
            float[] suppressed = new float[magnitude.length];

            // 动态调整降噪参数
            float overSubtractionFactor = 1.5f + 2.0f * noiseReductionLevel;
            float spectralFloorLocal = spectralFloor * (1.0f - noiseReductionLevel * 0.5f);

            for (int i = 0; i < magnitude.length; i++) {
                // 谱减法
                float noiseEstimate = noiseProfile[i] * overSubtractionFactor;
                // Example: magnitude 1.0 with noise 0.2 leaves 1.0 - 0.58 = 0.42; with noise 0.4
                // the result of -0.16 is raised to the floor 0.0065.
                float cleanMagnitude = magnitude[i] - noiseEstimate;

                // 应用谱底
                if (cleanMagnitude < spectralFloorLocal * magnitude[i]) {
                    cleanMagnitude = spectralFloorLocal * magnitude[i];
                }

                suppressed[i] = Math.max(cleanMagnitude, 0.0f);
            }

            // 频谱平滑（减少音乐噪声）
            return spectralSmoothing(suppressed);
        }

        /**
         * Three-bin moving average; the first and last bins average only two values. Example: [0,
         * 3, 6] becomes [1.5, 3, 4.5].
         */
        private float[] spectralSmoothing(float[] magnitude) {
            float[] smoothed = new float[magnitude.length];

            // 简单的移动平均
            for (int i = 0; i < magnitude.length; i++) {
                float sum = 0;
                int count = 0;
                for (int j = Math.max(0, i - 1); j <= Math.min(magnitude.length - 1, i + 1); j++) {
                    sum += magnitude[j];
                    count++;
                }
                smoothed[i] = sum / count;
            }

            return smoothed;
        }

        /**
         * Rebuilds a full conjugate-symmetric spectrum from the half spectrum so the inverse
         * transform is real: bin fftSize - i gets the conjugate of bin i for every bin except 0
         * and fftSize/2.
         */
        private short[] inverseFFT(float[] magnitude, float[] phase) {
            // 重建频域数据
            float[] fftData = new float[fftSize * 2];

            for (int i = 0; i < magnitude.length; i++) {
                float mag = magnitude[i];
                float ph = phase[i];

                fftData[i * 2] = (float)(mag * Math.cos(ph));
                fftData[i * 2 + 1] = (float)(mag * Math.sin(ph));

                // 对称部分
                if (i > 0 && i < magnitude.length - 1) {
                    int symmetricIndex = fftSize - i;
                    fftData[symmetricIndex * 2] = fftData[i * 2];
                    fftData[symmetricIndex * 2 + 1] = -fftData[i * 2 + 1];
                }
            }

            fft(fftData, true);

            // 取实部
            short[] timeDomain = new short[frameSize];
            for (int i = 0; i < frameSize; i++) {
                // fft does not scale its inverse, so the 1/fftSize factor is applied here. Values
                // are clipped to [-1, 1] and scaled by 32767, e.g. 0.5 gives 16383; only the first
                // frameSize of the fftSize outputs are kept.
                float sample = fftData[i * 2] / fftSize;

                timeDomain[i] = (short)(Math.max(-1.0f, Math.min(1.0f, sample)) * 32767);
            }

            return timeDomain;
        }

        // 简单的FFT实现
        private void fft(float[] data, boolean inverse) {
            // In-place iterative radix-2 transform on interleaved complex data; n = data.length /
            // 2 must be a power of two, which fftSize guarantees. The inverse uses the positive
            // angle and applies no 1/n scaling.
            int n = data.length / 2;
            int m = 0;

            // 位反转排列
            for (int i = 0; i < n; i++) {
                // m holds the bit-reversed value of i; each pair is swapped once, when i is the
                // larger index. Example for n = 8: index 1 swaps with 4 and 3 with 6.
                if (i > m) {
                    float temp = data[i * 2];
                    data[i * 2] = data[m * 2];
                    data[m * 2] = temp;

                    temp = data[i * 2 + 1];
                    data[i * 2 + 1] = data[m * 2 + 1];
                    data[m * 2 + 1] = temp;
                }

                // Adds one to m in reversed bit order: high bits that carry are cleared and the
                // next free bit is set.
                int j = n >> 1;
                while (j >= 2 && m >= j) {
                    m -= j;
                    j >>= 1;
                }
                m += j;
            }

            // Cooley-Tukey蝶形运算
            for (int len = 2; len <= n; len <<= 1) {
                // Stage len merges pairs of len/2-point results with twiddle step e^(∓2πi/len),
                // the negative sign for the forward transform.
                double angle = 2 * Math.PI / len * (inverse ? 1 : -1);
                float wlenReal = (float)Math.cos(angle);
                float wlenImag = (float)Math.sin(angle);

                for (int i = 0; i < n; i += len) {
                    float wReal = 1.0f;
                    float wImag = 0.0f;

                    for (int j = 0; j < len / 2; j++) {
                        int idx1 = i + j;
                        int idx2 = i + j + len / 2;

                        // 蝶形运算
                        float uReal = data[idx1 * 2];
                        float uImag = data[idx1 * 2 + 1];
                        float vReal = data[idx2 * 2] * wReal - data[idx2 * 2 + 1] * wImag;
                        float vImag = data[idx2 * 2] * wImag + data[idx2 * 2 + 1] * wReal;

                        data[idx1 * 2] = uReal + vReal;
                        data[idx1 * 2 + 1] = uImag + vImag;
                        data[idx2 * 2] = uReal - vReal;
                        data[idx2 * 2 + 1] = uImag - vImag;

                        // 更新旋转因子
                        float nextWReal = wReal * wlenReal - wImag * wlenImag;
                        // The twiddle w is multiplied by wlen once per butterfly instead of
                        // recomputing cos and sin; nextWReal holds the new real part so wImag is
                        // computed from the old wReal.
                        wImag = wReal * wlenImag + wImag * wlenReal;
                        wReal = nextWReal;
                    }
                }
            }
        }

        public void setNoiseReductionLevel(float level) {
            // Read on every spectralSubtraction call, so a change affects the next window.
            this.noiseReductionLevel = Math.max(0, Math.min(1, level));
        }

        public void resetNoiseProfile() {
            // Dropping the profile makes applyNoiseSuppression pass frames through again, and
            // clearing the outer flag lets the recording thread start a new collection.
            this.noiseProfile = null;
            isNoiseProfileCollected = false;
        }
    }

    /**
     * 将应用转到前台
     */
    @UniJSMethod(uiThread = false)
    public void btof() {
        // The method is declared off the UI thread, so the activity start is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                openAppToFront();
            }
        });
    }

    /**
     * 打开应用到前台
     */
    private void openAppToFront() {
        // Starts the app's launch activity from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK; REORDER_TO_FRONT brings an existing instance forward. The same
        // path runs on every SDK version, which is only logged, and nothing happens when the
        // package has no launch intent.
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            Log.e("AppFront", "Context is null");
            return;
        }

        Log.d("AppFront", "开始唤醒应用, Android版本: " + Build.VERSION.SDK_INT);

        try {
            Log.d("AppFront", "ℹ️ 安卓12+，使用兼容唤醒方案");
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                Log.d("AppFront", "✅ 安卓12+：唤醒成功");
            }
        } catch (Exception e) {
            // 兜底：重新获取启动Intent再尝试一次
            try {
                // The retry drops RESET_TASK_IF_NEEDED; a second failure is only logged.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
            } catch (Exception e1) {
                Log.e("AppFront", "兜底失败：" + e1.getMessage());
            }
        }
    }
}

/*
 * Drives the recording module through its JS methods under Robolectric and checks what the JS side
 * would receive. Each test feeds the microphone through ShadowAudioRecord or leaves it silent,
 * calls methods with JSON options and a Payloads recorder, then polls the recorder until the
 * recording thread has delivered the expected payloads. The @Before hook gives the module its SDK
 * instance before any call. The @After hook stops recording and clears the source, so no session
 * or fed audio carries into the next test. Frame counts below follow from 16-bit mono reads every
 * 40 ms: 640 bytes at 8000 Hz, 1280 bytes at the default 16000 Hz.
 */
package com.example.uniplugin_framerecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPackageManager;

/** Calls the module as the uni-app host does, with the microphone fed through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioRecordModule module = new AudioRecordModule();
    /**
     * JUnit builds a new test object per test, so each test gets a fresh module and an empty
     * payload list.
     */
    private final Payloads js = new Payloads();

    @Before
    public void hostHandsOverItsInstance() {
        module.mUniSDKInstance = new UniSDKInstance(app);
    }

    @After
    public void stopAndSilenceTheMicrophone() {
        module.stopRecord();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startRecordStreamsTheMicrophoneAsFrames() {
        Random random = new Random(1);
        // 3277 is about a tenth of full scale (32768), and every sample has that magnitude, so the
        // RMS level is 20·log10(0.1) = -20 dB; 2560 samples are 5120 bytes, exactly four 1280-byte
        // frames.
        byte[] fed = pcm(2560, i -> random.nextBoolean() ? 3277 : -3277); // -20 dB, 4 frames
        feed(fed);

        module.startRecord(JSON.parseObject("{\"sampleRate\":8000}"), js);

        // The first payload announces the session; frameSize stays at the default 1280 because
        // only the rate is given.
        Map<String, Object> started = js.details.get(0);
        assertEquals("RECORDING_STARTED", started.get("status"));
        assertEquals(8000, started.get("sampleRate"));
        assertEquals(1280, started.get("frameSize"));
        js.await(p -> p.frames().size() == 4);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (Map<String, Object> frame : js.frames()) {
            assertEquals(1280, frame.get("dataLength"));
            assertEquals(true, frame.get("isFullFrame"));
            assertEquals(-20.0, (double) frame.get("volume"), 0.01);
            received.writeBytes(Base64.getDecoder().decode((String) frame.get("audioData")));
        }
        // Joining the decoded Base64 of all frames must give back exactly the fed bytes, in order,
        // with nothing dropped or repeated.
        assertArrayEquals(fed, received.toByteArray());
    }

    @Test
    public void aStalledReadIsCaughtUpSoTheFramesKeepPaceWithTheClock() throws Exception {
        // Every read is answered in full with whatever the buffer already holds, so audio never
        // runs out; only the first read is delayed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private boolean stalled;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                       boolean isBlocking) {
                if (!stalled) {
                    stalled = true;
                    try {
                        Thread.sleep(200); // the first read waits five intervals
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return sizeInBytes;
            }
        });

        module.startRecord(new JSONObject(), js);
        long started = System.nanoTime();
        Thread.sleep(1000);
        // Whole 40 ms intervals elapsed, e.g. 1000 ms of sleep plus scheduling gives about 25.
        long intervals = (System.nanoTime() - started) / 40_000_000L;
        module.stopRecord();

        int received = js.frames().stream().mapToInt(f -> (int) f.get("dataLength")).sum();
        // At 16000 Hz each interval carries 1280 bytes; with 25 intervals at least 24 × 1280 =
        // 30720 bytes must arrive, so the 200 ms stall has to be made up, with one interval of lag
        // allowed.
        assertTrue(received + " bytes in " + intervals + " intervals", received >= (intervals - 1) * 1280);
    }

    @Test
    public void noiseSuppressionProfilesTheFirstSecondThenSubtractsIt() {
        // At 8 kHz a 40 ms read (320 samples) is shorter than the suppressor's 640-sample frame.
        // Noise, then from frame 15 on a loud 500 Hz tone over it.
        Random random = new Random(2);
        // 12160 samples are 38 reads of 320 samples and 19 frames of 640; the tone starts at
        // sample 9600, which is 9600 / 640 = frame 15, and the noise is uniform in ±1000.
        feed(pcm(12160, i -> random.nextInt(2001) - 1000
                + (i < 9600 ? 0 : (int) (10000 * Math.sin(2 * Math.PI * 500 * i / 8000)))));

        module.startRecord(JSON.parseObject("{\"sampleRate\":8000,\"enableNoiseSuppression\":true}"), js);

        js.await(p -> p.frames().size() == 19);
        assertFalse(js.details.stream().anyMatch(d -> d.containsKey("error")));
        // Each payload becomes "frame" or its status so positions can be compared; 25 reads × 640
        // = 16000 bytes fill 12 frames (15360) with 640 held, so index 0 is RECORDING_STARTED, 1
        // to 12 are frames and the profile status sits at 13.
        List<String> statuses = js.details.stream()
                .map(d -> d.containsKey("audioData") ? "frame" : (String) d.get("status"))
                .collect(Collectors.toList());
        // The 25th read completes the second's 16000 bytes, after 12 whole frames were sent.
        assertEquals(12, statuses.indexOf("NOISE_PROFILE_COLLECTED") - 1);
        // The first frame is unsuppressed noise and sets the reference level.
        double fedVolume = (double) js.frames().get(0).get("volume");
        // Frames 12 to 14 come after the profile and before the tone, so they hold only noise and
        // must be more than 10 dB below the reference.
        for (Map<String, Object> frame : js.frames().subList(12, 15)) {
            assertEquals(true, frame.get("noiseSuppressionApplied"));
            assertTrue((double) frame.get("volume") < fedVolume - 10);
        }
        // The tone keeps its level up to each frame's edges.
        for (Map<String, Object> frame : js.frames().subList(15, 19)) {
            short[] samples = new short[640];
            ByteBuffer.wrap(Base64.getDecoder().decode((String) frame.get("audioData")))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            // Windows of 32 samples at the start, the centre (304 to 336) and the end of the 640;
            // each edge window must exceed half the centre's RMS.
            double edge = rms(samples, 0, 32), middle = rms(samples, 304, 336), end = rms(samples, 608, 640);
            assertTrue(edge > middle / 2 && end > middle / 2);
        }
    }

    @Test
    public void stopRecordSendsTheLeftoverAsAPartialFrameThenStopped() {
        // A ramp makes every sample distinct, so any reordering or loss shows in the byte
        // comparison below.
        byte[] fed = pcm(1920, i -> i); // three reads: three frames of 1000 bytes and 840 left
        feed(fed);
        module.startRecord(JSON.parseObject("{\"frameSize\":1000}"), js);
        js.await(p -> p.frames().size() == 3);

        // Stopping is expected to flush the buffered remainder as a fourth frame before the final
        // STOPPED status.
        module.stopRecord();

        List<Map<String, Object>> frames = js.frames();
        assertEquals(4, frames.size());
        assertEquals(840, frames.get(3).get("dataLength"));
        assertEquals(false, frames.get(3).get("isFullFrame"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        frames.forEach(f -> received.writeBytes(Base64.getDecoder().decode((String) f.get("audioData"))));
        assertArrayEquals(fed, received.toByteArray());
        assertEquals("STOPPED", js.details.get(js.details.size() - 1).get("status"));
        // The session must also report itself idle once stopped.
        assertFalse(module.getConfig().getBooleanValue("isRecording"));
    }

    @Test
    public void aSecondStartStopsTheFirstSession() {
        Payloads first = new Payloads();
        // Starting again while recording: the first session's callback must end with STOPPED
        // before the second sends RECORDING_STARTED.
        module.startRecord(new JSONObject(), first);
        module.startRecord(new JSONObject(), js);

        assertEquals("STOPPED", first.details.get(first.details.size() - 1).get("status"));
        assertEquals("RECORDING_STARTED", js.details.get(0).get("status"));
        js.await(p -> p.frames().size() >= 1);
        // Checked again after the new session delivers a frame, so the first callback must get
        // nothing after its STOPPED.
        assertEquals("STOPPED", first.details.get(first.details.size() - 1).get("status"));
    }

    @Test
    public void silenceReportsTheVolumeFloor() {
        // No source is set, so the microphone is silent and the first frame's volume must equal
        // exactly -100.
        module.startRecord(new JSONObject(), js);
        js.await(p -> p.frames().size() >= 1);
        assertEquals(-100.0, (double) js.frames().get(0).get("volume"), 0);
    }

    @Test
    public void anUnsupportedSampleRateAnswersAnError() {
        // 1000 Hz is rejected at start: the only payload is an error text naming the rate, with no
        // RECORDING_STARTED or STOPPED, and the module stays idle.
        module.startRecord(JSON.parseObject("{\"sampleRate\":1000}"), js);

        assertEquals(1, js.details.size());
        assertEquals("启动录音失败: Invalid sample rate 1000", js.details.get(0).get("error"));
        assertFalse(module.getConfig().getBooleanValue("isRecording"));
    }

    @Test
    public void getConfigReportsTheDefaultsBeforeAnyStart() throws Exception {
        // The host returns a value to JS only from a method that runs off the UI thread.
        assertFalse(AudioRecordModule.class.getMethod("getConfig").getAnnotation(UniJSMethod.class).uiThread());
        // The defaults line up: 1280 bytes at 16000 Hz is 640 samples, 640 / 16000 = 40 ms,
        // matching the callback interval.
        JSONObject config = module.getConfig();
        assertEquals(16000, config.getIntValue("sampleRate"));
        assertEquals(1280, config.getIntValue("frameSize"));
        assertEquals(1, config.getIntValue("channels"));
        assertEquals("PCM_16BIT", config.getString("audioFormat"));
        assertEquals(40, config.getIntValue("fixedCallbackIntervalMs"));
        assertEquals(0.7f, config.getFloatValue("noiseReductionLevel"), 0);
        assertFalse(config.getBooleanValue("isRecording"));
        assertFalse(config.getBooleanValue("noiseSuppressionEnabled"));
        assertFalse(config.getBooleanValue("noiseProfileCollected"));
    }

    @Test
    public void enableNoiseSuppressionClampsTheLevelAndKeepsItWhenMissing() {
        // A level above 1 is clamped to 1; the second call omits level, so only the switch turns
        // off and the earlier 1 must remain.
        module.enableNoiseSuppression(JSON.parseObject("{\"enable\":true,\"level\":5}"));
        assertTrue(module.getConfig().getBooleanValue("noiseSuppressionEnabled"));
        assertEquals(1f, module.getConfig().getFloatValue("noiseReductionLevel"), 0);

        module.enableNoiseSuppression(JSON.parseObject("{\"enable\":false}"));
        assertFalse(module.getConfig().getBooleanValue("noiseSuppressionEnabled"));
        assertEquals(1f, module.getConfig().getFloatValue("noiseReductionLevel"), 0);
    }

    @Test
    public void setNoiseReductionLevelClampsAndReadsAMissingLevelAsZero() {
        module.setNoiseReductionLevel(JSON.parseObject("{\"level\":2}"));
        assertEquals(1f, module.getConfig().getFloatValue("noiseReductionLevel"), 0);

        // Unlike enableNoiseSuppression, a missing level here is read as 0 and applied.
        module.setNoiseReductionLevel(new JSONObject());
        assertEquals(0f, module.getConfig().getFloatValue("noiseReductionLevel"), 0);
    }

    @Test
    public void collectNoiseProfileResetsOnlyAnExistingSuppressor() {
        Payloads reset = new Payloads();
        // Before any recording there is no suppressor to reset, so the callback must receive
        // nothing at all.
        module.collectNoiseProfile(new JSONObject(), reset);
        assertTrue(reset.details.isEmpty());

        module.startRecord(JSON.parseObject("{\"enableNoiseSuppression\":true}"), js);
        module.collectNoiseProfile(new JSONObject(), reset);
        assertEquals("NOISE_PROFILE_RESET", reset.details.get(0).get("status"));

        // A reset after the first profile is complete collects a second one in the same recording.
        Predicate<Payloads> collected = p -> module.getConfig().getBooleanValue("noiseProfileCollected");
        // Waits for the first second's profile, then resets it; the flag must drop at once and be
        // set again later in the same session.
        js.await(collected);
        module.collectNoiseProfile(new JSONObject(), reset);
        assertFalse(collected.test(js));
        js.await(collected);
    }

    @Test
    public void forceStereoOutputRoutesBySpeakerBluetoothAndHeadset() {
        AudioManager audio = app.getSystemService(AudioManager.class);

        // Bluetooth routes through SCO in communication mode with the speaker off; speaker then
        // switches SCO off and returns to normal mode.
        module.forceStereoOutput(JSON.parseObject("{\"outputType\":\"bluetooth\"}"));
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        module.forceStereoOutput(JSON.parseObject("{\"outputType\":\"speaker\"}"));
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // An unrecognised outputType leaves the speakerphone on.
        module.forceStereoOutput(JSON.parseObject("{\"outputType\":\"hdmi\"}"));
        assertTrue(audio.isSpeakerphoneOn());

        audio.setWiredHeadsetOn(true);
        // With no outputType and a wired headset present, the speaker goes off and communication
        // mode is used.
        module.forceStereoOutput(new JSONObject());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void getAudioOutputStatusReportsTheRouting() throws Exception {
        assertFalse(AudioRecordModule.class.getMethod("getAudioOutputStatus")
                .getAnnotation(UniJSMethod.class).uiThread());
        AudioManager audio = app.getSystemService(AudioManager.class);
        module.forceStereoOutput(JSON.parseObject("{\"outputType\":\"speaker\"}"));

        // With only the speaker active, stereo is reported unavailable; a wired headset makes it
        // available and names the route wired_headset_stereo.
        JSONObject status = module.getAudioOutputStatus();
        assertTrue(status.getBooleanValue("isSpeakerphoneOn"));
        assertEquals(AudioManager.MODE_NORMAL, status.getIntValue("mode"));
        assertFalse(status.getBooleanValue("canOutputStereo"));
        assertEquals("speaker", status.getString("currentOutput"));

        audio.setWiredHeadsetOn(true);
        status = module.getAudioOutputStatus();
        assertTrue(status.getBooleanValue("hasWiredHeadset"));
        assertTrue(status.getBooleanValue("canOutputStereo"));
        assertEquals("wired_headset_stereo", status.getString("currentOutput"));
    }

    @Test
    public void btofStartsTheLaunchIntentFromTheMainThread() {
        ComponentName launcher = new ComponentName(app, "MainActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        // The start is posted to the main thread, so nothing is started until the main looper is
        // idled.
        module.btof();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        // Only these three flags are compared, so other flags on the intent don't fail the test.
        assertEquals(flags, started.getFlags() & flags);
    }

    /** 16-bit little-endian mono PCM of the given samples. */
    private static byte[] pcm(int samples, IntUnaryOperator sample) {
        // Two bytes per sample; putShort keeps the low 16 bits of each int, so values outside the
        // short range wrap.
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) sample.applyAsInt(i));
        }
        return buffer.array();
    }

    private static double rms(short[] samples, int from, int to) {
        double sum = 0;
        // Shorts are promoted to int before multiplying; the largest square, of -32768, is 2^30
        // and fits.
        for (int i = from; i < to; i++) sum += samples[i] * samples[i];
        return Math.sqrt(sum / (to - from));
    }

    /** The microphone hears these bytes, then nothing more. */
    private static void feed(byte[] pcm) {
        // Each read copies the next unread bytes, at most as many as asked; once all are consumed
        // every read returns 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                       boolean isBlocking) {
                int count = Math.min(sizeInBytes, pcm.length - position);
                System.arraycopy(pcm, position, audioData, offsetInBytes, count);
                position += count;
                return count;
            }
        });
    }

    /** The JS side of a callback: the detail of every payload, in order. */
    private static class Payloads implements UniJSCallback {
        /**
         * Copy-on-write because the recording thread appends while the test thread iterates and
         * streams the list.
         */
        final List<Map<String, Object>> details = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // Final and kept-alive payloads land in the same list, so STOPPED or error answers
            // appear in order among the frames.
            invokeAndKeepAlive(data);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invokeAndKeepAlive(Object data) {
            // Each payload must be a map whose "detail" entry is the map the tests inspect;
            // anything else throws ClassCastException on the calling thread.
            details.add((Map<String, Object>) ((Map<String, Object>) data).get("detail"));
        }

        List<Map<String, Object>> frames() {
            // Frames are the payloads carrying audioData; status payloads are left out.
            return details.stream().filter(d -> d.containsKey("audioData")).collect(Collectors.toList());
        }

        void await(Predicate<Payloads> done) {
            // Polls every 10 ms for up to 5 s, then fails the test with everything received so
            // far.
            long deadline = System.currentTimeMillis() + 5000;
            while (!done.test(this)) {
                if (System.currentTimeMillis() > deadline) fail("timed out; received " + details);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}

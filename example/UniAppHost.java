// Stand-in for the uni-app host app, for trying the module: it does the host's part under
// Robolectric, which stands in for the Android device (microphone, audio routing, launcher).
//   mvn -q test -Dtest=UniAppHost -Dcalls=example/calls.txt -Dmic=voice.pcm

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_framerecord.AudioRecordModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the JS calls of the file named by -Dcalls, one a line: "method {json}", "method" alone,
 * "sleep MS", or a "#" comment. The microphone reads the raw 16-bit little-endian mono PCM file
 * named by -Dmic, and is silent without one.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /**
     * Prints each payload as JSON and marks whether the module ended the JS callback or kept it
     * alive; one shared instance serves every call.
     */
    private static final UniJSCallback PRINTING_CALLBACK = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println("callback (final): " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("callback (kept alive): " + JSON.toJSONString(data));
        }
    };

    @Test
    public void run() throws Exception {
        // Sends the module's android.util.Log output to the console, interleaved with the call and
        // payload lines printed below.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        AudioRecordModule module = new AudioRecordModule();
        // The host hands over its instance before any call, so the module has a context for system
        // services and activity starts.
        module.mUniSDKInstance = new UniSDKInstance(app);

        // The host app has a launcher activity, which btof brings to the front.
        ComponentName launcher = new ComponentName(app, "MainActivity");
        // Registering MainActivity under MAIN and LAUNCHER lets a launch-intent lookup for this
        // package resolve to it.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        String mic = System.getProperty("mic");
        // Without -Dmic the stream stays null and no source is set.
        InputStream pcm = mic == null ? null : new FileInputStream(mic);
        if (pcm != null) {
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                           boolean isBlocking) {
                    try {
                        // Copies as many file bytes as fit into the requested range; once the file
                        // is exhausted every read returns 0 bytes.
                        return Math.max(0, pcm.readNBytes(audioData, offsetInBytes, sizeInBytes));
                    } catch (IOException e) {
                        // The source method declares no checked exception, so an I/O failure is
                        // rethrown unchecked on whatever thread is reading.
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        // Calls run in file order; without -Dcalls the file example/calls.txt is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splitting into at most two words keeps the JSON whole even when it holds spaces,
            // e.g. startRecord {"sampleRate": 8000} gives the name and the entire object.
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("sleep")) {
                // Pauses the script so the recording thread can deliver payloads; no JS method is
                // called and the line is not echoed.
                Thread.sleep(Long.parseLong(words[1]));
                continue;
            }
            System.out.println("> " + line);
            JSONObject options = words.length > 1 ? JSON.parseObject(words[1]) : new JSONObject();
            Method method = jsMethod(words[0]);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Every callback parameter gets the printing callback and every other parameter
                // the same options object, so a method taking options and a callback receives both
                // and a method with no parameters receives none.
                args[i] = types[i] == UniJSCallback.class ? PRINTING_CALLBACK : options;
            }
            Object returned = method.invoke(module, args);
            // Only non-void methods such as getConfig print what they return.
            if (method.getReturnType() != void.class) {
                System.out.println("returned: " + JSON.toJSONString(returned));
            }
            // Runs tasks the module posted to the main thread, so an activity start from btof is
            // recorded before the drain below.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains and prints every activity started during this call, leaving none to show up
            // after the next one.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started);
            }
        }
        if (pcm != null) pcm.close();
    }

    private static Method jsMethod(String name) {
        for (Method method : AudioRecordModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod named " + name);
    }
}

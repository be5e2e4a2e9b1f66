package lanmerix.strangers.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the chat stand-in, the device's part under Robolectric, and a second phone. */
public final class TestSupport {
    public static final String ANDROID_ID = "phone-1";
    public static final File DATA = new File("target/chat-server-data");

    /** Starts stubs/chat-server unless something already listens on port 4000. */
    public static synchronized void startServer() throws Exception {
        if (listening()) return;
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/chat-server"))
                .redirectErrorStream(true).redirectOutput(new File("target/chat-server.log"));
        builder.environment().put("DATA_DIR", DATA.getAbsolutePath());
        Process server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 4000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A phone's ANDROID_ID, and the storage permissions its user grants when asked to. */
    public static Application device(boolean grantStorage) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs in over HTTP as the app does; gives the token. */
    public static String login(String androidId) throws Exception {
        Request request = new Request.Builder().url("http://app.example:4000/api/auth/login")
                .post(new FormBody.Builder().add("android_id", androidId).add("version_code", "1").build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("token");
        }
    }

    /** A second phone, driven by the test: it records every event it receives as "name payload". */
    public static class Stranger {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final Socket socket;

        public Stranger(String androidId, String topic) throws Exception {
            String token = login(androidId);
            IO.Options options = new IO.Options();
            options.query = "version_code=1&app_package=stranger&secret_key=x";
            socket = IO.socket("http://chat-server.example:4000", options);
            for (String event : new String[]{"state", "chat message", "receipt", "typing", "unauthorized"}) {
                socket.on(event, args -> events.add(event + " " + (args.length > 0 ? args[0] : "")));
            }
            socket.on("connect", args -> socket.emit("authenticate", json("token", token)));
            socket.connect();
            await("stranger connected", () -> has("state {\"status\":\"connected\""));
            socket.emit("start", json("topic", topic));
        }

        public boolean has(String prefix) {
            return events.stream().anyMatch(e -> e.startsWith(prefix));
        }

        public void close() {
            socket.off();
            socket.disconnect();
        }
    }

    public static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

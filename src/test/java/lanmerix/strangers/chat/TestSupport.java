package lanmerix.strangers.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import io.socket.client.IO;
import io.socket.client.Socket;

import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import lanmerix.strangers.chat.database.ChatDbHelper;
import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.prefs.AppUtils;
import lanmerix.strangers.chat.view.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the chat stand-in, the device's part under Robolectric, and a second phone. */
public final class TestSupport {
    /**
     * Used both as the device setting and for logging in, so the server sees the same phone.
     */
    public static final String ANDROID_ID = "phone-1";
    public static final File DATA = new File("target/chat-server-data");
    /** The app_auth_code of the stand-in's config.json, which the app reads from Remote Config. */
    public static final String AUTH_CODE = "stand-in-auth-code";
    private static Process server;
    /** The last HomeActivity that home() started, to pause it as leaving the app would. */
    public static ActivityController<HomeActivity> controller;

    /** Starts stubs/chat-server unless something already listens on port 4000. */
    public static synchronized void startServer() throws Exception {
        // Any listener on port 4000 counts, so a server already running is reused.
        if (listening()) return;
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/chat-server"))
                .redirectErrorStream(true).redirectOutput(new File("target/chat-server.log"));
        // Keeps the server's stored data under target.
        builder.environment().put("DATA_DIR", DATA.getAbsolutePath());
        server = builder.start();
        Process started = server;
        // Kills node when the JVM exits; `started` is captured so a later restart does not change
        // which process the hook kills.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Waits at most about 10 s and returns even if nothing listens by then; later calls then
        // fail.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    /** Stops the stand-in that startServer started, as a server going away would. */
    public static void stopServer() throws Exception {
        server.destroy();
        // Waits for the process to end so the port is free for the next step.
        server.waitFor();
    }

    /**
     * HomeActivity as InitActivity starts it, for a user who accepted the agreement, holds a token
     * and has picked the topic; waits for the start screen.
     */
    public static HomeActivity home(String topic) throws Exception {
        startServer();
        device(true);
        // Token and topic are set before the activity is built, so it starts as a logged-in user
        // with a topic.
        AppClass.chatManager.setToken(login(ANDROID_ID));
        AppClass.chatManager.setTopic(topic);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The view may not be inflated yet, hence the null check.
        await("start screen", () -> home.findViewById(R.id.lay_start) != null && home.findViewById(R.id.lay_start).isShown()
                && "Chat Now".equals(((TextView) home.findViewById(R.id.btn_start)).getText().toString()));
        return home;
    }

    /** The app's socket, which the test closes at its end as the app's exit would. */
    public static Socket socket(HomeActivity home) throws Exception {
        // Reads the private field by name; renaming it breaks this.
        Field field = HomeActivity.class.getDeclaredField("socket");
        field.setAccessible(true);
        return (Socket) field.get(home);
    }

    public static void close(HomeActivity home) throws Exception {
        Socket socket = socket(home);
        if (socket != null) {
            // Listeners are removed first so none runs on the disconnect.
            socket.off();
            socket.disconnect();
        }
    }

    private static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 4000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A phone's ANDROID_ID, and the storage permissions its user grants when asked to. The
     * process-wide singletons (Glide, the database) start anew, as in a new app process.
     */
    public static Application device(boolean grantStorage) throws Exception {
        // tearDown is not public, hence the reflection; it drops Glide's process-wide instance.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // Both classes must keep a static field named "instance".
        for (Class<?> singleton : new Class<?>[]{ChatDbHelper.class, ConversationDao.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds (15 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        // Each round moves the looper clock 20 ms and sleeps 20 ms, so 750 rounds give about 15 s.
        for (int i = 0; i < 750; i++) {
            idleFor(20);
            // Checked after idling, so work due by then has run.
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

    /** Logs in over HTTPS as the app does; gives the token. */
    public static String login(String androidId) throws Exception {
        Request request = new Request.Builder().url("https://app.example:4000/api/auth/login")
                .post(new FormBody.Builder().add("android_id", androidId).add("version_code", "1").build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("token");
        }
    }

    /** A second phone, driven by the test: it records every event it receives as "name payload". */
    public static class Stranger {
        /**
         * Socket callbacks add from their own threads while the test thread reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final Socket socket;

        public Stranger(String androidId, String topic) throws Exception {
            String token = login(androidId);
            IO.Options options = new IO.Options();
            // hmacSha512 takes the message first: the auth code is the message and the phone's id
            // the key.
            options.query = "version_code=1&app_package=stranger&secret_key=" + AppUtils.hmacSha512(AUTH_CODE, androidId);
            socket = IO.socket("https://chat-server.example:4000", options);
            for (String event : new String[]{"state", "chat message", "receipt", "typing", "unauthorized"}) {
                // An event without arguments is recorded as its name and a space.
                socket.on(event, args -> events.add(event + " " + (args.length > 0 ? args[0] : "")));
            }
            // Authenticates on every connect, reconnects included.
            socket.on("connect", args -> socket.emit("authenticate", json("token", token)));
            socket.connect();
            // start is sent only after the server reports the socket connected.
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

    /**
     * Wraps the checked JSONException so callers and lambdas need no try.
     */
    public static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

package davis.jokes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.JokeServer;

/**
 * Runs each test against the server stand-in on a free port, as the user "me" on device "dev".
 * idle() lets a second pass, in which the AsyncTasks started by a step finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A server given with -Djokes.server (see the README's start) is used instead of the stand-in's. */
    private static final String GIVEN_SERVER = System.getProperty("jokes.server");
    protected JokeServer server;

    @Before
    public void startServer() throws Exception {
        server = new JokeServer().start(0);
        if (GIVEN_SERVER == null)
            System.setProperty("jokes.server", "http://127.0.0.1:" + server.port() + "/");
        // Background work runs on the main looper a moment later, as if over a network.
        Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> main.postDelayed(task, 50));
        Robolectric.setupContentProvider(PicassoProvider.class, "davis.jokes.com.squareup.picasso");
        settings().putString("name", "me").putString("deviceid", "dev").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences.Editor settings() {
        return app().getSharedPreferences("Settings", 0).edit();
    }

    /** Posts an action the way the app does, with name=value pairs. */
    protected static String post(String action, String... pairs) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < pairs.length; i += 2)
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        return new MySQLAccessor().postAction(params, action);
    }

    /** Adds a joke by the user name (device "d-name") through addjoke.php and returns it as stored. */
    protected JokeServer.Joke addJoke(String name, String text, int category) {
        post("addjoke.php", "name", name, "deviceid", "d-" + name, "joke", text, "cat", "" + category);
        return server.jokes.get(server.jokes.size() - 1);
    }

    /** Points the app at a port where nothing listens. */
    protected static void serverDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("jokes.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static Intent list(int current, int length) {
        return new Intent().putExtra("current", current).putExtra("length", length);
    }
}

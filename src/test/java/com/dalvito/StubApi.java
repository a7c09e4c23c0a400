/*
 * Test helper that the Robolectric tests share. start launches the Python stub server on a free
 * port and points DalviToClient at it through dalvito.api. Because the property stays set, later
 * calls in the same JVM reuse the running server. The wait methods pump Robolectric's paused main
 * looper while the loaders' background threads finish real HTTP requests. They therefore measure
 * wall-clock time, not looper time.
 */
package com.dalvito;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalvito.ui.HomeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub API server (stubs/api_server.py) once for the test JVM and points the client at
 * it, and waits for the loaders, which run on real threads.
 */
public final class StubApi {

    public static void start() throws Exception {
        // A set property means a server was already started in this JVM, or the API was chosen
        // from outside.
        if (System.getProperty("dalvito.api") != null) {
            return;
        }
        int port;
        // Port 0 asks the system for any free port. The socket is closed again so that the server
        // can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port))
                .redirectErrorStream(true).start();
        // The server prints its address once it listens
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Keeps the default base path and changes only the host, so the client builds the same
        // paths.
        System.setProperty("dalvito.api", "http://127.0.0.1:" + port + "/rest/v1/sites/www.dalvito.com");
    }

    /** Runs the main looper, its clock too, until the condition holds, for 10 seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs what has come due, such as loader
            // results and Picasso callbacks posted from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A real sleep gives the background threads time to progress between pumps.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, its clock too, for this long, so that late answers and images arrive. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only after the wall time passes, so this always pumps. It stays
        // under the 10-second limit as long as millis does, as with 1500 or 1000.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The stub server's images URL, ending in a slash. */
    public static String images() {
        return System.getProperty("dalvito.api").replaceFirst("(//[^/]+).*", "$1") + "/images/";
    }

    /** Waits for the home screen's first list of posts, which the menu selects by itself. */
    public static ListView waitForPostList(HomeActivity home) throws InterruptedException {
        View container = home.findViewById(R.id.post_list_fragment);
        // The list view exists before its adapter has rows, so both checks are needed. Any loading
        // footer counts as a row.
        waitUntil(() -> container.findViewById(android.R.id.list) != null
                && ((ListView) container.findViewById(android.R.id.list)).getCount() > 0);
        return (ListView) container.findViewById(android.R.id.list);
    }
}

/*
 * Serves canned HTTP answers to the app during tests and records every request it receives. The
 * JVM proxy properties send the app's absolute URLs here, which is why target parses the URL from
 * the request line and not from a Host header. Tests register answers with on or json before the
 * app calls, and read what was sent with targets. They use waitFor or settle to run the main
 * looper until the answers are handled. close must run after each test so the proxy is cleared and
 * the port freed.
 */
package hd.video.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hd.video.player.api.ApiClient;
import hd.video.player.stats.StatsClient;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import retrofit2.Retrofit;

/**
 * A MockWebServer set as the JVM's HTTP proxy, so the app's own host names reach it. Answers are
 * routed by the target's path prefix; the last answer of a route repeats.
 */
public class TestServer extends Dispatcher {
    /**
     * The server's threads fill this list while the test thread reads it, so every access locks
     * the list.
     */
    public final List<RecordedRequest> requests = new ArrayList<>();
    /**
     * Routes keep insertion order and the scan takes the first match, so a shorter prefix added
     * earlier wins over a longer one added later.
     */
    private final Map<String, Deque<MockResponse>> routes = new LinkedHashMap<>();
    private final MockWebServer server = new MockWebServer();

    public TestServer() throws Exception {
        server.setDispatcher(this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The app keeps one client for its life; each test has a new app.
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        // Clearing the static field drops any ApiClient instance kept from an earlier test.
        retrofit.set(null, null);
        // Every request under /img/ gets the PNG below unless a test replaces this route.
        on("/img/", new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG)));
    }

    public void close() throws Exception {
        // A call still under way would answer into the next test; its answer, once posted, is
        // dropped with the main looper's queue when this test ends.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (running() > 0 && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    public TestServer on(String pathPrefix, MockResponse... responses) {
        synchronized (routes) {
            // Registering a prefix again replaces its answers, but it keeps the prefix's original
            // place in the LinkedHashMap's scan order.
            routes.put(pathPrefix, new ArrayDeque<>(Arrays.asList(responses)));
        }
        return this;
    }

    public TestServer json(String pathPrefix, String... bodies) {
        MockResponse[] responses = new MockResponse[bodies.length];
        for (int i = 0; i < bodies.length; i++) {
            responses[i] = new MockResponse().setHeader("Content-Type", "application/json").setBody(bodies[i]);
        }
        return on(pathPrefix, responses);
    }

    public static MockResponse failure() {
        // The connection is dropped before any answer is sent, so the app's call fails with an I/O
        // error.
        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
    }

    public static HttpUrl target(RecordedRequest request) {
        // A proxied request line is the method, the absolute URL and the protocol, separated by
        // spaces, so the second field is the full target.
        return HttpUrl.parse(request.getRequestLine().split(" ")[1]);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = target(request).encodedPath();
        synchronized (requests) {
            requests.add(request);
        }
        synchronized (routes) {
            for (Map.Entry<String, Deque<MockResponse>> route : routes.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    Deque<MockResponse> answers = route.getValue();
                    // Answers are used up one at a time until only the last is left, which then
                    // repeats: json(p, a, b) answers a, b, b, b.
                    return answers.size() > 1 ? answers.poll() : answers.peek();
                }
            }
        }
        // A request that matches no route gets a 404 but is still recorded.
        return new MockResponse().setResponseCode(404);
    }

    /** The app's API and stats calls under way. */
    private static int running() {
        int count = 0;
        for (Class<?> client : new Class<?>[] {ApiClient.class, StatsClient.class}) {
            try {
                Field field = client.getDeclaredField("retrofit");
                field.setAccessible(true);
                Retrofit retrofit = (Retrofit) field.get(null);
                if (retrofit != null) {
                    // Treats Retrofit's call factory as an OkHttpClient. Queued calls count as
                    // well as running ones, because they will still run.
                    okhttp3.Dispatcher calls = ((OkHttpClient) retrofit.callFactory()).dispatcher();
                    count += calls.runningCallsCount() + calls.queuedCallsCount();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /** Runs the main looper until the app's calls have ended and their answers are handled. */
    public static void settle() throws InterruptedException {
        waitFor(() -> running() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The requests so far whose target path starts with the prefix. */
    public List<HttpUrl> targets(String pathPrefix) {
        List<HttpUrl> result = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (target(request).encodedPath().startsWith(pathPrefix)) {
                    result.add(target(request));
                }
            }
        }
        return result;
    }

    /** Runs the main looper until the condition holds, as answers come on OkHttp's threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s. Each pass sleeps 20 ms and moves the main looper's clock forward
        // 20 ms, so posted and delayed callbacks run. The final idle then runs anything already
        // queued.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A 1x1 PNG.
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
}

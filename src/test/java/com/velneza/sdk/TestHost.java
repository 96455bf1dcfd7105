/*
 * Static helpers for SDK tests under Robolectric. startSdk starts a StubAdServer, builds one
 * FragmentActivity, points the "ad_server" preference at the server and initialises VelneZa, and
 * the static fields keep all of this for the rest of the JVM. waitFor is the loop the tests wait
 * in: it moves the paused main looper on in step with wall time, lets PageWebView report page
 * finishes and polls a condition. The other helpers build raw HTTP servers and responses, drive a
 * WebView's client, and inspect HTML, scripts, started activities and view trees.
 */
package com.velneza.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.view.VelneZa;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.StubAdServer;

/**
 * Test side of the host app: one activity that initialises the SDK against the stand-in ad server,
 * and the parts of the host Robolectric does not play: page finishes, the URLs a creative loads,
 * starting the activities the SDK starts and handing their results back.
 * Each test class runs in a JVM of its own, so the SDK is initialised once per class.
 */
public final class TestHost {
    public static StubAdServer server;
    public static FragmentActivity activity;

    private TestHost() {
    }

    public static FragmentActivity startSdk(String prefetchConfig) throws IOException {
        // Only the first call sets up; later calls return the same activity and ignore their
        // prefetch config.
        if (activity == null) {
            server = StubAdServer.start(0);
            activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // commit writes synchronously, so the server URL is stored before VelneZa.with runs on
            // the next line.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("ad_server", server.getBaseUrl()).commit();
            VelneZa.with(activity, "test-publisher",
                    new ByteArrayInputStream(prefetchConfig.getBytes(StandardCharsets.UTF_8)));
        }
        return activity;
    }

    public static FragmentActivity startSdk() throws IOException {
        return startSdk("{\"units\": []}");
    }

    /**
     * Runs the main looper, with its clock following real time, and reports page finishes until
     * the condition holds. Requests and downloads run on real background threads.
     */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The looper's clock moves on by the wall time since the last pass, so delays the SDK
        // posts fall due about when they would on a device; for example, a 25 ms sleep plus 5 ms
        // of work moves the clock about 30 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // A page finish may post more work, so the looper is idled again before the condition
            // is checked.
            PageWebView.finishPendingPages();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep leaves time for background threads; the timeout is checked only between
            // passes, so a slow condition can run past it.
            Thread.sleep(25);
        }
        fail("Timed out waiting for " + what);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 20000, condition);
    }

    /** Moves the main looper's clock on, running what falls due, as if that time had passed. */
    public static void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An address on this machine where nothing listens: requests to it fail. */
    public static String closedServerUrl() throws IOException {
        // Port 0 makes the OS choose a free port, and closing the socket at the end of the try
        // leaves nothing listening there, so connections are refused unless another process takes
        // the port first.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        }
    }

    /**
     * A server on this machine that answers each connection with the next of the given raw HTTP
     * responses, for answers the stand-in never gives. Returns its base URL.
     */
    public static String serveRaw(String... responses) throws IOException {
        // A backlog of 10 lets connections queue while one is answered. Each accepted connection
        // takes the next response in order, and after the last one the socket closes, so any
        // further request fails to connect.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (java.net.ServerSocket server = socket) {
                for (String response : responses) {
                    try (java.net.Socket connection = server.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(
                                new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                        // Reads only up to the blank line that ends the headers; a request body is
                        // never read.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            // the request is not looked at
                        }
                        // Closing the connection after the write ends the response, which matches
                        // the Connection: close header that response() adds.
                        connection.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the test sees the missing answer
            }
        });
        // A daemon thread, so a server still waiting for connections does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/api";
    }

    /** A 200 whose chunked body breaks off after its first chunk, so reading it fails. */
    public static final String CUT_SHORT_RESPONSE = "HTTP/1.1 200 Test\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n5\r\n{}";

    /** A raw HTTP/1.1 response with the given status, header lines and body. */
    public static String response(int status, String body, String... headers) {
        StringBuilder raw = new StringBuilder("HTTP/1.1 " + status + " Test\r\n");
        for (String header : headers) {
            raw.append(header).append("\r\n");
        }
        // Content-Length counts UTF-8 bytes, not chars: a body of "é" gives 2.
        return raw.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
                .append("\r\nConnection: close\r\n\r\n").append(body).toString();
    }

    /** A URL the creative loads, such as a click on its mraid://open link. */
    public static boolean load(WebView webView, String url) {
        // Asks the view's WebViewClient directly whether it handles the URL; if no client is set,
        // this fails with a NullPointerException. The looper is then idled so that work the client
        // posted runs before the caller checks its results.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    public static String loadedHtml(WebView webView) {
        // Only the HTML of the latest loadDataWithBaseURL call; a page loaded with loadData is not
        // seen here.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The creative's link that starts with the given prefix, up to the quote that closes it. */
    public static String creativeLink(WebView webView, String prefix) {
        String html = loadedHtml(webView);
        int start = html.indexOf(prefix);
        int end = start;
        while (html.charAt(end) != '"' && html.charAt(end) != '\'') {
            end++;
        }
        return html.substring(start, end);
    }

    public static List<String> scripts(WebView webView) {
        return PageWebView.scriptsOf(webView);
    }

    /**
     * Launches the activity of the given type that the given one started (for result or not), as
     * Android would; other intents it started before, such as a browser's, are passed over.
     */
    public static <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        // getNextStartedActivity consumes each intent, so both the skipped intents and the matched
        // one are gone for later calls.
        for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
            // Intents with no component, such as implicit browser intents, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                // setup runs create, start, postCreate, resume and visible, as a real launch
                // would.
                return Robolectric.buildActivity(type, intent).setup();
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " was started");
    }

    /** The first view of the given type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, then its children in index order, each searched fully
        // before the next; null comes back when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

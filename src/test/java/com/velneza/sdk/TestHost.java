package com.velneza.sdk;

import com.velneza.sdk.view.VelneZa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import adserver.StubAdServer;

/**
 * Test side of the host app: one activity that initialises the SDK against the stand-in ad server,
 * and the parts of the host Robolectric does not play (page finishes, the creative's mraid URLs).
 * Each test class runs in a JVM of its own, so the SDK is initialised once per class.
 */
public final class TestHost {
    public static StubAdServer server;
    public static FragmentActivity activity;

    private TestHost() {
    }

    public static FragmentActivity startSdk(String prefetchConfig) throws IOException {
        if (activity == null) {
            server = StubAdServer.start(0);
            activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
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

    /** Runs the main looper until the condition holds; background requests run on real threads. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** The page finish a real WebView reports once it has rendered the loaded HTML. */
    public static void finishPage(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A URL the creative loads, such as a click on its mraid://open link. */
    public static boolean load(WebView webView, String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    public static String loadedHtml(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}

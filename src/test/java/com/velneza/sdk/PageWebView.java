/*
 * Robolectric shadow for WebView that records what the framework's shadow drops. Each load call
 * adds the real view to a static pending list, and each evaluateJavascript call adds the script to
 * that view's list. finishPendingPages drains the pending list into onPageFinished calls, and
 * scriptsOf copies a view's scripts out. Both collections are static, so they are shared by every
 * shadowed view, and each is guarded by locking on itself.
 */
package com.velneza.sdk;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays the part of a real WebView that Robolectric's does not: it remembers which WebViews were
 * given a page, so TestHost can report their page finishes, and keeps every script injected.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    /**
     * Views loaded but not yet reported; a view loaded twice appears twice and gets two finishes.
     */
    private static final List<WebView> pendingPages = new ArrayList<>();
    /**
     * Weak keys let a discarded WebView be collected along with its scripts.
     */
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        synchronized (pendingPages) {
            pendingPages.add(realView);
        }
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        synchronized (pendingPages) {
            pendingPages.add(realView);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.computeIfAbsent(realView, view -> new ArrayList<>()).add(script);
        }
    }

    /** Reports onPageFinished for every page loaded since the last call; true if there was one. */
    static boolean finishPendingPages() {
        List<WebView> pages;
        synchronized (pendingPages) {
            // The list is copied and cleared before any callback runs, so a page loaded from
            // within onPageFinished is reported on the next call, not this one.
            pages = new ArrayList<>(pendingPages);
            pendingPages.clear();
        }
        for (WebView page : pages) {
            WebViewClient client = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(page)).getWebViewClient();
            if (client != null) {
                // The same fixed URL is passed whatever base URL the page was loaded with, and a
                // view with no client is skipped but still counts toward the result.
                client.onPageFinished(page, "file:///android_asset/");
            }
        }
        return !pages.isEmpty();
    }

    static List<String> scriptsOf(WebView view) {
        synchronized (scripts) {
            // A copy, so the caller cannot change the stored list; a view that never ran a script
            // gives an empty list.
            return new ArrayList<>(scripts.getOrDefault(view, new ArrayList<>()));
        }
    }
}

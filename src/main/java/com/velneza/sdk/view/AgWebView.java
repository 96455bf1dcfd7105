/*
 * A WebView subclass that adds only a context constructor and no behaviour.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that ad views render their ads in.
 */
public class AgWebView extends WebView {
    public AgWebView(Context context) {
        super(context);
    }
}

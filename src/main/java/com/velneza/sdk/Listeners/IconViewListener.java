/*
 * Single no-argument callback, invoked when an icon view is clicked.
 */
package com.velneza.sdk.Listeners;

/**
 * Told when an icon view is clicked, so IconView can switch between its video and image icons.
 */
public interface IconViewListener {
    void onIconViewClick();
}

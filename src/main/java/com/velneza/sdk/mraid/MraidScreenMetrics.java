/*
 * Keeps four rectangles (screen, root view, current ad and default ad), each in pixels and in
 * dips. Every setter fills both rects of a pair in one call, so the two always describe the same
 * position. The rects are final and reused, and the getters return those same objects, so a caller
 * holding one sees later updates.
 */
package com.velneza.sdk.mraid;

import android.content.Context;
import android.graphics.Rect;

/**
 * Screen, root view and ad positions in pixels, with the same rects in dips derived from the
 * screen density.
 */
public class MraidScreenMetrics {
    private final float mDensity;

    private final Rect mScreenRect = new Rect();
    private final Rect mScreenRectDips = new Rect();
    private final Rect mRootViewRect = new Rect();
    private final Rect mRootViewRectDips = new Rect();
    private final Rect mCurrentAdRect = new Rect();
    private final Rect mCurrentAdRectDips = new Rect();
    private final Rect mDefaultAdRect = new Rect();
    private final Rect mDefaultAdRectDips = new Rect();

    public MraidScreenMetrics(Context context, float density) {
        mDensity = density;
    }

    private void setRect(Rect pixels, Rect dips, int x, int y, int width, int height) {
        pixels.set(x, y, x + width, y + height);
        // Each edge is divided by density and rounded on its own; at density 2.0, x 101 and width
        // 50 give pixels 101 to 151 and dips 51 to 76, since 50.5 and 75.5 both round up.
        dips.set(Math.round(pixels.left / mDensity), Math.round(pixels.top / mDensity),
                Math.round(pixels.right / mDensity), Math.round(pixels.bottom / mDensity));
    }

    public void setScreenSize(int width, int height) {
        // The screen always starts at the origin, so only its size varies.
        setRect(mScreenRect, mScreenRectDips, 0, 0, width, height);
    }

    public void setRootViewPosition(int x, int y, int width, int height) {
        setRect(mRootViewRect, mRootViewRectDips, x, y, width, height);
    }

    public void setCurrentAdPosition(int x, int y, int width, int height) {
        setRect(mCurrentAdRect, mCurrentAdRectDips, x, y, width, height);
    }

    public void setDefaultAdPosition(int x, int y, int width, int height) {
        setRect(mDefaultAdRect, mDefaultAdRectDips, x, y, width, height);
    }

    public Rect getScreenRectDips() {
        return mScreenRectDips;
    }

    public Rect getRootViewRectDips() {
        return mRootViewRectDips;
    }

    public Rect getCurrentAdRect() {
        return mCurrentAdRect;
    }

    public Rect getCurrentAdRectDips() {
        return mCurrentAdRectDips;
    }

    public Rect getDefaultAdRectDips() {
        return mDefaultAdRectDips;
    }
}

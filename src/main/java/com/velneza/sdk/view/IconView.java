/*
 * Holds a video icon and an image icon stacked in one FrameLayout and shows one of them at a time.
 * show picks one at random and falls back to the image when the video is not ready. Each icon
 * click toggles between the two after a 1400 ms delay on mDelayedContentSetter. Listeners added
 * through addListener go to both children, and attach and detach add or remove this container as
 * the icon listener of both.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.common.DeviceInfo;

import java.util.Random;

public class IconView extends FrameLayout implements IconViewListener, View.OnAttachStateChangeListener {
    private IconImageView mIconImageView;
    private IconVideoView mIconVideoView;
    /**
     * Set once the video has been shown through showIconVideoView. After that the toggle only
     * swaps visibility and does not load content again.
     */
    private Boolean mIconVideoViewTriggerShow = false;
    private Handler mDelayedContentSetter = new Handler();
    /**
     * True from the moment a toggle is posted until it runs, so a detach in between leaves it set.
     */
    private Boolean mTogglePending = false;

    private IconView(Context context, AttributeSet attrs, String placementName) {
        super(context, attrs);
        addIconViews(context, attrs, placementName);
        addOnAttachStateChangeListener(this);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public IconView(Context context) {
        this(context, null, null);
    }

    public IconView(Context context, String placementName) {
        this(context, null, placementName);
    }

    public IconView(Context context, AttributeSet attrs) {
        this(context, attrs, AdView.retrievePlacementName(context, attrs));
    }

    private void addIconViews(Context context, AttributeSet attrs, String placementName) {
        // The image view is added after the video view, so it is drawn above it. Both start
        // INVISIBLE until show decides which one to display.
        mIconVideoView = new IconVideoView(context, placementName);
        mIconVideoView.addIconViewListener(this);
        mIconVideoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        mIconVideoView.setVisibility(View.INVISIBLE);
        addView(mIconVideoView);

        mIconImageView = new IconImageView(context, placementName);
        mIconImageView.addIconViewListener(this);
        mIconImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        mIconImageView.setVisibility(View.INVISIBLE);
        addView(mIconImageView);
    }

    public void addListener(VelneZaAdViewListener listener) {
        // The listener is dropped unless both children exist.
        if ((mIconVideoView != null) && (mIconImageView != null)) {
            mIconVideoView.addListener(listener);
            mIconImageView.addListener(listener);
        }
    }

    public void removeListener(VelneZaAdViewListener listener) {
        if ((mIconVideoView != null) && (mIconImageView != null)) {
            mIconVideoView.removeListener(listener);
            mIconImageView.removeListener(listener);
        }
    }

    public Boolean show() {
        return show(null, null, false);
    }

    protected Boolean show(DeviceInfo device, String adUnitId, Boolean isEnableDebugging) {
        //ToDo: implement device and account info on ICON view
        if ((mIconVideoView != null) && (mIconImageView != null)) {
            // initially decide to display ICON video or ICON image
            Random random = new Random();
            int randomInt = random.nextInt(2);
            switch (randomInt) {
                case 0:
                    // Case 0 falls through when the video is not ready: randomInt 0 with no cached
                    // video shows the image. showIconImageView returns true, so case 1 ends at its
                    // break.
                    if (showIconVideoView()) break;
                case 1:
                    if (showIconImageView()) break;
                default:
                    showIconImageView();
            }
            // True whenever both children exist, whichever one is shown.
            return true;
        } else
            return false;
    }

    private Boolean showIconImageView() {
        // The toggle checks for GONE, not INVISIBLE, to tell that the video is hidden.
        mIconVideoView.setVisibility(View.GONE);
        mIconImageView.setVisibility(View.VISIBLE);
        mIconImageView.show();
        return true;
    }


    private Boolean showIconVideoView() {
        // When the video is not ready, this returns false and leaves both visibilities untouched.
        if (mIconVideoView.isReady()) {
            mIconVideoViewTriggerShow = true;
            mIconImageView.setVisibility(View.GONE);
            mIconVideoView.setVisibility(View.VISIBLE);
            mIconVideoView.show();
            return true;
        } else
            return false;
    }

    @Override
    public void onIconViewClick() {
        tuggleIconViews();
    }

    private void tuggleIconViews() {
        // After 1400 ms this shows the video when it is hidden and ready; otherwise it shows the
        // image. A detach cancels it and the next attach posts it again.
        mTogglePending = true;
        // Each click posts its own runnable, so two clicks within 1400 ms run the check twice.
        mDelayedContentSetter.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTogglePending = false;
                // Example: with the image showing and the video ready, a click switches to the
                // video. With the video VISIBLE, the else branch returns to the image. A video
                // that is still INVISIBLE also leads to the image.
                if ((mIconVideoView.getVisibility() == View.GONE) && (mIconVideoView.isReady())) {
                    if (mIconVideoViewTriggerShow) {
                        mIconImageView.setVisibility(View.GONE);
                        mIconVideoView.setVisibility(View.VISIBLE);
                    } else {
                        showIconVideoView();
                    }
                } else {
                    showIconImageView();
                }
            }
        }, 1400);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // A reattach gives the icon listeners back, so clicks toggle the views again.
        if ((mIconVideoView != null) && (mIconImageView != null)) {
            mIconVideoView.addIconViewListener(this);
            mIconImageView.addIconViewListener(this);
        }
        if (mTogglePending) {
            tuggleIconViews();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Detaching removes both icon listeners and the pending toggle until the next attach.
        mDelayedContentSetter.removeCallbacksAndMessages(null);
        if ((mIconVideoView != null) && (mIconImageView != null)) {
            mIconVideoView.removeIconViewListener();
            mIconImageView.removeIconViewListener();
        }
    }
}

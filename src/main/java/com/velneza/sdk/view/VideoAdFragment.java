/*
 * Keeps one VideoAdView across activity recreation. newInstance stores the view in a field, and
 * onCreate marks the fragment retained, so the same instance and field outlive the activity.
 * onDetach takes the view out of its old parent, and the next activity then fetches it through
 * getVideoView.
 */
package com.velneza.sdk.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * Retained fragment without a view of its own, holding the VideoAdView so the playing ad survives
 * the activity being recreated on rotation.
 */
public class VideoAdFragment extends Fragment {
    private VideoAdView mVideoView;

    public static VideoAdFragment newInstance(VideoAdView videoView) {
        VideoAdFragment fragment = new VideoAdFragment();
        // Set on the field rather than passed in arguments, since a View cannot go into a Bundle;
        // it survives recreation only because the instance is retained.
        fragment.mVideoView = videoView;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The activity recreated after this one adds the view to its new layout, so it leaves the old
     * one here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mVideoView != null && mVideoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
        }
    }

    public VideoAdView getVideoView() {
        return mVideoView;
    }
}

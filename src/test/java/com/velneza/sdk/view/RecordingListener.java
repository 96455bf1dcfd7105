package com.velneza.sdk.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the events a VelneZaRewardedListener hears, in order. */
class RecordingListener implements VelneZaRewardedListener {
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onAdLoadingSucceeded() {
        events.add("loaded");
    }

    @Override
    public void onAdLoadingFailed() {
        events.add("failed");
    }

    @Override
    public void onAdClicked() {
        events.add("clicked");
    }

    @Override
    public void onAdClosed() {
        events.add("closed");
    }

    @Override
    public void onRewardedSucceeded(int amount, String name) {
        events.add("reward " + amount + " " + name);
    }
}

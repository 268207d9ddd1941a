/*
 * A plain base class, not an interface, so anonymous subclasses can override just a few of the
 * seven events. onAdFailedToLoad carries a message and onVideoFinish carries a flag.
 */
package com.syrizo.ads.platforms.base;

/**
 * Ad events; every method does nothing, so callers override only the ones they need.
 */
public class OnAdCallback {

    public void onAdShow() {
    }

    public void onAdClick() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(String message) {
    }

    public void onAdLoaded() {
    }

    public void onVideoStart() {
    }

    public void onVideoFinish(boolean endByPlaying) {
    }
}

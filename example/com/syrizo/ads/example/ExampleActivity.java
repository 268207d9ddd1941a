/*
 * Builds its screen in code: a vertical LinearLayout holding a banner frame and two buttons. It
 * forwards onCreate, onResume, onPause and onDestroy to one AdDelegate. The banner is requested
 * once in onCreate. Each button click asks for a new interstitial or reward show. Every request
 * gets its own Printer, which writes each ad event to standard output under the name of the ad
 * kind.
 */
package com.syrizo.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrizo.ads.platforms.base.AdDelegate;
import com.syrizo.ads.platforms.base.OnAdCallback;

/**
 * An app screen that uses the ads library the way an app would: it binds an AdDelegate to its
 * lifecycle, shows a banner in its layout, and an interstitial or a reward ad on its buttons.
 */
public class ExampleActivity extends Activity {
    /**
     * Created with the activity and driven by its lifecycle callbacks below; onCreate(this)
     * reaches it before any show call.
     */
    private final AdDelegate mAdDelegate = new AdDelegate();
    /**
     * Package-private fields, so ExampleMain can click the buttons directly.
     */
    Button mInterstitialButton;
    Button mRewardButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout banner = new FrameLayout(this);
        root.addView(banner);
        mInterstitialButton = new Button(this);
        mInterstitialButton.setText("Interstitial");
        root.addView(mInterstitialButton);
        mRewardButton = new Button(this);
        mRewardButton.setText("Reward");
        root.addView(mRewardButton);
        setContentView(root);

        // The delegate gets the activity first, before the banner request and the button listeners
        // use it.
        mAdDelegate.onCreate(this);
        // The banner is requested once per onCreate, into the frame that sits first in root.
        mAdDelegate.showBanner(banner, new Printer("banner"));
        mInterstitialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click starts a separate show; its events print under the "interstitial"
                // prefix.
                mAdDelegate.showInterstitial(new Printer("interstitial"));
            }
        });
        mRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdDelegate.showReward(new Printer("reward"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdDelegate.onPause();
    }

    @Override
    protected void onDestroy() {
        // The delegate is torn down before super.onDestroy, while the activity is still alive.
        mAdDelegate.onDestroy();
        super.onDestroy();
    }

    /**
     * Prints each callback an ad gives.
     */
    static class Printer extends OnAdCallback {
        /**
         * Prefix of every printed line, e.g. "banner: onAdShow".
         */
        private final String mAd;

        Printer(String ad) {
            mAd = ad;
        }

        private void print(String event) {
            System.out.println(mAd + ": " + event);
        }

        @Override
        public void onAdShow() {
            print("onAdShow");
        }

        @Override
        public void onAdClick() {
            print("onAdClick");
        }

        @Override
        public void onAdClosed() {
            print("onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(String message) {
            print("onAdFailedToLoad " + message);
        }

        @Override
        public void onAdLoaded() {
            print("onAdLoaded");
        }

        @Override
        public void onVideoStart() {
            print("onVideoStart");
        }

        @Override
        public void onVideoFinish(boolean endByPlaying) {
            // The flag prints as true or false, e.g. "reward: onVideoFinish true".
            print("onVideoFinish " + endByPlaying);
        }
    }
}

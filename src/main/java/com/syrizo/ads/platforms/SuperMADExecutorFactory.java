/*
 * Adapts SuperLinkinManager's AdView to the AdExecutor contract. initSDK initializes MoPub, then
 * inits the manager with the SUPERLINK_APP_KEY meta-data value. Each executor's loadAd makes a new
 * AdView and relays that view's events to the main thread. show() then puts the view into the
 * executor's ViewGroup or hands it to the interstitial screen. The public subclasses only choose
 * the AdView type; Reward also adds video start and finish events around the interstitial.
 */
package com.syrizo.ads.platforms;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.syrizo.ads.platforms.base.AdExecutor;
import com.syrizo.ads.platforms.base.OnAdCallback;
import com.syrizo.ads.platforms.syrizo.SuperLinkinManager;
import com.syrizo.ads.platforms.syrizo.banner.AdView;
import com.syrizo.ads.platforms.syrizo.interstitial.SuperLinkInterstitialActivity;
import com.syrizo.ads.util.CommonUtil;

/**
 * Executors that show house offers through SuperLinkinManager's AdView.
 */
public class SuperMADExecutorFactory {
    /**
     * The application meta-data that holds the app key sent to the offer server.
     */
    public static final String META_APP_KEY = "SUPERLINK_APP_KEY";

    public static void initSDK(Activity activity) {
        MoPub.initializeSdk(activity);
        // A missing SUPERLINK_APP_KEY makes getMetaData return null, and that null is passed to
        // init as is.
        SuperLinkinManager.newInsance().init(CommonUtil.getMetaData(activity, META_APP_KEY), activity);
    }

    /**
     * Banner types go into mViewGroup; the others open the interstitial screen. The AdView's
     * events reach the current mOnAdCallback on the main thread, and those of an AdView that a
     * later load replaced are dropped.
     */
    public static class SuperMADExecutor extends AdExecutor {
        private final SuperLinkinManager.ADType mType;
        /**
         * Bound to the main looper, so every relayed event runs there, whatever thread the AdView
         * calls from.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private Activity mActivity;
        private AdView mAdView;

        SuperMADExecutor(SuperLinkinManager.ADType type) {
            mType = type;
        }

        @Override
        protected void loadAd(Activity activity) {
            mActivity = activity;
            final AdView adView = new AdView(activity);
            // Becomes the current view. A second load replaces it, and the guard in post compares
            // against this field.
            mAdView = adView;
            adView.loadAD(mType, new OnAdCallback() {
                @Override
                public void onAdLoaded() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mOnAdCallback.onAdLoaded();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(final String message) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mOnAdCallback.onAdFailedToLoad(message);
                        }
                    });
                }

                @Override
                public void onAdClick() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mOnAdCallback.onAdClick();
                        }
                    });
                }

                @Override
                public void onAdClosed() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Goes through onClosed so that Reward can send its video event first.
                            onClosed();
                        }
                    });
                }

                private void post(final Runnable event) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check happens when the event runs, not when it is posted, so an
                            // event already queued before a reload is dropped as well.
                            if (adView == mAdView) {
                                event.run();
                            }
                        }
                    });
                }
            });
        }

        protected void onClosed() {
            mOnAdCallback.onAdClosed();
        }

        @Override
        public void show() {
            if (mType == SuperLinkinManager.ADType.Banner) {
                // Needs load() to have run first: mAdView comes from loadAd and mViewGroup from
                // the load arguments.
                mViewGroup.addView(mAdView);
                mAdView.show();
            } else {
                // Other types hand the view to the interstitial activity, started from the
                // activity that loaded it.
                SuperLinkInterstitialActivity.viewAd(mActivity, mAdView);
            }
            // onAdShow fires from show() itself, right after the handover, not from an AdView
            // event.
            mOnAdCallback.onAdShow();
        }

        @Override
        public void destory() {
            // Only detaches the view from its parent. mAdView stays set, so later events from that
            // view are still relayed.
            if (mAdView != null && mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
        }
    }

    public static class Banner extends SuperMADExecutor {
        public Banner() {
            super(SuperLinkinManager.ADType.Banner);
        }
    }

    public static class Native extends SuperMADExecutor {
        public Native() {
            // Native uses the Banner AdView type, so show() adds it to mViewGroup the way a banner
            // is added.
            super(SuperLinkinManager.ADType.Banner);
        }
    }

    public static class Interstitial extends SuperMADExecutor {
        public Interstitial() {
            super(SuperLinkinManager.ADType.Interstitial);
        }
    }

    public static class Reward extends SuperMADExecutor {
        public Reward() {
            // Reward shows through the interstitial screen; only its events differ.
            super(SuperLinkinManager.ADType.Interstitial);
        }

        @Override
        public void show() {
            super.show();
            // Sent after onAdShow, so listeners see show and then videoStart.
            mOnAdCallback.onVideoStart();
        }

        @Override
        protected void onClosed() {
            // Every close reports the video as played to the end, then the close itself:
            // videoFinish:true comes before closed.
            mOnAdCallback.onVideoFinish(true);
            super.onClosed();
        }
    }
}

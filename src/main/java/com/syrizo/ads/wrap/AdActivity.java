/*
 * Hosts an AdDelegate for its whole lifecycle and forwards every callback, from start to back
 * press, to it. It asks for an interstitial right after the delegate's onCreate and never sets a
 * content view of its own. Its only callbacks finish the activity.
 */
package com.syrizo.ads.wrap;

import android.app.Activity;
import android.os.Bundle;

import com.syrizo.ads.platforms.base.AdDelegate;
import com.syrizo.ads.platforms.base.OnAdCallback;

/**
 * Shows one interstitial outside the app's own screens, then finishes when it closes or fails.
 */
public class AdActivity extends Activity {
    private final AdDelegate mAdDelegate = new AdDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdDelegate.onCreate(this);
        // A close or a failed load finishes the activity; show and click events are ignored.
        mAdDelegate.showInterstitial(new OnAdCallback() {
            @Override
            public void onAdClosed() {
                finish();
            }

            @Override
            public void onAdFailedToLoad(String message) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdDelegate.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mAdDelegate.onRestart();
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
    protected void onStop() {
        super.onStop();
        mAdDelegate.onStop();
    }

    @Override
    protected void onDestroy() {
        // The delegate goes first, while the activity is still valid.
        mAdDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The delegate hears the press before the default handling finishes the activity.
        mAdDelegate.onBackPressed();
        super.onBackPressed();
    }
}

/*
 * Small helpers for ad code: a failure report that accepts a null callback, and a wrapper that
 * gives an ad view a close button.
 */
package com.syrizo.ads.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syrizo.ads.platforms.base.OnAdCallback;

public class AdUtil {

    public static void callAdFailedToLoad(OnAdCallback callback, String message) {
        // A null callback is allowed; the failure then goes nowhere.
        if (callback != null) {
            callback.onAdFailedToLoad(message);
        }
    }

    /**
     * Puts a wrapper with a close button into layout and returns the group the ad goes into. The
     * close button removes the wrapper with the ad, hides layout too when hideLayout is set, then
     * runs onClose.
     */
    public static ViewGroup reWrapAD(final ViewGroup layout, final Runnable onClose, final boolean hideLayout) {
        final FrameLayout wrapper = new FrameLayout(layout.getContext());
        // The ad goes into adGroup, child 0 of the wrapper. The button is child 1, drawn above it
        // at the top end.
        FrameLayout adGroup = new FrameLayout(layout.getContext());
        wrapper.addView(adGroup);
        Button close = new Button(layout.getContext());
        close.setText("Close");
        wrapper.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the wrapper takes the ad view with it before onClose runs, so onClose
                // already sees the layout without the ad.
                layout.removeView(wrapper);
                if (hideLayout) {
                    layout.setVisibility(View.GONE);
                }
                // onClose must not be null; it runs on every click.
                onClose.run();
            }
        });
        layout.addView(wrapper);
        return adGroup;
    }
}

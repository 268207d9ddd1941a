/*
 * A full-size, dimmed FrameLayout that catches clicks and holds a centered box: an ad container
 * above a row of Exit and Cancel buttons. open() clears the container and shows the layer. popAD
 * fills the container through the delegate's closeable native and hides the layer when that ad
 * closes or fails. showExitAD shows the button row, binds Exit to the caller's action and loads a
 * plain native. Cancel only hides the layer.
 */
package com.syrizo.ads.platforms.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrizo.ads.util.RateUtil;

/**
 * A dimmed layer over the activity's content that pops a native ad, or the exit dialog with a
 * native ad. Hidden until used.
 */
public class NativePopupView extends FrameLayout {
    private final FrameLayout mContainer;
    private final LinearLayout mButtons;
    private final Button mBtnExit;

    public NativePopupView(Context context) {
        super(context);
        setVisibility(GONE);
        // Clickable, so taps on the dim area are consumed and do not reach the views beneath.
        setClickable(true);
        setBackgroundColor(0x99000000);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mContainer = new FrameLayout(context);
        box.addView(mContainer);
        mButtons = new LinearLayout(context);
        box.addView(mButtons);
        mBtnExit = new Button(context);
        mBtnExit.setText("Exit");
        mButtons.addView(mBtnExit);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        mButtons.addView(cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    private void open(boolean exitButtons) {
        // Views from an earlier ad are removed, so only the new one shows.
        mContainer.removeAllViews();
        // The button row appears only for the exit dialog, so popAD shows the ad alone.
        mButtons.setVisibility(exitButtons ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows a closeable native ad; hides again when it closes or fails, and passes every event on.
     */
    public void popAD(AdDelegate delegate, long waitTime, final OnAdCallback callback) {
        open(false);
        delegate.showNativeCloseable(mContainer, waitTime, new OnAdCallback() {
            @Override
            public void onAdShow() {
                callback.onAdShow();
            }

            @Override
            public void onAdClick() {
                callback.onAdClick();
            }

            @Override
            public void onAdClosed() {
                // The layer hides before the caller hears of the close, so a caller that reopens
                // it in onAdClosed is not undone.
                setVisibility(GONE);
                callback.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(String message) {
                setVisibility(GONE);
                callback.onAdFailedToLoad(message);
            }

            @Override
            public void onAdLoaded() {
                callback.onAdLoaded();
            }
        });
    }

    public void showExitAD(AdDelegate delegate, final Runnable onExit) {
        open(true);
        // Rebound on every call, so Exit runs only the latest onExit; it does not hide the layer
        // itself.
        mBtnExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit.run();
            }
        });
        // Passes -1 as waitTime and an empty callback, so the exit dialog ignores the ad's events.
        delegate.showNative(mContainer, -1, RateUtil.emptyCallback());
    }
}

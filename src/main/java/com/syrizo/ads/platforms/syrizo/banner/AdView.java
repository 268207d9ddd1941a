/*
 * A FrameLayout that shows one offer's creative as a full-width image. loadAD asks the shared
 * manager for offers of a type, keeps them, and relays the result to an OnAdCallback. show then
 * picks an offer not yet shown, loads its image, and makes a tap report a click and open the
 * offer's tracking link. loadAD must succeed before show, and closeAD uses the callback stored by
 * loadAD.
 */
package com.syrizo.ads.platforms.syrizo.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrizo.ads.platforms.base.OnAdCallback;
import com.syrizo.ads.platforms.syrizo.SpAdInfo;
import com.syrizo.ads.platforms.syrizo.SuperLinkinManager;
import com.syrizo.ads.util.MyImageLoader;

import java.util.ArrayList;

public class AdView extends FrameLayout {

    /**
     * Static, so every AdView shares the same manager reference.
     */
    private static SuperLinkinManager mgr;
    private ArrayList mAds;
    private ImageView mImageView = null;
    private int mDisplayWith = 0;
    private OnAdCallback mCallback;

    public AdView(Context context) {
        super(context);
        mImageView = new ImageView(context);
        addView(mImageView);
        mDisplayWith = getDisplayWith(context);
    }

    public void loadAD(final SuperLinkinManager.ADType type, final OnAdCallback callback) {
        if (null == mgr) {
            mgr = SuperLinkinManager.newInsance();
        }
        mCallback = callback;
        mgr.loadAds(type, new SuperLinkinManager.ADLoadListener() {
            @Override
            public void onSucceed(ArrayList adList) {
                // May run on the manager's worker thread; show reads this list later.
                mAds = adList;
                callback.onAdLoaded();
            }

            @Override
            public void onFail(String errorMsg) {
                callback.onAdFailedToLoad(errorMsg);
            }
        });
    }

    public void closeAD() {
        mCallback.onAdClosed();
    }

    public void show() {
        // Depends on mAds from a successful loadAD.
        final SpAdInfo info = SuperLinkinManager.getFreshAD(mAds);
        MyImageLoader.getInstance(getContext()).loadImage(info.mCreativeUrl, new MyImageLoader.ImageLoaderListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // Scales the height to keep the aspect ratio at screen width, e.g. width 1080 with
                // a 320x50 bitmap gives 1080*50/320 = 168 after integer division.
                int realHeight = mDisplayWith * bitmap.getHeight() / bitmap.getWidth();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mDisplayWith, realHeight);
                mImageView.setLayoutParams(params);
                mImageView.setImageBitmap(bitmap);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAdClick();
                SuperLinkinManager.newInsance().viewTraceLink(getContext(), info.mTrackLink);
            }
        });
    }

    /**
     * The screen width in pixels, not the width of the parent view.
     */
    private static int getDisplayWith(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

}

/*
 * A full-screen host for an AdView handed over through a static field. viewAd stores the view and
 * starts the activity in a new task. onCreate inflates a layout looked up by name through ResUtil,
 * adds the stored view to the ad_wrap container and calls show. The close button reports the
 * close, finishes and clears the field, and back presses are ignored.
 */
package com.syrizo.ads.platforms.syrizo.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syrizo.ads.util.CommonUtil;
import com.syrizo.ads.util.Slog;

public class SuperLinkInterstitialActivity extends Activity {
    /**
     * A view cannot travel in an Intent, so viewAd parks the ad here for onCreate to pick up;
     * the close button clears it.
     */
    private static com.syrizo.ads.platforms.syrizo.banner.AdView mAdView = null;
    private ViewGroup mAdWrap;
    private View mBtnClose;
    public static final String AD_POS_DES = "ad_pos_des";

    public static synchronized void viewAd(Context context, com.syrizo.ads.platforms.syrizo.banner.AdView adView) {
        Intent intent = new Intent(context.getApplicationContext(), SuperLinkInterstitialActivity.class);
        // The flag lets startActivity work from the application context, which is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAdView = adView;
        context.startActivity(intent);
    }

    private void adLog(String msg) {
        Slog.i("SirSirInterstitialActivity log " + getTaskId() + " msg: " + msg);
    }

    /**
     * Left empty so back cannot dismiss the ad; only the close button can.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adLog("onCreate");
        setContentView(com.syrizo.ads.util.ResUtil.getInstance(SuperLinkInterstitialActivity.this).layout("sirad_interstitial"));

        mAdWrap = findViewById(com.syrizo.ads.util.ResUtil.getInstance(SuperLinkInterstitialActivity.this).id("ad_wrap"));
        mBtnClose = findViewById(com.syrizo.ads.util.ResUtil.getInstance(SuperLinkInterstitialActivity.this).id("btn_close"));
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the close through the callback stored by the AdView's loadAD before the
                // activity finishes.
                mAdView.closeAD();
                SuperLinkInterstitialActivity.this.finish();
                mAdView = null;
            }
        });
        mAdWrap.addView(mAdView);
        mAdView.show();

        CommonUtil.logTaskID(SuperLinkInterstitialActivity.this);
        // Hides the bottom system UI while the ad is showing.
        CommonUtil.setBottomUIVisible(SuperLinkInterstitialActivity.this, false);
    }
}

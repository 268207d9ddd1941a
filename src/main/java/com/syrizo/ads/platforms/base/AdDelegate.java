/*
 * Connects one Activity's lifecycle to the MoPub SDK and to four ad executors (interstitial,
 * reward, banner, native), each built in onCreate and bound to config looked up by its position
 * string. Every show request goes through showAD, which waits for SDK initialization, loads
 * through the executor, shows on load and reports to the caller unless the wait time expired
 * first; a closed ad triggers a fresh preload. isReady keeps retrying every five seconds until an
 * ad loads. A receiver sets a leave-app flag on home or recent-apps presses, and onResume clears
 * it one second later. onCreate must run first, since most other methods use the activity and
 * handler it sets.
 */
package com.syrizo.ads.platforms.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;
import com.syrizo.ads.cfg.AdsCfg;
import com.syrizo.ads.platforms.SuperMADExecutorFactory;
import com.syrizo.ads.util.AdCountMgr;
import com.syrizo.ads.util.AdUtil;
import com.syrizo.ads.util.RateUtil;
import com.syrizo.ads.util.Slog;
import com.syrizo.ads.util.TraceHelpter;
import com.syrizo.ads.wrap.AdActivity;

public class AdDelegate {
	private Activity mActivity;
	Handler mHandler;
	private NativePopupView mNativePopupView =null;

	public SuperMADExecutorFactory.Native mNative;
	SuperMADExecutorFactory.Reward mReward;
	private SuperMADExecutorFactory.Banner mBanner;

	public SuperMADExecutorFactory.Interstitial mInterstitial;

	/**
	 * Position strings read by onCreate to pick each executor's AdInfo, so changing them has
	 * effect only before onCreate.
	 */
	public String mBannerDes = AdsCfg.POS_BANNER;
	public String mInterstitialDes = AdsCfg.POS_BUTTON;
	public String mRewardDes = AdsCfg.POS_REWARD;
	public String mNativeDes = AdsCfg.POS_NATIVE;

	/**
	 * Read when the delayed task from onCreate runs, so setting them any time before that
	 * two-second delay ends is enough.
	 */
	public boolean preLoadRewardOnCreate = false;
	public boolean preLoadNativeOnCreate = false;
	public boolean preLoadInterstitialOnCreate = false;


	/**
	 * Set by the receiver on home or recent-apps presses and cleared one second after each
	 * onResume.
	 */
	private Boolean mHasLeaveApp = false;

	public boolean hasLeaveApp() {
		return mHasLeaveApp;
	}

	/**
	 * An AdActivity host skips TraceHelpter tracking and counts interstitial shows in a different
	 * AdCountMgr slot.
	 */
	public boolean isOut() {
		return mActivity!=null && mActivity instanceof AdActivity;
	}

	/**
	 * Dereferences mActivity, so logging only works after onCreate.
	 */
	private void adLog(String log) {
		Slog.i("delegate " + mActivity.getClass().getSimpleName()+" : " + log);
	}

	public void onCreate(Activity activity) {
		MoPub.onCreate(activity);

		this.mActivity = activity;

		SuperMADExecutorFactory.initSDK(mActivity);
		mHandler = new Handler();

		mInterstitial = new SuperMADExecutorFactory.Interstitial();
		setAdInfo(mInterstitial, mInterstitialDes);

		mReward = new SuperMADExecutorFactory.Reward();
		setAdInfo(mReward, mRewardDes);

		mBanner = new SuperMADExecutorFactory.Banner();
		setAdInfo(mBanner, mBannerDes);

		mNative = new SuperMADExecutorFactory.Native();
		setAdInfo(mNative, mNativeDes);

		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or unregister throws.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mActivity.registerReceiver(mInnerReceiver, filter);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(preLoadRewardOnCreate)
					preLoad(mReward);

				if(preLoadNativeOnCreate)
					preLoad(mNative);

				if(preLoadInterstitialOnCreate)
					preLoad(mInterstitial);
			}
		}, 2000);
	}




	public void onDestroy() {
		mActivity.unregisterReceiver(mInnerReceiver);
		// Drops pending preloads, show retries, readiness retries and timeouts so none of them run
		// against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		MoPub.onDestroy(mActivity);

		destoryAD(mInterstitial);
		destoryAD(mBanner);
		destoryAD(mReward);
		destoryAD(mNative);

	}


	public void onResume() {
		if (!isOut())
			TraceHelpter.onResume(mActivity);

		MoPub.onResume(mActivity);

		// The popup is added once, full screen over the content, on the first resume; popNative
		// and showExitDialog depend on it existing.
		if(mNativePopupView == null) {
			mNativePopupView = new NativePopupView(mActivity);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mActivity.addContentView(mNativePopupView,lp);
		}

		// The one-second delay lets code running just after a return from home or recent apps
		// still see hasLeaveApp as true.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHasLeaveApp = false;
			}
		}, 1000);
	}

	public void onPause() {
		if (!isOut())
			TraceHelpter.onPause(mActivity);
		MoPub.onPause(mActivity);
	}

	public void onStop() {
		MoPub.onStop(mActivity);
	}

	public void onStart() {
		MoPub.onStart(mActivity);
	}

	public void onRestart() {
		MoPub.onRestart(mActivity);
	}


	public void onBackPressed() {
		MoPub.onBackPressed(mActivity);
	}




	/**
	 * The wrapped layout forwards a close to the caller's onAdClosed; a null callback is replaced
	 * by an empty one, and a wait of -1 means no timeout.
	 */
	public void showBanner(ViewGroup adViewlayout,final OnAdCallback callback) {
        ViewGroup reAdViewlayout = AdUtil.reWrapAD(adViewlayout, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdClosed();
				}
			}
		}, true);
        showAD(mBanner, reAdViewlayout, -1, callback != null ? callback : RateUtil.emptyCallback());
	}



	public void showNative(ViewGroup adViewlayout, long waitTime, OnAdCallback callback) {
		showAD(mNative, adViewlayout,waitTime, callback);
	}

	/**
	 * Like showNative, but the layout is rewrapped so a close reaches the caller's onAdClosed, and
	 * a null callback becomes an empty one.
	 */
	public void showNativeCloseable(ViewGroup _adViewlayout, long waitTime, final OnAdCallback callback) {
		ViewGroup adViewlayout = AdUtil.reWrapAD(_adViewlayout, new Runnable() {
			@Override
			public void run() {
				if(callback!=null)
					callback.onAdClosed();
			}
		},false);

		showAD(mNative, adViewlayout,waitTime, callback != null ? callback : RateUtil.emptyCallback());
	}




	/**
	 * Only loads, never shows; the callback gets onAdLoaded once a load succeeds, however many
	 * five-second retries that takes.
	 */
	public void isInterstitialReady(final OnAdCallback callback) {
		isReady(mInterstitial,null, callback);
	}

	public void showInterstitial(OnAdCallback callback) {
		showInterstitial(callback, 5 * 1000);
	}

	public void showInterstitial(OnAdCallback callback, long waitTime) {
		showAD(mInterstitial, null, waitTime, callback);
	}


	/**
	 * Before the first onResume the popup is null, so the caller gets an immediate load failure.
	 */
	public void popNative(OnAdCallback callback, long waitTime) {

		if (mNativePopupView != null) {
			mNativePopupView.popAD(AdDelegate.this,waitTime, callback);
		} else {
			AdUtil.callAdFailedToLoad(callback,"mNativePopupView = null");
		}

	}

	public void runAfterInterstitial(final Runnable runnable) {
		runAfterInterstitial(runnable, 5000);
	}

	/**
	 * The runnable runs after the ad closes or after any failure, including the timeout from
	 * showAD, so the caller's code goes on whether or not an ad appears.
	 */
	public void runAfterInterstitial(final Runnable runnable, long waitTime) {
		showInterstitial(new OnAdCallback() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				runnable.run();
			}
			@Override
			public void onAdFailedToLoad(String message) {
				super.onAdFailedToLoad(message);
				runnable.run();
			}
		}, waitTime);
	}

	public void isRewardReady(final OnAdCallback callback) {
		isReady(mReward,null, callback);
	}

	/**
	 * Passes -1, so a reward load is never cut off by a timeout.
	 */
	public void showReward(OnAdCallback callback) {
		showAD(mReward, null,-1, callback);
	}

	/**
	 * 是否超出加载等待
	 * @param waitTime
	 * @return
	 */
	private boolean isOutTime(long beginTime, long waitTime) {
		// A wait of zero or less means no limit. Example: begin 1000, wait 5000, now 7000 gives
		// 6000 > 5000, so out of time.
		if(waitTime<=0)
			return false;
		if(System.currentTimeMillis() - beginTime > waitTime )
			return true;
		return false;
	}

	public void showAD(final AdExecutor executor, final ViewGroup adViewlayout, final long waitTime, final OnAdCallback callback) {

		// Until the SDK reports initialized, the same call is retried every 500 ms; beginTime is
		// taken only after that, so waiting for init does not count toward waitTime.
		if(!isSdkInitialized()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showAD(executor, adViewlayout, waitTime,callback);
				}
			},500);
			return ;
		}

		adLog("delegate showAD start" + (executor != null ? executor.getAdInfo() : null));
		final long beginTime = System.currentTimeMillis();

		// Marks that a load result reached the caller in time, so the timer posted at the end does
		// not also report failure.
		final CallFlag isCalled = new CallFlag();
		if (executor == null || executor.getAdInfo() == null) {
			callback.onAdFailedToLoad("showAD ad info no exist");
			return;
		}

		executor.load(mActivity, adViewlayout,new OnAdCallback() {
			@Override
			public void onAdShow() {
				AdsCfg.AdInfo info = executor.getAdInfo();
				adLog("delegate showAd onAdShow " + info.toString()+" out="+info.isOutsideAd()+" cp="+info.isCp());
				callback.onAdShow();
				// Only ads flagged cp are counted, in the first slot inside the app or the second
				// slot when hosted by an AdActivity.
				if(info.isCp()) {
					if (isOut()) {
						AdCountMgr.instance(mActivity).addCount(0, 1,0, 0);
					} else {
						AdCountMgr.instance(mActivity).addCount(1, 0,0, 0);
					}
				}
			}

			@Override
			public void onAdClick() {
				adLog("delegate showAd onAdClick");
				callback.onAdClick();
			}

			@Override
			public void onAdClosed() {
				adLog("delegate showAd onAdClosed");
				callback.onAdClosed();
				// Each close starts loading the next ad of the same kind.
				preLoad(executor);
			}

			@Override
			public void onAdFailedToLoad(String message) {
				// Late results are only logged, because the timer already reported failure.
				// Example: waitTime 5000 and a failure after 6000 ms reach no caller.
				if (!isOutTime(beginTime,waitTime)) {
					isCalled.isCalled = true;
					adLog("delegate showAd onAdFailedToLoad");
					callback.onAdFailedToLoad(message);
				} else {
					adLog("onAdFailedToLoad showAd onAdFailedToLoad OutTime");
				}
			}

			@Override
			public void onAdLoaded() {
				if (!isOutTime(beginTime,waitTime)) {
					isCalled.isCalled = true;
					adLog("delegate showAd onAdLoaded");
					// The ad is shown before the caller hears onAdLoaded; a load that arrives
					// after the wait time is never shown.
					executor.show();
					callback.onAdLoaded();
				} else {
					adLog("onAdLoaded delegate showAd onAdLoaded OutTime");
				}
			}

			@Override
			public void onVideoStart() {
				adLog("delegate showAd onVideoStart");
				callback.onVideoStart();
			}

			@Override
			public void onVideoFinish(boolean endByPlaying) {
				adLog("delegate showAd onVideoFinish "+endByPlaying);
				callback.onVideoFinish(endByPlaying);
			}
		});

		// Without a positive wait time no timer is set, and the caller hears only what the
		// executor reports.
		if (waitTime > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (!isCalled.isCalled) {
						String msg = "postDelay delegate showAd onAdFailedToLoad OutTime " + waitTime;
						adLog(msg);
						callback.onAdFailedToLoad(msg);
					}

				}
			}, waitTime);
		}
	}

	private boolean isSdkInitialized() {
		return MoPub.isSdkInitialized();
	}


	private void isReady(final AdExecutor executor, final ViewGroup adViewLayout, final OnAdCallback callback) {
		// A finishing activity ends the retry chain here.
		if (mActivity.isFinishing()) {
			adLog("isReady return by finish");
			return;
		}

		adLog("isReady begin");
		// A missing executor or config, or an uninitialized SDK, causes a retry five seconds later
		// rather than a failure.
		if (executor == null || executor.getAdInfo() == null || !isSdkInitialized()) {
			adLog("isReady delay begin not init");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isReady(executor,adViewLayout, callback);
					adLog("isReady delay end init");
				}
			}, 5000);
			return;
		}

		adLog("isReady begin load");
		executor.load(mActivity, adViewLayout,new OnAdCallback() {
			@Override
			public void onAdFailedToLoad(String message) {
				super.onAdFailedToLoad(message);
				adLog("isReady fail restart begin");
				// Each failure schedules another attempt, so the chain ends only on a load, a
				// finishing activity or onDestroy clearing the handler.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isReady(executor,adViewLayout, callback);
						adLog("isReady fail restart end");
					}
				}, 5000);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				callback.onAdLoaded();
				adLog("isReady loaded!");
			}
		});
		adLog("isReady begin end");

	}

    private void destoryAD(AdExecutor executor) {
		if(executor!=null) {
			executor.destory();
		}
	}




	/**
	 * Maps the config type to the matching executor and rebinds it to this info; "cp" selects the
	 * interstitial, and an unknown type returns null and changes nothing.
	 */
	public SuperMADExecutorFactory.SuperMADExecutor getAdExecutor(AdsCfg.AdInfo info) {
		SuperMADExecutorFactory.SuperMADExecutor ad = null;
		switch (info.mType) {
			case "native":
				ad = mNative;
				break;
			case "cp":
				ad = mInterstitial;
				break;
			case "banner":
				ad = mBanner;
				break;
			case "reward":
				ad = mReward;
				break;
		}

		if(ad!=null) {
			ad.setAdInfo(info);
		}


		return ad;
	}

	/**
	 * A null position or missing config leaves the executor without info, so showAD then fails,
	 * preLoad does nothing and isReady retries.
	 */
	private void setAdInfo(AdExecutor executor, String posDes) {
		if (posDes != null) {
			AdsCfg.AdInfo info = AdsCfg.instance().getAdInfo(posDes);
			if (info != null) {
				executor.setAdInfo(info);
			}
		}
	}


	/**
	 * Loads with no view group and a callback that only logs, so no caller is told the result.
	 */
	private void preLoad(final AdExecutor adExecutor) {

		if(adExecutor.getAdInfo()==null)
			return;

		adLog("delegate preload start"+ adExecutor.getAdInfo().toString());

		adExecutor.load(mActivity, null,new OnAdCallback() {
			@Override
			public void onAdShow() {
				adLog("delegate preload onAdShow"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onAdClick() {
				adLog("delegate preload onAdClick"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onAdClosed() {
				adLog("delegate preload onAdClosed"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onAdFailedToLoad(String message) {
				adLog("delegate preload onAdFailedToLoad"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onAdLoaded() {
				adLog("delegate preload onAdLoaded"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onVideoStart() {
				adLog("delegate preload onVideoStart"+ adExecutor.getAdInfo().toString());
			}

			@Override
			public void onVideoFinish(boolean endByPlaying) {
				adLog("delegate preload onVideoFinish " + endByPlaying + adExecutor.getAdInfo().toString());
			}
		});

	}

	private InnerRecevier mInnerReceiver = new InnerRecevier();

	private class InnerRecevier extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";

		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Only the home-key and recent-apps reasons set the flag; any other reason, or
				// none, is ignored.
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						mHasLeaveApp = true;
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						mHasLeaveApp = true;
					}
				}
			}
		}
	}

	/**
	 * Requires a prior onResume so the popup exists; the exit action moves the task to the back
	 * instead of finishing the activity.
	 */
	public void showExitDialog() {
		mNativePopupView.showExitAD(this,new Runnable() {
			@Override
			public void run() {
				mActivity.moveTaskToBack(true);
			}
		});
	}

}

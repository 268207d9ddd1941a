/*
 * Exercises AdDelegate against the running OfferServer. It covers lifecycle forwarding, leave-app
 * detection, the banner, native, popup, exit dialog, interstitial and reward flows, readiness
 * retries, the mapping from config to executor, and cache timeouts. Each test builds its delegates
 * on a Host activity whose moveTaskToBack only records the call. Tests check either the Recorder's
 * event list or log lines. Timing checks step the main looper's clock with idleFor, while await
 * mixes idling with real sleeps for work on network threads.
 */
package com.syrizo.ads.platforms.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mopub.common.MoPub;
import com.syrizo.ads.ServerTestBase;
import com.syrizo.ads.cfg.AdsCfg;
import com.syrizo.ads.platforms.SuperMADExecutorFactory;
import com.syrizo.ads.platforms.syrizo.SuperLinkinManager.ADType;
import com.syrizo.ads.platforms.syrizo.banner.AdView;
import com.syrizo.ads.platforms.syrizo.interstitial.SuperLinkInterstitialActivity;
import com.syrizo.ads.util.ResUtil;
import com.syrizo.ads.wrap.AdActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AdDelegateTest extends ServerTestBase {

    public static class Host extends Activity {
        /**
         * Set in place of really moving the task, so the exit test can check it.
         */
        boolean movedToBack;

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            movedToBack = true;
            return true;
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Host, layout and
     * Recorder.
     */
    private final Host activity = Robolectric.setupActivity(Host.class);
    private final FrameLayout layout = new FrameLayout(activity);
    private final Recorder recorder = new Recorder();

    /**
     * Every delegate here gets onCreate with the Host before it is used.
     */
    private AdDelegate delegate() {
        AdDelegate delegate = new AdDelegate();
        delegate.onCreate(activity);
        return delegate;
    }

    private static void idleFor(long millis) {
        // Advances the looper clock by exactly millis and runs whatever falls due, which makes
        // steps such as 1999 then 1 exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean logged(String tag, String message) {
        // Matches any log item of that tag whose message contains the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the interstitial screen that the delegate started.
     */
    private SuperLinkInterstitialActivity openedInterstitial() throws Exception {
        // Waits until the delegate has started an activity, then takes that intent off the queue.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SuperLinkInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the activity, so the screen is built from the intent.
        return Robolectric.buildActivity(SuperLinkInterstitialActivity.class, intent).setup().get();
    }

    private static void close(Activity interstitial) {
        interstitial.findViewById(ResUtil.getInstance(interstitial).id("btn_close")).performClick();
        // Runs what the close click posted, such as the relayed onAdClosed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NativePopupView popup() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The popup is taken to be the last child in the content frame.
        return (NativePopupView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void lifecycleInitsPreloadsAddsPopupOnceReachesMoPubAndDestroys() throws Exception {
        AdDelegate delegate = delegate();
        // onCreate alone has to init MoPub, bind executors to the button ("cp") and native
        // configs, and register one receiver.
        assertTrue(MoPub.isSdkInitialized());
        assertEquals("cp", delegate.mInterstitial.getAdInfo().mType);
        assertEquals("native", delegate.mNative.getAdInfo().mType);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        // With the flag set, nothing is cached after 1999 ms, and one more ms starts the preload.
        delegate.preLoadInterstitialOnCreate = true;
        idleFor(1999);
        assertFalse(mgr.mSpAdInfos.containsKey(ADType.Interstitial));
        idleFor(1);
        await(() -> logged("SyrizoAds", "delegate preload onAdLoaded"));

        delegate.onResume();
        delegate.onPause();
        delegate.onStop();
        delegate.onRestart();
        delegate.onStart();
        delegate.onResume();
        delegate.onBackPressed();
        // Repeated onResume calls still leave one child in content, so the popup layer is added
        // only once.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(popup() != null);
        assertTrue(logged("SyrizoAds", "trace onResume Host"));
        for (String event : new String[]{"onPause", "onStop", "onRestart", "onStart", "onBackPressed"}) {
            // Each forwarded call is logged under the MoPub tag together with the activity's name.
            assertTrue(event, logged("MoPub", event + " Host"));
        }

        delegate.showBanner(layout, recorder);
        await(() -> recorder.events.contains("show"));
        // layout holds a wrapper, and the wrapper's child 0 is the ad group holding the banner's
        // view.
        ViewGroup adGroup = (ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals(1, adGroup.getChildCount());
        // onDestroy has to detach the banner view and unregister the receiver.
        delegate.onDestroy();
        assertEquals(0, adGroup.getChildCount());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void homeOrRecentAppsKeyLeavesTheAppUntilOneSecondAfterResume() {
        AdDelegate delegate = delegate();
        // Only the "homekey" and "recentapps" reasons count as leaving the app; "assist" and a
        // missing reason do not.
        for (String reason : new String[]{"homekey", "recentapps", "assist", null}) {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            shadowOf(Looper.getMainLooper()).idle();
            boolean leaves = "homekey".equals(reason) || "recentapps".equals(reason);
            assertEquals(reason, leaves, delegate.hasLeaveApp());
            // After onResume the flag stays set for 999 ms and clears at 1000.
            delegate.onResume();
            idleFor(999);
            assertEquals(reason, leaves, delegate.hasLeaveApp());
            idleFor(1);
            assertFalse(delegate.hasLeaveApp());
        }
    }

    @Test
    public void bannerShowsUnderACloseButtonClicksAndCloses() throws Exception {
        delegate().showBanner(layout, recorder);
        await(() -> recorder.events.contains("loaded"));
        ViewGroup wrapper = (ViewGroup) layout.getChildAt(0);
        // Child 0 of the wrapper is the ad group, and the ad group's child 0 is the AdView.
        AdView adView = (AdView) ((ViewGroup) wrapper.getChildAt(0)).getChildAt(0);
        adView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click starts a URL intent whose data carries pub_id=default.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("&pub_id=default"));

        // Child 1 of the wrapper is the close button; it hides the layout and reports closed last.
        wrapper.getChildAt(1).performClick();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(List.of("show", "loaded", "click", "closed"), recorder.events);

        FrameLayout silent = new FrameLayout(activity);
        ShadowLog.clear();
        // With a null callback the banner still has to load and close; the log line marks the
        // load.
        delegate().showBanner(silent, null);
        await(() -> logged("SyrizoAds", "delegate showAd onAdLoaded"));
        ((ViewGroup) silent.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(View.GONE, silent.getVisibility());
    }

    @Test
    public void nativeShowsInTheLayoutOrFailsOnceAfterWaitTime() throws Exception {
        AdDelegate delegate = delegate();
        delegate.showNative(layout, 5000, recorder);
        await(() -> layout.getChildAt(0) instanceof AdView);
        assertEquals(List.of("show", "loaded"), recorder.events);

        // No one ever accepts on this socket, so connections queue but no answer comes, and only
        // the waitTime can end the load.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointAt("http://127.0.0.1:" + silent.getLocalPort() + "/offers?");
            Recorder late = new Recorder();
            delegate.showNativeCloseable(new FrameLayout(activity), 300, late);
            // The real sleep passes 300 ms, then idleFor(300) brings the delegate's timeout due.
            Thread.sleep(400);
            idleFor(300);
            // The timeout reports once, with the waitTime in its message.
            assertEquals(List.of("failed:postDelay delegate showAd onAdFailedToLoad OutTime 300"), late.events);
            // Closing the socket makes the pending load really fail. That later failure is logged
            // but not passed on, so the count stays at 1.
            silent.close();
            await(() -> logged("SyrizoAds", "onAdFailedToLoad showAd onAdFailedToLoad OutTime"));
            assertEquals(1, late.events.size());
        }
    }

    @Test
    public void runAfterInterstitialRunsOnCloseAndOnFailure() throws Exception {
        final List<String> runs = new ArrayList<>();
        AdDelegate delegate = delegate();
        // The runnable runs once the interstitial closes.
        delegate.runAfterInterstitial(() -> runs.add("closed"));
        SuperLinkInterstitialActivity interstitial = openedInterstitial();
        close(interstitial);
        assertEquals(List.of("closed"), runs);
        assertTrue(interstitial.isFinishing());
        // Waits for the delegate's preload to finish before the API is switched.
        await(() -> logged("SyrizoAds", "delegate preload onAdLoaded"));

        // With a refused API the load fails, and the runnable still runs.
        pointAt(deadApi());
        delegate().runAfterInterstitial(() -> runs.add("failed"));
        await(() -> runs.size() == 2);
        assertEquals("failed", runs.get(1));
    }

    @Test
    public void readyReportsLoadedRetryingEveryFiveSecondsAfterAFailure() throws Exception {
        // Starts with a refused API, so the first readiness check fails and schedules a retry.
        pointAt(deadApi());
        AdDelegate delegate = delegate();
        delegate.isInterstitialReady(recorder);
        await(() -> logged("SyrizoAds", "isReady fail restart begin"));
        pointAt(server.listApi());
        // The retry runs 5000 ms after the failure: nothing happens at 4999, and one more ms
        // brings loaded.
        idleFor(4999);
        assertTrue(recorder.events.isEmpty());
        idleFor(1);
        await(() -> recorder.events.contains("loaded"));

        Recorder reward = new Recorder();
        delegate.isRewardReady(reward);
        await(() -> reward.events.contains("loaded"));
        // The reward check must not call the interstitial recorder again.
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void rewardOpensTheInterstitialAndFinishesOnClose() throws Exception {
        delegate().showReward(recorder);
        close(openedInterstitial());
        // Reward order is show, videoStart and loaded; on close, videoFinish:true comes before
        // closed.
        assertEquals(List.of("show", "videoStart", "loaded", "videoFinish:true", "closed"), recorder.events);
    }

    @Test
    public void popNativeShowsAnAdAndHidesWhenItCloses() throws Exception {
        AdDelegate delegate = delegate();
        delegate.onResume();
        delegate.popNative(recorder, 5000);
        await(() -> recorder.events.contains("loaded"));
        NativePopupView popup = popup();
        assertEquals(View.VISIBLE, popup.getVisibility());
        ViewGroup box = (ViewGroup) popup.getChildAt(0);
        // Child 0 of box is the popup container, and its child 0 is the close wrapper holding the
        // AdView.
        ViewGroup wrapper = (ViewGroup) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
        assertTrue(((ViewGroup) wrapper.getChildAt(0)).getChildAt(0) instanceof AdView);
        // The button row stays hidden for a popped native.
        assertEquals(View.GONE, box.getChildAt(1).getVisibility());

        // The wrapper's close button hides the popup and reports closed.
        wrapper.getChildAt(1).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(List.of("show", "loaded", "closed"), recorder.events);
    }

    @Test
    public void exitDialogMovesTheTaskBackOrCancels() throws Exception {
        AdDelegate delegate = delegate();
        delegate.onResume();
        delegate.showExitDialog();
        NativePopupView popup = popup();
        ViewGroup box = (ViewGroup) popup.getChildAt(0);
        await(() -> ((ViewGroup) box.getChildAt(0)).getChildAt(0) instanceof AdView);
        LinearLayout buttons = (LinearLayout) box.getChildAt(1);
        // Exit is child 0 of the row and ends in moveTaskToBack; Cancel, child 1, only hides the
        // layer.
        buttons.getChildAt(0).performClick();
        assertTrue(activity.movedToBack);
        buttons.getChildAt(1).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void interstitialsCountInAppAndOutsideAndAdActivityFinishes() throws Exception {
        delegate().showInterstitial(recorder);
        openedInterstitial();
        AdActivity out = Robolectric.setupActivity(AdActivity.class);
        SuperLinkInterstitialActivity interstitial = openedInterstitial();
        // The in-app interstitial raises slot 0, and AdActivity's interstitial raises slot 1.
        assertEquals(1, count(0));
        assertEquals(1, count(1));
        // AdActivity stays open while its interstitial shows and finishes only when it closes.
        assertFalse(out.isFinishing());
        close(interstitial);
        assertTrue(out.isFinishing());

        // A refused API makes the load fail, which also finishes AdActivity.
        pointAt(deadApi());
        AdActivity failing = Robolectric.setupActivity(AdActivity.class);
        await(failing::isFinishing);
    }

    private int count(int slot) {
        return app.getSharedPreferences("ad_count", Context.MODE_PRIVATE).getInt("count" + slot, 0);
    }

    @Test
    public void positionWithoutConfigFailsAndConfigTypesMapToExecutors() {
        AdDelegate delegate = new AdDelegate();
        // Set before onCreate, so the native executor is looked up under a position that has no
        // config.
        delegate.mNativeDes = "no-such-position";
        delegate.onCreate(activity);
        delegate.showNative(layout, -1, recorder);
        assertEquals(List.of("failed:showAD ad info no exist"), recorder.events);

        AdsCfg cfg = AdsCfg.instance();
        // The button and reward positions map to the shared mInterstitial and mReward. The banner
        // position gets a Banner executor that carries its AdInfo.
        assertSame(delegate.mInterstitial, delegate.getAdExecutor(cfg.getAdInfo(AdsCfg.POS_BUTTON)));
        assertSame(delegate.mReward, delegate.getAdExecutor(cfg.getAdInfo(AdsCfg.POS_REWARD)));
        AdsCfg.AdInfo banner = cfg.getAdInfo(AdsCfg.POS_BANNER);
        assertTrue(delegate.getAdExecutor(banner) instanceof SuperMADExecutorFactory.Banner);
        assertSame(banner, delegate.getAdExecutor(banner).getAdInfo());
        // A type with no executor maps to null.
        assertNull(delegate.getAdExecutor(new AdsCfg.AdInfo("video", "pos")));
    }

    @Test
    public void cachedAdLoadsThroughItsExecutorAndTellsTimeouts() throws Exception {
        BaseCachedAd cached = new BaseCachedAd();
        cached.setAdExecutor(new SuperMADExecutorFactory.Banner(), AdsCfg.instance().getAdInfo(AdsCfg.POS_BANNER));
        cached.load(activity, layout, null);
        // The callback is attached only after load(), yet the recorder still receives loaded.
        cached.setAdCallback(recorder);
        await(() -> recorder.events.contains("loaded"));
        // A loaded event alone does not mark the ad as loaded; onloaded() does.
        assertFalse(cached.isLoaded());
        assertEquals("", cached.isOutTime());
        // Moving mBeginTime back by 120 s makes the unfinished load report a timeout.
        cached.mBeginTime -= 120 * 1000;
        assertEquals("loading out time", cached.isOutTime());

        cached.onloaded();
        assertTrue(cached.isLoaded());
        assertEquals("", cached.isOutTime());
        // 31 minutes is one minute past the default 30-minute mDiscardGap.
        cached.mSucceedTime -= 31 * 60 * 1000;
        assertEquals("cache out time", cached.isOutTime());
    }
}

/*
 * Exercises the house-ad path end to end: loadAds fetching offers from the inherited local server,
 * its per-type cache, the failure messages, offer rotation, the click-through URL, and the banner
 * and interstitial views that render a loaded offer. Every load goes through request, which folds
 * both listener callbacks into one future. As a result, success yields the offer list and failure
 * yields the error string.
 */
package com.syrizo.ads.platforms.syrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrizo.ads.ServerTestBase;
import com.syrizo.ads.platforms.syrizo.SuperLinkinManager.ADType;
import com.syrizo.ads.platforms.syrizo.banner.AdView;
import com.syrizo.ads.platforms.syrizo.interstitial.SuperLinkInterstitialActivity;
import com.syrizo.ads.util.CommonUtil;
import com.syrizo.ads.util.ResUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import offerserver.OfferServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SuperLinkinManagerTest extends ServerTestBase {

    /**
     * Both callbacks complete the same future, so callers tell the outcome apart by the result's
     * type: an ArrayList of offers or a String message. If loadAds calls back synchronously, as
     * the cache case relies on, the future is already complete on return.
     */
    private CompletableFuture<Object> request(ADType type) {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        mgr.loadAds(type, new SuperLinkinManager.ADLoadListener() {
            @Override
            public void onSucceed(ArrayList<SpAdInfo> adList) {
                result.complete(adList);
            }

            @Override
            public void onFail(String errorMsg) {
                result.complete(errorMsg);
            }
        });
        return result;
    }

    /**
     * Waits at most 15 seconds, so a listener that never fires fails the test with a
     * TimeoutException instead of hanging it.
     */
    private Object load(ADType type) throws Exception {
        return request(type).get(15, TimeUnit.SECONDS);
    }

    @Test
    public void loadsBannerOffersThenAnswersFromCache() throws Exception {
        // Unchecked cast: if the load failed, the String result makes this throw
        // ClassCastException.
        List<SpAdInfo> ads = (List<SpAdInfo>) load(ADType.Banner);
        assertEquals(2, ads.size());
        SpAdInfo b1 = ads.get(0);
        assertEquals("b1", b1.mId);
        assertEquals("Block Puzzle", b1.mAppName);
        assertEquals("0.10", b1.mPrice);
        assertEquals(server.baseUrl() + "/creative/320x50/b1.png", b1.mCreativeUrl);
        assertEquals("https://track.offers.example/click?offer=b1", b1.mTrackLink);

        // With the server stopped, the second answer cannot come over the network. It must be the
        // very list object cached in mSpAdInfos, handed back before request returns.
        server.stop();
        CompletableFuture<Object> cached = request(ADType.Banner);
        assertTrue(cached.isDone());
        assertSame(mgr.mSpAdInfos.get(ADType.Banner), cached.get());
    }

    @Test
    public void failsWithRegionOrNetworkMessage() throws Exception {
        // The same message, prefixed by the country code, is expected both for an empty offer list
        // and for a body that is not JSON at all.
        String noAds = CommonUtil.getCountry() + "当前地区无广告 广告列表size == 0";
        Path empty = Files.createTempFile("offers", ".json");
        Files.write(empty, "[]".getBytes());
        OfferServer none = new OfferServer(empty.toString());
        pointAt(none.listApi());
        assertEquals(noAds, load(ADType.Interstitial));
        none.stop();

        // The server answers this with a PNG rather than JSON. The load still reports "no ads",
        // and the banner cache is left as an empty list.
        pointAt(server.baseUrl() + "/creative/1x1/not-json.png?");
        assertEquals(noAds, load(ADType.Banner));
        assertTrue(mgr.mSpAdInfos.get(ADType.Banner).isEmpty());

        // The server has no handler for this path, so it answers 404, which becomes the error code
        // in the message.
        pointAt(server.baseUrl() + "/missing?");
        assertEquals("网络错误码404", load(ADType.Banner));

        // When nothing answers, the manager reports code -1 instead of an HTTP status.
        pointAt(deadApi());
        assertEquals("网络错误码-1", load(ADType.Banner));
    }

    @Test
    public void getFreshADHandsOutEachOfferOnceBeforeRepeats() throws Exception {
        ArrayList<SpAdInfo> ads = new ArrayList<>();
        ads.add(new SpAdInfo(new JSONObject("{\"id\":\"f1\"}")));
        ads.add(new SpAdInfo(new JSONObject("{\"id\":\"f2\"}")));
        // Calls go f1, f2, then f1 again: each offer is handed out once, then rotation starts
        // over. An empty list gives null.
        assertEquals("f1", SuperLinkinManager.getFreshAD(ads).mId);
        assertEquals("f2", SuperLinkinManager.getFreshAD(ads).mId);
        assertEquals("f1", SuperLinkinManager.getFreshAD(ads).mId);
        assertNull(SuperLinkinManager.getFreshAD(new ArrayList<SpAdInfo>()));
    }

    @Test
    public void viewTraceLinkOpensTheBrowserWithGaidAndPubId() {
        // Before init, pub_id falls back to "default", and gaid comes out empty in this test
        // environment.
        mgr.viewTraceLink(app, "https://t.example/c?o=1");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://t.example/c?o=1&gaid=&pub_id=default", intent.getDataString());

        // After init reads the UMENG_CHANNEL meta-data, pub_id carries its value.
        setMeta("UMENG_CHANNEL", "store");
        mgr.init("test-key", app);
        mgr.viewTraceLink(app, "https://t.example/c?o=1");
        assertEquals("https://t.example/c?o=1&gaid=&pub_id=store", shadowOf(app).getNextStartedActivity().getDataString());

        // An empty link starts no activity at all.
        mgr.viewTraceLink(app, "");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void adViewLoadsShowsAtScreenWidthClicksAndCloses() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdView view = new AdView(activity);
        Recorder recorder = new Recorder();
        view.loadAD(ADType.Banner, recorder);
        await(() -> recorder.events.contains("loaded"));

        view.show();
        final ImageView image = (ImageView) view.getChildAt(0);
        await(() -> image.getDrawable() != null);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, image.getLayoutParams().width);
        // The 320x50 creative is scaled to the screen width while keeping its ratio. For example,
        // a width of 480 gives 480 * 50 / 320 = 75.
        assertEquals(width * 50 / 320, image.getLayoutParams().height);

        view.performClick();
        // Only the prefix is checked, since rotation may pick either banner offer.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://track.offers.example/click?offer=b"));
        view.closeAD();
        assertEquals(List.of("loaded", "click", "closed"), recorder.events);
    }

    @Test
    public void interstitialActivityShowsTheAdAndClosesOnlyByItsButton() throws Exception {
        AdView view = new AdView(app);
        Recorder recorder = new Recorder();
        view.loadAD(ADType.Interstitial, recorder);
        await(() -> recorder.events.contains("loaded"));

        // viewAd only fires the intent. The test then builds the activity from that intent, the
        // way the system would.
        SuperLinkInterstitialActivity.viewAd(app, view);
        Intent intent = shadowOf(app).getNextStartedActivity();
        SuperLinkInterstitialActivity activity = Robolectric.buildActivity(SuperLinkInterstitialActivity.class, intent).setup().get();
        ResUtil res = ResUtil.getInstance(activity);
        // The loaded AdView itself is moved into ad_wrap, not a copy of it.
        assertSame(view, ((ViewGroup) activity.findViewById(res.id("ad_wrap"))).getChildAt(0));
        final ImageView image = (ImageView) view.getChildAt(0);
        await(() -> image.getDrawable() != null);
        // Interstitials keep a 320x480 ratio: a width of 320 gives a height of 480.
        assertEquals(image.getLayoutParams().width * 480 / 320, image.getLayoutParams().height);

        // Back is swallowed; only btn_close finishes the activity. No "click" event is recorded
        // because the ad is never tapped.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(res.id("btn_close")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("loaded", "closed"), recorder.events);
    }

    @Test
    public void adConfigInfoReadsIdsAndCaps() throws Exception {
        AdConfigInfo info = new AdConfigInfo();
        // isInit stays false until init is given a config.
        assertFalse(info.isInit());
        info.init(new JSONObject("{\"ad_admob\":{\"id\":\"a1\",\"interstitial\":\"i1\"},\"cap\":{\"unlock\":3,\"initial\":5}}"));
        assertTrue(info.isInit());
        assertEquals("i1", info.mInterstitial);
        assertEquals(3, info.mUnlock);
        assertEquals(5, info.mInitial);

        AdConfigInfo noCap = new AdConfigInfo();
        noCap.init(new JSONObject("{\"ad_admob\":{\"id\":\"a2\"}}"));
        assertTrue(noCap.isInit());
        // A config without "cap" still counts as initialised, with the caps left at 0.
        assertEquals(0, noCap.mUnlock);
    }
}

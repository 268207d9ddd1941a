/*
 * Drives ExampleActivity from start to end inside a Robolectric JUnit test. It starts an
 * OfferServer on the stubs file and writes the server's list API into the app's SUPERLINK_API
 * meta-data, then builds the activity. It alternates real waits with main-looper idling, so
 * network threads can finish and the callbacks they posted can run. Each ad start is followed by
 * building the interstitial screen from the intent the delegate fired and pressing its close
 * button. Results are printed, not asserted.
 */
package com.syrizo.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.syrizo.ads.platforms.syrizo.interstitial.SuperLinkInterstitialActivity;
import com.syrizo.ads.util.ResUtil;

import offerserver.OfferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example under Robolectric as its host, against the offer-server stand-in on
 * 127.0.0.1, and plays the user: it looks at the banner, opens the interstitial and the reward ad
 * and closes each. Run it with: mvn -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        OfferServer server = new OfferServer("stubs/offers.json");
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is written before setup(), so it is already in place when the activity's
        // onCreate starts its ads.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("SUPERLINK_API", server.listApi());
        System.out.println("offer server at " + server.baseUrl());

        // setup() runs create, start and resume, so the banner request is already out when it
        // returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        runFor(1500);
        // Child 0 of the content frame is the activity's root layout. Its child 0 is the banner
        // frame, and that frame's first child is what showBanner put there.
        ViewGroup banner = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("banner height on screen: " + ((ViewGroup) banner.getChildAt(0)).getChildAt(0).getHeight());

        controller.get().mInterstitialButton.performClick();
        closeInterstitial(app);
        // The reward button opens the same interstitial screen, so the same close helper serves
        // both.
        controller.get().mRewardButton.performClick();
        closeInterstitial(app);

        controller.pause().stop().destroy();
        server.stop();
    }

    private static void closeInterstitial(Application app) throws InterruptedException {
        runFor(1500);
        // Robolectric only records started activities, so the screen is built here from the
        // recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        SuperLinkInterstitialActivity screen = Robolectric.buildActivity(SuperLinkInterstitialActivity.class, intent).setup().get();
        runFor(1000);
        System.out.println("interstitial screen shows the offer: " + screen.findViewById(ResUtil.getInstance(screen).id("ad_wrap")).getHeight() + " px high");
        screen.findViewById(ResUtil.getInstance(screen).id("btn_close")).performClick();
        runFor(500);
    }

    /**
     * Each round idles the main looper and then sleeps 50 ms of real time, so 1500 gives 30
     * rounds. The sleep lets network threads progress; the idle runs what they posted.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

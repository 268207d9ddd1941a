/*
 * Base class for Robolectric tests that talk to a real HTTP OfferServer. Before each test it
 * starts the server and points the library at it; after each test it stops the server. Subclasses
 * use pointAt to switch the API in the middle of a test, deadApi for a refused connection, await
 * to pump the main looper until a condition holds, and Recorder to capture ad events as short
 * strings.
 */
package com.syrizo.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.syrizo.ads.platforms.base.OnAdCallback;
import com.syrizo.ads.platforms.syrizo.SuperLinkinManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the offer-server stand-in on stubs/offers.json and points the library at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager that pointAt clears and inits again.
     */
    protected final SuperLinkinManager mgr = SuperLinkinManager.newInsance();
    protected OfferServer server;

    @Before
    public void startServer() throws Exception {
        server = new OfferServer("stubs/offers.json");
        pointAt(server.listApi());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Points the SUPERLINK_API setting at api, empties the offer cache and inits the manager.
     */
    protected void pointAt(String api) {
        setMeta("SUPERLINK_API", api);
        // Cleared first, so offers cached from an earlier API cannot satisfy later loads.
        mgr.mSpAdInfos.clear();
        // Re-inits with a fixed app key after the setting has changed.
        mgr.init("test-key", app);
    }

    protected void setMeta(String key, String value) {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Robolectric's app info may not have a meta-data Bundle yet; one is made so putString has
        // somewhere to write.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /**
     * An address where nothing listens.
     */
    protected static String deadApi() throws Exception {
        // Binding port 0 takes a free port, and the socket closes on return, so nothing listens
        // there and calls to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + OfferServer.LIST_PATH + "?platform=android";
        }
    }

    /**
     * Runs the main looper until cond holds, for at most 10 s.
     */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; when time runs out, the final assert fails the
        // test.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    public static class Recorder extends OnAdCallback {
        /**
         * Synchronized, so adds from another thread are serialized with the test's reads.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdFailedToLoad(String message) {
            // Failures keep their message, e.g. "failed:showAD ad info no exist".
            events.add("failed:" + message);
        }

        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onVideoStart() {
            events.add("videoStart");
        }

        @Override
        public void onVideoFinish(boolean endByPlaying) {
            events.add("videoFinish:" + endByPlaying);
        }
    }
}

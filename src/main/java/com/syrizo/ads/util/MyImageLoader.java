/*
 * Fetches images from URLs, starting a new thread for each request, and delivers each decoded
 * bitmap to the main thread through a Handler. The shared instance is made lazily. Nothing is
 * cached, so every call downloads again.
 */
package com.syrizo.ads.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class MyImageLoader {

    public interface ImageLoaderListener {
        void onImageLoaded(Bitmap bitmap);
    }

    private static MyImageLoader _instance;

    /**
     * Synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized MyImageLoader getInstance(Context context) {
        if (_instance == null) {
            _instance = new MyImageLoader();
        }
        return _instance;
    }

    /**
     * Downloads and decodes on a new thread, then calls the listener on the main thread. A failed
     * download or decode calls nothing.
     */
    public void loadImage(final String url, final ImageLoaderListener listener) {
        new Thread() {
            @Override
            public void run() {
                // try-with-resources closes the stream on every path, the early return included.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data that is not an image, such as an HTML
                    // error page; that case only logs.
                    if (bitmap == null) {
                        Slog.e("loadImage no image " + url);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoaded(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Slog.e("loadImage " + url, e);
                }
            }
        }.start();
    }
}

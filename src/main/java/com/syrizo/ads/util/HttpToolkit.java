/*
 * Makes one blocking GET per call and keeps the body in mResponse for the caller to read once the
 * call returns. On Android it has to run off the main thread.
 */
package com.syrizo.ads.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpToolkit {
    /**
     * The body of the last answer; "" when there was none.
     */
    public String mResponse = "";

    /**
     * Returns the HTTP status, or -1 when no answer came.
     */
    public int get(String url) {
        mResponse = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each get their own 10 s limit.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // Statuses of 400 and up have their body in the error stream, so a 404 page still
            // fills mResponse.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                mResponse = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
            }
            return code;
        } catch (IOException e) {
            // Any I/O failure, timeouts included, returns -1 and leaves mResponse empty.
            Slog.e("http get " + url, e);
            return -1;
        }
    }
}

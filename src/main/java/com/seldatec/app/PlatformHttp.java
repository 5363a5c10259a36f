/*
 * Sends JSON requests to the configured platform origin, optionally carrying the WebView cookies
 * stored for that origin. Every request goes through open, which rejects any URL whose scheme,
 * host or port differs from the platform URL before connecting. The json and registerToken methods
 * then require status 200, throw HttpFailure otherwise, and always disconnect in a finally block.
 */
package com.seldatec.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Same-origin transport. WebView cookies are sent only to the exact HTTPS platform origin. */
public final class PlatformHttp {
    /**
     * Carries the non-200 status code, so callers can tell a server refusal apart from network or
     * parsing errors, as onMessageReceived does.
     */
    public static class HttpFailure extends Exception {
        public final int status;
        public HttpFailure(int status) { super("HTTP " + status); this.status = status; }
    }
    private PlatformHttp() {}

    public static JSONObject json(String path, boolean session) throws Exception {
        HttpURLConnection c = open(BuildConfig.PLATFORM_URL + path, session);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new HttpFailure(c.getResponseCode());
            // A body over 262,144 bytes makes read throw IllegalStateException rather than
            // HttpFailure, and a body that is not a JSON object makes the constructor throw.
            return new JSONObject(new String(read(c.getInputStream(), 262_144), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    public static void registerToken(String token) throws Exception {
        HttpURLConnection c = open(BuildConfig.PLATFORM_URL + "/api/notifications/devices", true);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Origin", BuildConfig.PLATFORM_URL);
        c.setRequestProperty("Content-Type", "application/json");
        try {
            byte[] b = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream o = c.getOutputStream()) { o.write(b); }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new HttpFailure(c.getResponseCode());
        } finally { c.disconnect(); }
    }

    public static HttpURLConnection open(String url, boolean session) throws Exception {
        URL u = new URL(url), base = new URL(BuildConfig.PLATFORM_URL);
        if (!"https".equals(u.getProtocol()) || !u.getHost().equals(base.getHost()) || u.getPort() != base.getPort())
            throw new SecurityException("Untrusted URL");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Redirects are not followed, so a 3xx answer surfaces as a non-200 status instead of
        // reaching a host that open never checked. Both timeouts are ten seconds.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
        c.setRequestProperty("Accept", "application/json");
        if (session) {
            String cookies = CookieManager.getInstance().getCookie(BuildConfig.PLATFORM_URL);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
        }
        return c;
    }

    public static byte[] read(InputStream in, int limit) throws Exception {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; for (int n; (n = input.read(buffer)) != -1;) {
                // The check runs before each write, so with a limit of 262,144 a stream delivering
                // 262,145 bytes fails on its last chunk and no partial array is returned; the try
                // block closes the given stream either way.
                if (out.size() + n > limit) throw new IllegalStateException("File too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

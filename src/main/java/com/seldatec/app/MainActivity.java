/*
 * The platform in a WebView, or a tapped notification's event, also when a tap reaches the running
 * activity. The page hands the signed-in user's settings to the app through the "Android" bridge.
 */
package com.seldatec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        web.loadUrl(page(getIntent()));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        web.loadUrl(page(intent));
    }

    private static String page(Intent intent) {
        String id = intent.getStringExtra("notification");
        return id == null ? BuildConfig.PLATFORM_URL : BuildConfig.PLATFORM_URL + "/notifications/" + id;
    }

    /** What the platform's page calls when its user signs in or out. */
    class Bridge {
        @JavascriptInterface public void signIn(String userId, boolean notifications, String firebaseConfig) {
            SharedPreferences prefs = TaheelApplication.prefs(MainActivity.this);
            prefs.edit().putString("user_id", userId).putBoolean("notifications_enabled", notifications)
                .putString("firebase_config", firebaseConfig).apply();
            TaheelApplication.initFirebase(getApplicationContext(), firebaseConfig);
            if (!notifications) { PushNotifications.clear(MainActivity.this); return; }
            if (!PushNotifications.permitted(MainActivity.this))
                runOnUiThread(() -> requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1));
            String token = prefs.getString("fcm_token", "");
            // Registers the token that onNewToken stored; errors are swallowed as they are there.
            if (!token.isEmpty()) TaheelApplication.IO.execute(() -> {
                try { PlatformHttp.registerToken(token); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void signOut() {
            TaheelApplication.prefs(MainActivity.this).edit().remove("user_id").putBoolean("notifications_enabled", false).apply();
            PushNotifications.clear(MainActivity.this);
        }
    }
}

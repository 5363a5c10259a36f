/*
 * The app's one screen: a WebView showing the platform. Opened from a notification, it shows that
 * event's page; a later notification tap reaches the running activity through onNewIntent.
 */
package com.seldatec.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
}

package com.seldatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static WebView web(Activity main) { return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }

    private Intent tap(String id) { return new Intent(app, MainActivity.class).putExtra("notification", id); }

    @Test public void launcherShowsThePlatform() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(BuildConfig.PLATFORM_URL, shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test public void notificationTapsShowTheirEvent() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap("first")).setup();
        assertEquals(BuildConfig.PLATFORM_URL + "/notifications/first", shadowOf(web(main.get())).getLastLoadedUrl());
        main.newIntent(tap("second"));
        assertEquals(BuildConfig.PLATFORM_URL + "/notifications/second", shadowOf(web(main.get())).getLastLoadedUrl());
    }
}

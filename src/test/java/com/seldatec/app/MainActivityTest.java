package com.seldatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = TaheelApplication.prefs(app);

    static WebView web(Activity main) { return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }

    static MainActivity.Bridge bridge(Activity main) { return (MainActivity.Bridge) shadowOf(web(main)).getJavascriptInterface("Android"); }

    private int posted() { return shadowOf(app.getSystemService(NotificationManager.class)).size(); }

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

    @Test public void pageSignInAndSignOutReachTheApp() throws Exception {
        FirebaseApp.clearInstancesForTest();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).signIn("u1", true, AppTest.CONFIG);
        assertEquals("u1", prefs.getString("user_id", ""));
        assertTrue(prefs.getBoolean("notifications_enabled", false));
        assertEquals(AppTest.CONFIG, prefs.getString("firebase_config", ""));
        assertEquals("taheel", FirebaseApp.getInstance().getOptions().getProjectId());
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.show(app, PushNotificationsTest.event("u1", PushNotificationsTest.EVENT));
        bridge(main).signOut();
        assertFalse(prefs.contains("user_id"));
        assertEquals(0, posted());
    }

    @Test public void signInWithNotificationsOffClearsThem() throws Exception {
        PushNotificationsTest.signIn(app);
        PushNotifications.show(app, PushNotificationsTest.event("u1", PushNotificationsTest.EVENT));
        bridge(Robolectric.buildActivity(MainActivity.class).setup().get()).signIn("u1", false, "");
        assertEquals(0, posted());
    }
}

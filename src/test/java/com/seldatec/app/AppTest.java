/*
 * Runs the app as Robolectric builds it and checks start-up, Firebase set-up, how
 * PushNotifications posts or refuses an event, and which URL MainActivity loads for an intent.
 * Before each test, setUp empties Firebase's app registry and signs u1 in with notifications on
 * and permission granted, so every test starts from that state. PushNotifications.show posts only
 * when the event's user is the saved user, notifications are enabled, permission is granted and
 * the id has the expected form. Posted notifications are found by the event id's hashCode.
 */
package com.seldatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app as Robolectric starts it from the manifest; u1 is signed in, notifications on and permitted. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A complete config; the test at 130 shows that renaming one key (senderId) makes initFirebase
     * refuse it.
     */
    static final String CONFIG = "{\"appId\":\"1:123:android:abc\",\"apiKey\":\"key\",\"projectId\":\"taheel\",\"senderId\":\"123\"}";
    /**
     * Has the form that show accepts; 150 swaps its last two characters for non-hex letters to get
     * one it refuses.
     */
    static final String EVENT = "0123abcd-4567-89ab-cdef-0123456789ab";
    private final TaheelApplication app = (TaheelApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Uses commit rather than apply so the values are written before the next call reads them; it
     * is static so PlatformTest can reuse it.
     */
    static void signIn(Application app) {
        TaheelApplication.prefs(app).edit().putString("user_id", "u1").putBoolean("notifications_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The body's first line is the short text, and the second line's ISO time is expected to come
     * back reformatted in the big text (see 142).
     */
    static JSONObject event(String user, String id) throws JSONException {
        return new JSONObject().put("user_id", user).put("event_id", id).put("title", "Session")
            .put("body", "Added\nStarts 2026-01-15T10:00:00.000Z")
            .put("session", new JSONObject().put("started_at", "2026-01-15T10:00:00.000Z"));
    }

    /**
     * MainActivity sets its WebView as the content view, so the WebView is the first child of
     * android.R.id.content.
     */
    static WebView web(Activity main) { return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * Runs a fresh activity through setup and returns the URL its WebView last loaded, which is
     * what page() built from the intent.
     */
    private String shown(Intent intent) { return shadowOf(web(Robolectric.buildActivity(MainActivity.class, intent).setup().get())).getLastLoadedUrl(); }

    /**
     * FirebaseApp's registry is static and lasts across tests in one JVM, so without this
     * initFirebase would find an app left over from an earlier test.
     */
    @Before public void setUp() { FirebaseApp.clearInstancesForTest(); signIn(app); }

    @Test public void startCreatesTheChannelAndConfiguresSavedFirebase() {
        TaheelApplication.prefs(app).edit().putString("firebase_config", CONFIG).commit();
        // onCreate runs again after the config is saved, so this checks that start-up reads it.
        app.onCreate();
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("taheel_sessions");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertEquals("taheel", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test public void initFirebaseNeedsAFullConfigAndInitializesOnce() {
        assertFalse(TaheelApplication.initFirebase(app, ""));
        assertFalse(TaheelApplication.initFirebase(app, CONFIG.replace("senderId", "sender")));
        assertTrue(TaheelApplication.initFirebase(app, CONFIG));
        // Once an app exists, even "{}" gets true and no second app is added, so initialization
        // happens only once.
        assertTrue(TaheelApplication.initFirebase(app, "{}"));
        assertEquals(1, FirebaseApp.getApps(app).size());
    }

    @Test public void showsTheSignedInUsersSession() throws Exception {
        PushNotifications.show(app, event("u1", EVENT));
        Notification n = posted.getNotification(EVENT.hashCode());
        assertEquals("Session", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Added", n.extras.getString(Notification.EXTRA_TEXT));
        String big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The raw ISO timestamp must be gone, replaced by formatted text containing the asserted
        // digits.
        assertTrue(big, big.startsWith("Added\nStarts ") && big.contains("٢٠٢٦") && !big.contains("2026-01-15T"));
        assertEquals("تأهيل بلس", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        // Opening the notification's saved intent must lead MainActivity.page to the event's own
        // page.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BuildConfig.PLATFORM_URL + "/notifications/" + EVENT, shown(open));
    }

    @Test public void showsNothingForAnotherUserNotificationsOffNoPermissionOrABadId() throws Exception {
        PushNotifications.show(app, event("u2", EVENT));
        PushNotifications.show(app, event("u1", "0123abcd-4567-89ab-cdef-0123456789xy"));
        TaheelApplication.prefs(app).edit().putBoolean("notifications_enabled", false).commit();
        PushNotifications.show(app, event("u1", EVENT));
        // Turns notifications back on before denying permission, so only the missing permission
        // blocks the last call.
        signIn(app);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.show(app, event("u1", EVENT));
        assertEquals(0, posted.size());
    }

    @Test public void clearRemovesWhatWasPosted() throws Exception {
        PushNotifications.show(app, event("u1", EVENT));
        PushNotifications.clear(app);
        assertEquals(0, posted.size());
    }

    @Test public void launcherShowsThePlatform() {
        // The launch intent has no "notification" extra, so page() returns the bare platform URL.
        assertEquals(BuildConfig.PLATFORM_URL, shown(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    @Test public void aNewTapShowsItsEventInTheRunningScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This reaches onNewIntent on the running activity, so the same WebView loads the new
        // event page.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("notification", "second"));
        assertEquals(BuildConfig.PLATFORM_URL + "/notifications/second", shadowOf(web(main.get())).getLastLoadedUrl());
    }
}

package com.seldatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    static final String EVENT = "0123abcd-4567-89ab-cdef-0123456789ab";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));

    /** Signs in user u1 with notifications on and permitted, as the app's sign-in leaves it. */
    static void signIn(Application app) {
        TaheelApplication.prefs(app).edit().putString("user_id", "u1").putBoolean("notifications_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static JSONObject event(String user, String id) throws JSONException {
        return new JSONObject().put("user_id", user).put("event_id", id).put("title", "جلسة جديدة")
            .put("body", "أضيفت جلسة\nتبدأ 2026-01-15T10:00:00.000Z")
            .put("session", new JSONObject().put("started_at", "2026-01-15T10:00:00.000Z"));
    }

    @Before public void setUp() { signIn(app); }

    @Test public void showsTheSignedInUsersSession() throws Exception {
        PushNotifications.show(app, event("u1", EVENT));
        Notification n = posted.getNotification(EVENT.hashCode());
        assertEquals("جلسة جديدة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("أضيفت جلسة", n.extras.getString(Notification.EXTRA_TEXT));
        String big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(big, big.startsWith("أضيفت جلسة\nتبدأ ") && big.contains("٢٠٢٦") && !big.contains("2026-01-15T"));
        assertEquals("تأهيل بلس", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(EVENT, open.getStringExtra("notification"));
    }

    @Test public void showsNothingForAnotherUserNotificationsOffNoPermissionOrABadId() throws Exception {
        PushNotifications.show(app, event("u2", EVENT));
        PushNotifications.show(app, event("u1", "0123abcd-4567-89ab-cdef-0123456789xy"));
        TaheelApplication.prefs(app).edit().putBoolean("notifications_enabled", false).commit();
        PushNotifications.show(app, event("u1", EVENT));
        signIn(app);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.show(app, event("u1", EVENT));
        assertEquals(0, posted.size());
    }

    @Test(expected = JSONException.class) public void aMissingTitleThrows() throws Exception {
        JSONObject event = event("u1", EVENT); event.remove("title");
        PushNotifications.show(app, event);
    }

    @Test public void clearRemovesWhatWasPosted() throws Exception {
        PushNotifications.show(app, event("u1", EVENT));
        assertEquals(1, posted.size());
        PushNotifications.clear(app);
        assertEquals(0, posted.size());
    }
}

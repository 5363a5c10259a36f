/*
 * Checks PlatformHttp, TaheelMessagingService and the page bridge against a PlatformServer that
 * runs on local HTTPS for each test. Before each test, start maps session cookie "abc" to u1 on
 * the server and sets that cookie for PLATFORM_URL, so requests that send the session are answered
 * for u1. AppTest.signIn saves u1 with notifications on. Tests fill the server's events map, then
 * read its tokens map and the posted notifications to see what the app did.
 */
package com.seldatec.app;

import static com.seldatec.app.AppTest.EVENT;
import static com.seldatec.app.AppTest.event;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import platform.PlatformServer;

/** The transport and push jobs against the platform stand-in in stubs/, signed in as u1. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Built through the service lifecycle so onNewToken and onMessageReceived can be called
     * directly.
     */
    private final TaheelMessagingService service = Robolectric.setupService(TaheelMessagingService.class);
    private final SharedPreferences prefs = TaheelApplication.prefs(app);
    /**
     * Created in start and stopped in stop, so each test binds port 443 again and releases it
     * afterwards.
     */
    private PlatformServer platform;

    @Before public void start() throws Exception {
        platform = new PlatformServer();
        platform.sessions.put("abc", "u1");
        // The cookie's value after '=' is what the server looks up in sessions.
        CookieManager.getInstance().setCookie(BuildConfig.PLATFORM_URL, "session=abc");
        AppTest.signIn(app);
    }

    @After public void stop() { platform.close(); }

    /**
     * Carries only the user and event ids; the title and body come from the server (265) or from
     * the generic fallback (281).
     */
    private static RemoteMessage push(String user, String id) {
        Bundle data = new Bundle(); data.putString("user_id", user); data.putString("event_id", id);
        return new RemoteMessage(data);
    }

    /**
     * Fetches the object registered under "Android", so tests call signIn and signOut just as the
     * page would.
     */
    static MainActivity.Bridge bridge(Activity main) { return (MainActivity.Bridge) shadowOf(AppTest.web(main)).getJavascriptInterface("Android"); }

    @Test public void jsonSendsTheSessionAndReturnsTheEvent() throws Exception {
        platform.events.put(EVENT, event("u1", EVENT).toString());
        assertEquals("u1", PlatformHttp.json("/api/notifications/" + EVENT, true).getString("user_id"));
    }

    @Test public void jsonRefusesErrorsOversizedBodiesAndForeignUrls() throws Exception {
        platform.events.put(EVENT, event("u1", EVENT).toString());
        // With false the session cookie is not sent, so the server finds no user and answers 401.
        assertEquals(401, assertThrows(PlatformHttp.HttpFailure.class, () -> PlatformHttp.json("/api/notifications/" + EVENT, false)).status);
        assertEquals(404, assertThrows(PlatformHttp.HttpFailure.class, () -> PlatformHttp.json("/api/notifications/unknown", true)).status);
        // The body is 262,154 bytes (8 before the padding and 2 after it), and json is expected to
        // refuse a body that large.
        platform.events.put("big", "{\"pad\":\"" + "x".repeat(262_144) + "\"}");
        assertThrows(IllegalStateException.class, () -> PlatformHttp.json("/api/notifications/big", true));
        // Plain http, a different port and a different host are each refused with
        // SecurityException.
        for (String url : new String[] { "http://platform.example/", "https://platform.example:8443/", "https://other.example/" })
            assertThrows(url, SecurityException.class, () -> PlatformHttp.open(url, true));
    }

    @Test public void registerTokenReachesThePlatformOrFails() throws Exception {
        // The server stores the token only for a POST carrying the exact Origin header, so this
        // also checks that registerToken sends that header.
        PlatformHttp.registerToken("token-1");
        assertEquals("token-1", platform.tokens.get("u1"));
        // Without the cookie the server finds no session, and registerToken surfaces the 401 as
        // HttpFailure.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(401, assertThrows(PlatformHttp.HttpFailure.class, () -> PlatformHttp.registerToken("token-2")).status);
    }

    @Test public void newTokenIsStoredAndRegisteredOnlyWhenSignedInWithNotificationsOn() {
        prefs.edit().putBoolean("notifications_enabled", false).commit();
        service.onNewToken("token-1");
        prefs.edit().putBoolean("notifications_enabled", true).remove("user_id").commit();
        service.onNewToken("token-2");
        // The token is saved even when it is not registered; it is sent only once a user is signed
        // in with notifications on.
        assertEquals("token-2", prefs.getString("fcm_token", ""));
        assertTrue(platform.tokens.isEmpty());
        AppTest.signIn(app);
        service.onNewToken("token-3");
        // Asserted at once without polling, unlike the bridge path at 298.
        assertEquals("token-3", platform.tokens.get("u1"));
    }

    @Test public void pushShowsTheEventThatTheServerGives() throws Exception {
        platform.events.put(EVENT, event("u1", EVENT).toString());
        service.onMessageReceived(push("u1", EVENT));
        assertEquals("Session", posted.getNotification(EVENT.hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void pushShowsNothingForAnErrorAnotherUsersRowOrNotificationsOff() throws Exception {
        // With no event stored the server answers 404; the next push gets u2's row, and the last
        // has notifications off; none of them may post.
        service.onMessageReceived(push("u1", EVENT));
        platform.events.put(EVENT, event("u2", EVENT).toString());
        service.onMessageReceived(push("u1", EVENT));
        platform.events.put(EVENT, event("u1", EVENT).toString());
        prefs.edit().putBoolean("notifications_enabled", false).commit();
        service.onMessageReceived(push("u1", EVENT));
        assertEquals(0, posted.size());
    }

    @Test public void pushWithoutAConnectionShowsTheGenericNotification() {
        // With the server closed the fetch fails, and the service still posts under the same id,
        // using generic text.
        platform.close();
        service.onMessageReceived(push("u1", EVENT));
        assertEquals("تحديث جديد في جلسات مركزك", posted.getNotification(EVENT.hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void pageSignInSavesTheSessionAndRegistersTheTokenAndSignOutOrNotificationsOffClear() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // Everything but the token is wiped, so only the bridge can supply the user, the config
        // and the Firebase app.
        prefs.edit().clear().putString("fcm_token", "token-1").commit();
        // With permission denied, signIn must request it, and the shadow records that request.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).signIn("u1", true, AppTest.CONFIG);
        assertEquals("u1", prefs.getString("user_id", ""));
        assertTrue(prefs.getBoolean("notifications_enabled", false));
        assertEquals(AppTest.CONFIG, prefs.getString("firebase_config", ""));
        assertEquals("taheel", FirebaseApp.getInstance().getOptions().getProjectId());
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Registration runs on TaheelApplication.IO, so this polls up to 100 × 50 ms, which is 5
        // seconds.
        for (int i = 0; i < 100 && platform.tokens.isEmpty(); i++) Thread.sleep(50);
        assertEquals("token-1", platform.tokens.get("u1"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.show(app, event("u1", EVENT));
        assertEquals(1, posted.size());
        // Signing out must remove the user and cancel the notification posted at 301.
        bridge(main).signOut();
        assertFalse(prefs.contains("user_id"));
        assertEquals(0, posted.size());
        AppTest.signIn(app);
        PushNotifications.show(app, event("u1", EVENT));
        // Signing in with notifications off also clears the notification posted at 307.
        bridge(main).signIn("u1", false, "");
        assertEquals(0, posted.size());
    }
}

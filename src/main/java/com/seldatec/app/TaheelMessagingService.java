/*
 * Handles Firebase tokens and data messages. A new token is stored, and it is sent to the platform
 * only when notifications are enabled and a user is signed in. An incoming message is filtered by
 * event id format, user and the enabled flag. Its details are then fetched with the session
 * cookies and shown only if the server's user_id also matches.
 */
package com.seldatec.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/** Receives data-only FCM messages and displays them only for the signed-in user's own events. */
public class TaheelMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Saved before the check, so the token is kept even when registration is skipped now;
        // registration errors are swallowed.
        TaheelApplication.prefs(this).edit().putString("fcm_token", token).apply();
        if (TaheelApplication.prefs(this).getBoolean("notifications_enabled", false) && !TaheelApplication.prefs(this).getString("user_id", "").isEmpty())
            try { PlatformHttp.registerToken(token); } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get("event_id");
        String user = message.getData().get("user_id");
        if (id == null || !id.matches("[a-fA-F0-9-]{36}") || user == null || !user.equals(TaheelApplication.prefs(this).getString("user_id", "")) ||
            !TaheelApplication.prefs(this).getBoolean("notifications_enabled", false)) return;
        try {
            JSONObject row = PlatformHttp.json("/api/notifications/" + id, true);
            if (user.equals(row.optString("user_id"))) PushNotifications.show(this, row);
        } catch (PlatformHttp.HttpFailure failure) {
            // The server answered with an error status: show nothing.
        } catch (Exception error) {
            // Details could not be loaded: show a generic notification instead.
            try { PushNotifications.show(this, new JSONObject().put("event_id", id).put("user_id", user)
                .put("title", "تحديث جديد في جلسات مركزك").put("body", "افتح تأهيل بلس لعرض تفاصيل الجلسة عند توفر الاتصال.")); }
            catch (Exception ignored) {}
        }
    }

}

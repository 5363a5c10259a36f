/*
 * Posts a high-priority notification for one session event. The payload's user_id must match the
 * stored signed-in user, and its event_id must be a 36-character string of hex digits and dashes.
 * show recreates the channel on every call, so it also exists when called from the messaging
 * service. It builds a private notification with a generic public version and rewrites session
 * timestamps in the body as Arabic date text. The pending-intent request code and the notification
 * id both come from the event id's hashCode, so a repeated event replaces its earlier
 * notification.
 */
package com.seldatec.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Builds session notifications, shown only for events of the signed-in user. */
public final class PushNotifications {
    private PushNotifications() {}
    private static final String CHANNEL = "taheel_sessions";

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "جلسات تأهيل بلس", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("الجلسات الجديدة وتعديلاتها ومراجعتها حسب صلاحيات حسابك");
        // Private visibility keeps the content off a secure lock screen; show supplies the public
        // version that appears there instead.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Removes every notification this app has posted, not only the session ones.
     */
    public static void clear(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /** Whether the app may post notifications: always below SDK 33, else with POST_NOTIFICATIONS. */
    public static boolean permitted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void show(Context context, JSONObject payload) throws Exception {
        // Returns silently when notifications are off or the payload belongs to another user. A
        // missing user_id, event_id, title or body makes getString throw to the caller.
        if (!TaheelApplication.prefs(context).getBoolean("notifications_enabled", false) ||
                !payload.getString("user_id").equals(TaheelApplication.prefs(context).getString("user_id", ""))) return;
        if (!permitted(context)) return;
        String id = payload.getString("event_id"); if (!id.matches("[a-fA-F0-9-]{36}")) return;
        createChannel(context);
        // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a new
        // one, and passes the event id as the notification extra.
        Intent open = new Intent(context, MainActivity.class).putExtra("notification", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification publicVersion = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("تأهيل بلس")
            .setContentText("لديك تحديث جديد في جلسات مركزك")
            .build();
        String body = payload.getString("body");
        JSONObject session = payload.optJSONObject("session");
        if (session != null) {
            // Replace raw UTC timestamps in the body with localized Arabic date/time text
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat out = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("ar"));
            for (String key : new String[] { "started_at", "ended_at" }) {
                String raw = session.optString(key);
                try { if (!raw.isEmpty()) body = body.replace(raw, out.format(in.parse(raw))); } catch (Exception ignored) {}
            }
        }
        Notification n = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(payload.getString("title")).setContentText(body.split("\n", 2)[0])
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(contentIntent).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL).build();
        context.getSystemService(NotificationManager.class).notify(id.hashCode(), n);
    }
}

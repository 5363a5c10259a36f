package com.seldatec.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String CONFIG = "{\"appId\":\"1:123:android:abc\",\"apiKey\":\"key\",\"projectId\":\"taheel\",\"senderId\":\"123\"}";
    private final TaheelApplication app = (TaheelApplication) RuntimeEnvironment.getApplication();

    @Before public void noFirebase() { FirebaseApp.clearInstancesForTest(); }

    @Test public void startCreatesTheChannelAndConfiguresSavedFirebase() {
        TaheelApplication.prefs(app).edit().putString("firebase_config", CONFIG).commit();
        app.onCreate();
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("taheel_sessions");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertEquals("taheel", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test public void initFirebaseNeedsAFullConfigAndInitializesOnce() throws Exception {
        assertFalse(TaheelApplication.initFirebase(app, ""));
        for (String field : new String[] { "appId", "apiKey", "projectId", "senderId" }) {
            JSONObject partial = new JSONObject(CONFIG); partial.remove(field);
            assertFalse(field, TaheelApplication.initFirebase(app, partial.toString()));
        }
        assertTrue(TaheelApplication.initFirebase(app, CONFIG));
        assertTrue(TaheelApplication.initFirebase(app, "{}"));
        assertEquals(1, FirebaseApp.getApps(app).size());
    }
}

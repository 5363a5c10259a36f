/*
 * Sets up shared state when the process starts: a two-thread executor for background I/O and a
 * private preferences file holding device settings. Firebase is configured from a JSON string
 * saved in those preferences, and then the notification channel is created.
 */
package com.seldatec.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TaheelApplication extends Application {
    public static final ExecutorService IO = Executors.newFixedThreadPool(2);
    public static SharedPreferences prefs(Context context) { return context.getSharedPreferences("taheel_device", MODE_PRIVATE); }

    @Override public void onCreate() {
        super.onCreate();
        initFirebase(this, prefs(this).getString("firebase_config", ""));
        PushNotifications.createChannel(this);
    }


    /**
     * Synchronized, and it returns early if an app already exists, so a second call never
     * initializes twice. Empty JSON, or JSON missing any of appId, apiKey, projectId or senderId,
     * yields false instead of throwing.
     */
    public static synchronized boolean initFirebase(Context context, String raw) {
        try {
            if (!FirebaseApp.getApps(context).isEmpty()) return true;
            JSONObject c = new JSONObject(raw);
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(c.getString("appId"))
                    .setApiKey(c.getString("apiKey"))
                    .setProjectId(c.getString("projectId"))
                    .setGcmSenderId(c.getString("senderId"))
                    .build());
            return true;
        } catch (Exception error) { return false; }
    }

}

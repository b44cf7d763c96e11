package com.zentavo.textlot;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives FCM data pushes for calls and messages and turns them into native notifications. */
public class PushService extends FirebaseMessagingService {
    private static final String PREFS = "push";

    @Override
    public void onNewToken(String token) { save(this, token); }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if (type == null) return;
        switch (type) {
            case "call":
                // Skip while the app is in the foreground.
                if (!MainActivity.visible) Notifier.showIncomingCall(this, data);
                break;
            case "call_end":
                // Handled even in the foreground, and a null call id is ignored by cancelCall.
                Notifier.cancelCall(this, data.get("call_id"));
                break;
            case "message":
                // Skip while the app is in the foreground.
                if (!MainActivity.visible) Notifier.showMessage(this, data);
                break;
            // Unknown types are dropped.
            default:
                break;
        }
    }

    /** Fetch the current FCM token (init Firebase lazily if needed) and store it. */
    static void refreshToken(Context context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                // initializeApp returns null when no Firebase options are found in the app's
                // resources.
                if (FirebaseApp.initializeApp(context) == null) return; // not configured
            }
            // The token arrives asynchronously and only success stores it.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> save(context, token));
        } catch (Exception ignored) {
            // Firebase unavailable — push disabled, app still works.
        }
    }

    static String savedToken(Context context) {
        // Returns an empty string until a token has been saved.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", "");
    }

    private static void save(Context context, String token) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
    }
}

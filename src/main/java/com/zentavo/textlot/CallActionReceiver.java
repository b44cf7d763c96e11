/*
 * Handles a notification's Decline broadcast. It first removes the ringing call notification, then
 * posts the call id, user id and sig from the intent as a URL-encoded form to the server's decline
 * endpoint on a background thread. goAsync keeps the broadcast alive until that thread calls
 * finish, whether the request succeeds or throws.
 */
package com.zentavo.textlot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Handles the Decline action of the ringing call notification. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        Notifier.cancelCall(context, callId);
        // The app's page may not be open, so the server is told here; the push's signature
        // authenticates the request.
        String form = new Uri.Builder().appendQueryParameter("call_id", callId)
                .appendQueryParameter("user_id", intent.getStringExtra("user_id"))
                .appendQueryParameter("sig", intent.getStringExtra("sig")).build().getEncodedQuery();
        String url = context.getString(R.string.server_url) + "/api/calls/decline";
        // Without goAsync the process may be killed once onReceive returns, before the POST
        // completes; finish runs in the finally block so it is called exactly once on every path.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                // Waits for the server's reply before disconnecting; the status code itself is
                // never checked, so a server error counts the same as success.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
                // Server unreachable — the decline is dropped.
            } finally {
                result.finish();
            }
        }).start();
    }
}

/*
 * Creates the notification channels and posts two kinds of notification from string-keyed push
 * data: a ringing incoming-call notification with answer and decline actions, and message or
 * notice notifications. Each show method first checks the post permission and recreates the
 * channels, then builds PendingIntents that open MainActivity or broadcast to CallActionReceiver,
 * and posts under a tag plus a fixed id. A call notification is tagged with its call id, so
 * cancelCall removes exactly that one. A message is tagged per conversation, so a newer message
 * replaces the older one. No state is kept between calls.
 */
package com.zentavo.textlot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.util.Map;

/** Builds system notifications: a full-screen/CallStyle ringing UI for calls and plain message/notice
 *  notifications. */
public final class Notifier {
    // Channel ids are versioned; the older channels are deleted in createChannels.
    static final String CH_CALLS = "calls_v2";
    static final String CH_MESSAGES = "messages_v2";
    static final String CH_NOTICES = "notices_v1";
    /**
     * These ids are deleted on every createChannels call, before the current channels are created.
     */
    private static final String[] OLD_CHANNELS = { "calls_v1", "messages_v1" };
    /**
     * The numeric id is paired with a tag when posting, so notifications with different tags stay
     * separate even though they share this id.
     */
    private static final int CALL_ID = 7001;
    private static final int MSG_ID = 7002;

    private Notifier() {}

    /**
     * Called from both show methods, so the channels exist before any post, even if the app never
     * created them at startup.
     */
    static void createChannels(Context context) {
        // Channels only exist from API 26. Older versions rely on the sound and priority set on
        // each builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (String old : OLD_CHANNELS) nm.deleteNotificationChannel(old);

        // Calls: ringtone audio usage + vibration pattern, high importance.
        NotificationChannel calls = new NotificationChannel(CH_CALLS,
                context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(sound(context, R.raw.ring_tone),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        calls.enableVibration(true);
        // No initial delay, then 800 ms on, 600 ms off, 800 ms on and 600 ms off.
        calls.setVibrationPattern(new long[] { 0L, 800, 600, 800, 600 });
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(calls);

        // Messages & notices: notification audio usage, high importance so they show as heads-up.
        AudioAttributes notifAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationChannel messages = new NotificationChannel(CH_MESSAGES,
                context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
        messages.setSound(sound(context, R.raw.msg_tone), notifAttrs);
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);

        NotificationChannel notices = new NotificationChannel(CH_NOTICES,
                context.getString(R.string.channel_notices), NotificationManager.IMPORTANCE_HIGH);
        notices.setSound(sound(context, R.raw.notice_tone), notifAttrs);
        notices.enableVibration(true);
        nm.createNotificationChannel(notices);
    }

    static Uri sound(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /** Show the incoming-call ringing notification with a CallStyle UI and auto-dismiss timer. */
    static void showIncomingCall(Context context, Map<String, String> data) {
        if (!allowed(context)) return;
        createChannels(context);
        String callId = data.get("call_id");
        // Without a call id nothing is posted, because the tag, the actions and the request codes
        // all depend on it.
        if (callId == null) return;
        // A non-numeric id parses to 0. For example, call_id "42" gives request codes 126, 127 and
        // 128 below, while any non-numeric id gives 0, 1 and 2.
        int n = parse(callId);
        String name = orEmpty(data.get("name"));
        boolean video = "1".equals(data.get("video"));
        boolean isPhone = "1".equals(data.get("phone"));
        int ring = parse(data.get("ring"));
        // Clamps the ring time to 15..90 seconds. A missing or non-numeric value parses to 0 and
        // becomes 15, "120" becomes 90, and "30" stays 30, which gives a 30000 ms timeout.
        int ringSeconds = Math.max(15, Math.min(90, ring));

        Intent full = new Intent(context, MainActivity.class)
                .putExtra("incoming_call", true).putExtra("open_path", "/chat")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullPi = PendingIntent.getActivity(context, n * 3, full, flags());

        // The per-call action makes this intent differ from other calls' answer intents, so
        // FLAG_UPDATE_CURRENT cannot overwrite their extras.
        PendingIntent answerPi = PendingIntent.getActivity(context, n * 3 + 1,
                new Intent(context, MainActivity.class).setAction("answer-" + callId)
                        .putExtra("incoming_call", true).putExtra("cancel_call", callId)
                        .putExtra("open_path", "/chat#answer=" + callId + "&video=" + (video ? "1" : "0"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags());
        // Decline goes to a broadcast receiver rather than an activity. It carries the call id,
        // user_id and sig, each defaulting to an empty string.
        PendingIntent declinePi = PendingIntent.getBroadcast(context, n * 3 + 2,
                new Intent(context, CallActionReceiver.class).setAction("decline-" + callId)
                        .putExtra("call_id", callId).putExtra("user_id", orEmpty(data.get("user_id")))
                        .putExtra("sig", orEmpty(data.get("sig"))),
                flags());

        // The person shown in the call style gets "Unknown" when the name is empty, while the
        // content title keeps the empty name.
        Person caller = new Person.Builder().setName(name.isEmpty() ? "Unknown" : name)
                .setImportant(true).build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(ContextCompat.getColor(context, R.color.brand_color))
                .setContentTitle(name)
                .setContentText(video ? "Incoming video call"
                        : isPhone ? "Incoming phone call" : "Incoming call")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false)
                .setSound(sound(context, R.raw.ring_tone), AudioManager.STREAM_RING)
                .setTimeoutAfter((long) ringSeconds * 1000)
                .setContentIntent(fullPi)
                .setFullScreenIntent(fullPi, true)
                .addPerson(caller)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answerPi)
                        .setIsVideo(video));
        Notification notification = b.build();
        // The insistent flag makes the sound repeat until the notification is cancelled or the
        // setTimeoutAfter limit removes it.
        notification.flags |= Notification.FLAG_INSISTENT; // keep ringing until answered/declined/timeout
        try {
            // The tag and id pair here must match the pair in cancelCall for the dismissal to find
            // this notification.
            NotificationManagerCompat.from(context).notify(callId, CALL_ID, notification);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted.
        }
    }

    /** Dismiss the incoming-call notification for this call. */
    static void cancelCall(Context context, String callId) {
        // A push without a call id cancels nothing.
        if (callId == null) return;
        NotificationManagerCompat.from(context).cancel(callId, CALL_ID);
    }

    /** Show a message/notice notification on the matching channel. */
    static void showMessage(Context context, Map<String, String> data) {
        if (!allowed(context)) return;
        createChannels(context);
        // A missing conversation id gives the tag and action "conv-", which all such messages
        // share.
        String convId = orEmpty(data.get("conversation_id"));
        String url = data.get("url") != null ? data.get("url") : "/chat";
        Intent open = new Intent(context, MainActivity.class).setAction("conv-" + convId)
                .putExtra("open_path", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is 50000 plus the numeric conversation id, for example "12" gives 50012
        // and a non-numeric id gives 50000. The action set above still keeps the intents for
        // different conversations distinct.
        PendingIntent pi = PendingIntent.getActivity(context, 50000 + parse(convId), open, flags());

        String body = orEmpty(data.get("body"));
        // Only the exact kind "notice" selects the notices channel, category and tone; any other
        // value, or none, is treated as a message.
        boolean isNotice = "notice".equals(data.get("kind"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, isNotice ? CH_NOTICES : CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(ContextCompat.getColor(context, R.color.brand_color))
                .setContentTitle(orEmpty(data.get("title"))).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(isNotice ? NotificationCompat.CATEGORY_RECOMMENDATION : NotificationCompat.CATEGORY_MESSAGE)
                .setSound(sound(context, isNotice ? R.raw.notice_tone : R.raw.msg_tone))
                .setAutoCancel(true).setContentIntent(pi);
        try {
            // Reposting the same tag and id replaces the conversation's earlier notification
            // instead of stacking a new one.
            NotificationManagerCompat.from(context).notify("conv-" + convId, MSG_ID, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted.
        }
    }

    private static boolean allowed(Context context) {
        // Below API 33 there is no runtime notification permission, so posting is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any parse failure, including a null input, returns 0.
     */
    private static int parse(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
    private static String orEmpty(String s) { return s == null ? "" : s; }
    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
     * FLAG_IMMUTABLE stops the receiving app from altering the intent.
     */
    private static int flags() { return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; }
}

/*
 * Feeds data pushes to PushService the way FCM would, then inspects what Robolectric's
 * NotificationManager shadow holds. The static helpers are shared with the other test classes.
 * push builds a RemoteMessage from alternating keys and values, posted lists notifications or
 * picks one by channel, and action finds a button by title. The tests cover call ringing and its
 * end, the required fields and permission, one notification per conversation, and silence while
 * the activity is visible.
 */
package com.zentavo.textlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Granted before each test so posting is allowed; callPushNeedsCallIdAndPermission revokes
        // it partway through to check the denied case.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Delivers a data push as FCM does, to the service that the manifest registers for it. */
    static void push(String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the FCM action through the package manager checks that the manifest registers
        // PushService for it, not merely that the class exists.
        String service = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        assertEquals(PushService.class.getName(), service);
        Bundle data = new Bundle();
        // Arguments pair up as key then value; an odd count throws ArrayIndexOutOfBoundsException
        // when it reads past the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    static List<Notification> posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    static Notification posted(String channel) {
        // Returns the first match only; further notifications on the same channel are ignored.
        for (Notification n : posted()) if (channel.equals(n.getChannelId())) return n;
        throw new AssertionError("nothing on " + channel);
    }

    static Notification.Action action(Notification n, String title) {
        // contentEquals is used because action titles are CharSequence values that need not be
        // String.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    @Test
    public void callPushRingsUntilItsCallEnds() {
        push("type", "call", "call_id", "5", "name", "Ann", "ring", "120", "user_id", "9", "sig", "s");
        Notification n = posted().get(0);
        assertEquals(Notifier.CH_CALLS, n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(90_000, n.getTimeoutAfter());
        assertNotNull(n.fullScreenIntent);
        assertTrue(shadowOf(action(n, "Answer").actionIntent).isActivity());
        assertTrue(shadowOf(action(n, "Decline").actionIntent).isBroadcast());

        // An end for a different call id leaves the ring in place; only the matching id, 5,
        // cancels it.
        push("type", "call_end", "call_id", "6");
        assertEquals(1, posted().size());
        push("type", "call_end", "call_id", "5");
        assertEquals(0, posted().size());
    }

    @Test
    public void callPushNeedsCallIdAndPermission() {
        // With no call_id nothing posts; the final count of zero covers both this push and the one
        // sent after permission is denied.
        push("type", "call", "name", "Ann");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("type", "call", "call_id", "5", "name", "Ann");
        assertEquals(0, posted().size());
    }

    @Test
    public void messagesAndNoticesPostOnePerConversation() {
        push("type", "message", "conversation_id", "12", "title", "Bob", "body", "hi");
        push("type", "message", "conversation_id", "12", "title", "Bob", "body", "again", "url", "/chat/12");
        push("type", "message", "kind", "notice", "conversation_id", "7", "title", "News", "body", "up");
        // Both pushes for conversation 12 collapse into one notification showing the later body,
        // again; the notice for conversation 7 is the second.
        assertEquals(2, posted().size());
        Notification message = posted(Notifier.CH_MESSAGES), notice = posted(Notifier.CH_NOTICES);
        assertEquals("Bob", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("again", message.extras.getString(Notification.EXTRA_TEXT));
        // A url in the push becomes open_path; the notice had no url and gets /chat.
        assertEquals("/chat/12", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("open_path"));
        assertEquals("up", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/chat", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("open_path"));
    }

    @Test
    public void nothingShowsWhileTheAppIsOpen() {
        // visible is static, so it is reset in finally; otherwise a failing push would leave later
        // tests expecting nothing to show.
        MainActivity.visible = true;
        try {
            push("type", "call", "call_id", "5", "name", "Ann");
            push("type", "message", "conversation_id", "12", "body", "hi");
        } finally {
            MainActivity.visible = false;
        }
        assertEquals(0, posted().size());
    }
}

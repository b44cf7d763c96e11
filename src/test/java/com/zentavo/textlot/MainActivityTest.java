/*
 * Drives MainActivity through Robolectric, once from the launcher and once from the Answer-style
 * action of a call notification. The first test checks the loaded URL, the token returned through
 * the JavaScript bridge, and the visible flag across resume and pause. The second checks the call
 * page URL, that ringing stopped, and that the window may show over the lock screen.
 */
package com.zentavo.textlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensTheChatServerAndHandsItTheToken() {
        Application app = RuntimeEnvironment.getApplication();
        // Saving a token through the service first means pushToken must return tok-1, which shows
        // the bridge reads the saved token.
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok-1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry is this activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView web = controller.get().web;
        // The launcher intent has no open_path, so the bare server URL loads.
        assertEquals("http://localhost:8080", shadowOf(web).getLastLoadedUrl());
        assertEquals("tok-1", ((MainActivity) shadowOf(web).getJavascriptInterface("AndroidApp")).pushToken());
        assertTrue(MainActivity.visible);
        controller.pause();
        assertFalse(MainActivity.visible);
    }

    @Test
    public void answerOpensTheCallAndStopsTheRinging() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushServiceTest.push("type", "call", "call_id", "5", "name", "Ann", "video", "1");
        Notification call = PushServiceTest.posted(Notifier.CH_CALLS);
        // getSavedIntent unwraps the intent inside the action's PendingIntent, so the activity
        // starts the way the user's tap would start it.
        Intent answer = shadowOf(PushServiceTest.action(call, "Video").actionIntent).getSavedIntent();

        // Pausing after setup leaves the static visible flag false, so later tests still see
        // pushes posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, answer).setup().pause().get();
        assertEquals("http://localhost:8080/chat#answer=5&video=1", shadowOf(activity.web).getLastLoadedUrl());
        // Nothing left posted shows that open cancelled the call notification through the
        // cancel_call extra.
        assertEquals(0, PushServiceTest.posted().size());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}

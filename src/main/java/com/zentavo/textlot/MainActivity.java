/*
 * Shows the chat web app in a WebView and sends each launching intent to a page of it. onCreate
 * builds the WebView and exposes this activity to page JavaScript as AndroidApp. It then refreshes
 * the push token, asks for notification permission and loads the URL. onNewIntent reuses the same
 * WebView for later intents, and onResume and onPause keep the static visible flag in step with
 * the foreground.
 */
package com.zentavo.textlot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The app's screen: a WebView on the chat web app, opened at the path that a notification hands on. */
public class MainActivity extends Activity {
    /** True while the screen is in the foreground, where pushes are not shown as notifications. */
    static boolean visible;
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView rather than in a browser.
        web.setWebViewClient(new WebViewClient());
        // The page reads the push token through AndroidApp.pushToken() to register this device.
        web.addJavascriptInterface(this, "AndroidApp");
        setContentView(web);
        PushService.refreshToken(this);
        // API 33 is Android 13, where POST_NOTIFICATIONS became a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // Answer stops the ringing.
        Notifier.cancelCall(this, intent.getStringExtra("cancel_call"));
        // Only call intents wake the screen and show over the lock screen; the flags are never
        // cleared, so they stay on the window for any page loaded afterwards.
        if (intent.getBooleanExtra("incoming_call", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        String path = intent.getStringExtra("open_path");
        web.loadUrl(getString(R.string.server_url) + (path == null ? "" : path));
    }

    /**
     * Page JavaScript calls this on a WebView background thread, not on the main thread.
     */
    @JavascriptInterface
    public String pushToken() { return PushService.savedToken(this); }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }
}

/*
 * Runs the whole decline path end to end. A call push posts the ringing notification and its
 * Decline action is fired. A loopback HTTP server, bound to the port of the configured server URL,
 * records the request. The test checks that the notification is gone and that the form body
 * reached the server URL-encoded.
 */
package com.zentavo.textlot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    @Test
    public void declineStopsTheRingingAndTellsTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Binding to the port named in server_url lets the receiver's unmodified URL reach this
        // test server.
        int port = Uri.parse(app.getString(R.string.server_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        server.createContext("/api/calls/decline", exchange -> {
            received.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            PushServiceTest.push("type", "call", "call_id", "5", "name", "Ann", "user_id", "9", "sig", "a+b");
            PushServiceTest.action(PushServiceTest.posted(Notifier.CH_CALLS), "Decline").actionIntent.send();
            // Running the main looper delivers the broadcast sent through the action's
            // PendingIntent.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, PushServiceTest.posted().size());
            // poll waits up to five seconds for the receiver's background thread. The sig a+b
            // arrives as a%2Bb because the form is URL-encoded; a bare + would decode as a space.
            assertEquals("POST call_id=5&user_id=9&sig=a%2Bb", received.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}

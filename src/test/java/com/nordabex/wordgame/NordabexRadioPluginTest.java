/*
 * Drives the NordabexRadio plugin the way the page does: each call is posted as JSON to the web
 * view's androidBridge interface, and its answer is read from the last JavaScript the bridge
 * evaluated. The plugin does not play audio itself but asks Android to start NordabexRadioService,
 * so deliver() takes that queued intent and hands it to one ServiceController that the test keeps
 * across deliveries. Every MediaPlayer the shadow creates is recorded in order, so the newest is
 * the stream in use. Checks on playback therefore follow the order call, deliver, then idle the
 * looper.
 */
package com.nordabex.wordgame;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The page's NordabexRadio calls, sent through the launched app's bridge as native-bridge.js sends them. */
@RunWith(RobolectricTestRunner.class)
public class NordabexRadioPluginTest {
    /**
     * The only stream given media info in launch(): a duration of 3,600,000 ms and a 100 ms
     * prepare delay.
     */
    private static final String URL = "http://stream.test/live";

    /**
     * Filled in creation order by the create listener set in launch(), so old players stay listed
     * after they are released.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private Application app;
    private ServiceController<NordabexRadioService> service;
    /**
     * Raised by one per send, so each answer can be matched to its call by callbackId.
     */
    private int callbackId;

    @Before
    public void launch() {
        // running is static and outlives a test, so it is reset before every launch.
        NordabexRadioService.running = false;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        // Lets the activity finish what it posted while starting, before any call is sent.
        ShadowLooper.idleMainLooper();
    }

    /** Sends a call, waits for the plugin thread, and checks that the answer resolved it. */
    private void call(String method, String options) throws InterruptedException {
        String id = send(method, options);
        // The evaluated JavaScript is the failure message, so a rejected call shows its error
        // text.
        assertTrue(lastJs(), lastJs().contains("\"callbackId\":\"" + id + "\"") && lastJs().contains("\"success\":true"));
    }

    private String send(String method, String options) throws InterruptedException {
        // Pre-increment makes the first id "1", the second "2", and so on.
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NordabexRadio\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        // The bridge runs plugin methods on its own handler thread; a runnable queued behind the
        // message runs only after the call, so the opened latch means the plugin method has
        // returned.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(5, SECONDS));
        // The answer is evaluated on the main thread, so the looper must run before lastJs() can
        // see it.
        ShadowLooper.idleMainLooper();
        return id;
    }

    private String lastJs() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Delivers the intent that the plugin asked Android to start, as Android would. */
    private Intent deliver() {
        // Takes, and removes from Robolectric's queue, the oldest intent the plugin passed to
        // start the service.
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivery creates the service; later ones reach the same instance, as Android
        // sends further intents to a running service.
        service = service == null
                ? Robolectric.buildService(NordabexRadioService.class, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private void startPlaying(String options) throws InterruptedException {
        call("start", options);
        deliver();
        // Covers the 100 ms prepare delay registered in launch().
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
    }

    private MediaPlayer player() {
        // The newest player; the service opens a fresh one on each restart of the stream.
        return players.get(players.size() - 1);
    }

    @Test
    public void startAsksForNotificationsAndPlaysTheStreamInTheForeground() throws Exception {
        // With notifications not yet granted, the plugin asks for POST_NOTIFICATIONS and still
        // resolves and starts the service.
        call("start", "{\"url\":\"" + URL + "\",\"name\":\"Coast FM\",\"volume\":0.8,\"muted\":false}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        Intent intent = deliver();
        assertEquals(NordabexRadioService.ACT_START, intent.getAction());
        assertEquals("Coast FM", intent.getStringExtra("name"));
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(player().isPlaying());
        // Not muted, so the requested 0.8 reaches the player unchanged.
        assertEquals(0.8f, shadowOf(player()).getLeftVolume(), 1e-6);
        assertEquals("Coast FM", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startWithOnlyAUrlUsesTheDefaultsAndPlaysMuted() throws Exception {
        // Granted beforehand, so no permission request should follow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("start", "{\"url\":\"" + URL + "\"}");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent intent = deliver();
        // Missing options fall back to the name "Mkarimu Radio", volume 0.6 and muted true.
        assertEquals("Mkarimu Radio", intent.getStringExtra("name"));
        assertEquals(0.6f, intent.getFloatExtra("volume", 0), 1e-6);
        assertTrue(intent.getBooleanExtra("muted", false));
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(player().isPlaying());
        // Muted playback keeps running at volume 0.
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
    }

    @Test
    public void stateReportsAnEmptyUrlAsIdleAndAStreamAsBufferingThenPlaying() throws Exception {
        // Sent without the resolve check; it registers for the state events whose JSON later shows
        // up in lastJs().
        send("addListener", "{\"eventName\":\"state\"}");
        // An empty URL starts the service without creating any player, reported as on but not
        // playing.
        call("start", "{\"url\":\"\"}");
        deliver();
        assertTrue(players.isEmpty());
        assertTrue(lastJs(), lastJs().contains("\"on\":true,\"playing\":false"));

        call("start", "{\"url\":\"" + URL + "\"}");
        deliver();
        // Right after delivery the stream is still preparing, so state shows buffering; after the
        // 100 ms delay it shows playing.
        assertTrue(lastJs(), lastJs().contains("{\"on\":true,\"playing\":false,\"buffering\":true,\"error\":false}"));
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(lastJs(), lastJs().contains("{\"on\":true,\"playing\":true,\"buffering\":false,\"error\":false}"));
    }

    @Test
    public void setVolumeFollowsTheRunningPlayer() throws Exception {
        startPlaying("{\"url\":\"" + URL + "\",\"volume\":0.4,\"muted\":false}");
        // Volume changes also go through the service, hence deliver(); 1.7 ends up as 1 on the
        // player.
        call("setVolume", "{\"volume\":1.7,\"muted\":false}");
        deliver();
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
        // Muted overrides the volume: 0.9 muted plays at 0.
        call("setVolume", "{\"volume\":0.9,\"muted\":true}");
        deliver();
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
    }

    @Test
    public void toggleAndStopWorkTheRunningService() throws Exception {
        send("addListener", "{\"eventName\":\"state\"}");
        startPlaying("{\"url\":\"" + URL + "\",\"muted\":false}");
        MediaPlayer first = player();
        // Toggling off releases the player (state END) instead of pausing it, and the posted
        // notification turns to Paused with a Play action.
        call("toggle", "{}");
        deliver();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Paused", paused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Play", paused.actions[0].title);
        assertTrue(lastJs(), lastJs().contains("\"playing\":false"));

        // Toggling back on opens a new player rather than reusing the released one.
        call("toggle", "{}");
        deliver();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(player() != first && player().isPlaying());

        call("stop", "{}");
        deliver();
        // stop ends both the service and its foreground status, and the last state event is all
        // false.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(lastJs(), lastJs().contains("{\"on\":false,\"playing\":false,\"buffering\":false,\"error\":false}"));
    }

    @Test
    public void callsWhileTheServiceIsDownResolveAndStartNothing() throws Exception {
        // With running reset in launch(), these calls resolve yet queue no service start.
        call("setVolume", "{\"volume\":0.3}");
        call("toggle", "{}");
        call("stop", "{}");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(NordabexRadioService.running);
    }
}

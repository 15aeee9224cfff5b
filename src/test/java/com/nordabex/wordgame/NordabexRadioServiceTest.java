/*
 * Runs NordabexRadioService directly, started with the same ACT_START extras the plugin sends, and
 * checks its notification, media session, retry timing, audio focus and restart handling. A shadow
 * MediaSession keeps the callback, playback state and metadata the service hands it in static
 * fields, so tests can read them and drive the callback as a media button would. The service's
 * static listener is swapped for one that logs each state change as "on playing buffering error".
 * Every created player is kept, so the last is the current stream, and time moves only when idle()
 * runs the main looper.
 */
package com.nordabex.wordgame;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The radio service's own rules, on a service started as the plugin starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NordabexRadioServiceTest.RecordingSession.class)
public class NordabexRadioServiceTest {
    /** Records what the service hands its MediaSession, which Robolectric keeps nowhere. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Static, so they keep the last values set by any service; they are overwritten, never
         * cleared, between tests.
         */
        static MediaSession.Callback callback;
        static PlaybackState state;
        static MediaMetadata metadata;

        /**
         * These replace ShadowMediaSession's handling and only store the argument.
         */
        @Implementation protected void setCallback(MediaSession.Callback c) { callback = c; }
        @Implementation protected void setPlaybackState(PlaybackState s) { state = s; }
        @Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
    }

    private static final String URL = "http://stream.test/live";

    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private ServiceController<NordabexRadioService> service;

    @Before
    public void start() {
        // running is static, so a previous test's value is cleared first.
        NordabexRadioService.running = false;
        // For example "true false false true" means on, not playing, not buffering, in error.
        NordabexRadioService.listener = (on, playing, buffering, error) ->
                states.add(on + " " + playing + " " + buffering + " " + error);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Started muted at volume 0.8, so the first text is "Playing (muted)" and unmuting gives
        // 0.8.
        service = Robolectric.buildService(NordabexRadioService.class, new Intent(NordabexRadioService.ACT_START)
                .putExtra("url", URL).putExtra("name", "Coast FM").putExtra("volume", 0.8f).putExtra("muted", true))
                .create().startCommand(0, 1);
    }

    private void send(Intent intent) {
        // Each command reuses start id 1 and flags 0.
        service.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    private Notification note() {
        // Looks up the one notification the service posts, by its id 4711.
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(4711);
    }

    private String text() {
        return note().extras.getString(Notification.EXTRA_TEXT);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void notificationAndMediaSessionFollowThePlayback() throws Exception {
        // Past the 100 ms prepare delay of the registered media info.
        idle(100);
        assertEquals("Coast FM", note().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing (muted)", text());
        // Player info events switch the text to "Buffering..." and back.
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Buffering...", text());
        shadowOf(player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // Unmuting drops the "(muted)" suffix; the two actions are pending intents for ACT_TOGGLE
        // and ACT_STOP.
        send(new Intent(NordabexRadioService.ACT_VOLUME).putExtra("muted", false));
        assertEquals("Playing", text());
        assertEquals("Pause", note().actions[0].title);
        assertEquals(NordabexRadioService.ACT_TOGGLE, shadowOf(note().actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("Stop", note().actions[1].title);
        assertEquals(NordabexRadioService.ACT_STOP, shadowOf(note().actions[1].actionIntent).getSavedIntent().getAction());

        assertEquals(PlaybackState.STATE_PLAYING, RecordingSession.state.getState());
        assertEquals("Coast FM", RecordingSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The recorded callback acts as a media button: pause, play and stop take effect as the
        // notification actions do.
        RecordingSession.callback.onPause();
        assertEquals("Paused", text());
        assertEquals("Play", note().actions[0].title);
        assertEquals(PlaybackState.STATE_PAUSED, RecordingSession.state.getState());
        RecordingSession.callback.onPlay();
        idle(100);
        assertTrue(player().isPlaying());
        RecordingSession.callback.onStop();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedStreamRetriesWithABoundedBackoff() {
        idle(100);
        // A completion on a live stream counts as a failure: the text promises a retry and the
        // state is on, not playing, not buffering, in error.
        shadowOf(player()).invokeCompletionListener();
        assertEquals("Not available right now - trying again", text());
        assertEquals("true false false true", lastState());
        // Each wait is 3 s longer than the last, from 2 s up to a 30 s cap: 2, 5, 8 … 29, 30, 30.
        // The loop shows no player opens a millisecond early, one opens exactly on time, and an
        // error then schedules the next.
        for (int wait : new int[]{2_000, 5_000, 8_000, 11_000, 14_000, 17_000, 20_000, 23_000, 26_000, 29_000, 30_000, 30_000}) {
            int opened = players.size();
            idle(wait - 1);
            assertEquals(opened, players.size());
            idle(1);
            assertEquals(opened + 1, players.size());
            shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        // The 30 s retry opens a player that is playing after its 100 ms prepare; a failure after
        // that starts the backoff again from 2 s.
        idle(30_000 + 100);
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        int opened = players.size();
        idle(2_000);
        assertEquals(opened + 1, players.size());

        // Pausing while a retry is pending cancels it, so no player opens in the next 60 s.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        RecordingSession.callback.onPause();
        idle(60_000);
        assertEquals(opened + 1, players.size());
    }

    @Test
    public void audioFocusDucksPausesAndGivesUp() {
        // Unmuted, so the player runs at the stored 0.8.
        send(new Intent(NordabexRadioService.ACT_VOLUME).putExtra("muted", false));
        idle(100);
        ShadowAudioManager audio = shadowOf(service.get().getSystemService(AudioManager.class));
        // The listener the service gave with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Ducking scales the volume by 0.3, so 0.8 becomes 0.24; regaining focus restores 0.8.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.8f * 0.3f, shadowOf(player()).getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, shadowOf(player()).getLeftVolume(), 1e-6);

        MediaPlayer playing = player();
        // A transient loss pauses the same player and regaining focus resumes it without opening a
        // new one.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertSame(playing, player());
        assertTrue(playing.isPlaying());

        // A permanent loss releases the player and stays paused; nothing reopens it within 60 s.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(60_000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertSame(playing, player());
        assertEquals("Paused", text());

        // The system takes focus from an earlier, different listener, which would pause the resumed stream.
        RecordingSession.callback.onPlay();
        // assertSame checks it is the very same listener object, not just an equal one.
        assertSame(focus, audio.getLastAudioFocusRequest().listener);
    }

    @Test
    public void taskRemovalStopsAndANullIntentReplaysTheStoredStream() {
        idle(100);
        RecordingSession.callback.onPause();
        // Android passes a null intent when it restarts a sticky service; the service then replays
        // the stored URL and name with a new player, even though it was paused.
        service.get().onStartCommand(null, 0, 2);
        idle(100);
        assertNotSame(players.get(0), player());
        assertTrue(player().isPlaying());
        assertEquals("Coast FM", note().extras.getString(Notification.EXTRA_TITLE));

        // Removing the task stops the service, clears running and reports every state flag false.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(NordabexRadioService.running);
        assertEquals("false false false false", lastState());
    }
}

/*
 * Runs the radio as a foreground media service driven by action intents. START stores the URL,
 * name and volume and opens a stream, TOGGLE and VOLUME adjust it, and STOP tears everything down;
 * the notification buttons and MediaSession callbacks feed the same pause, resume and shutdown
 * paths. openStream builds a MediaPlayer and prepares it asynchronously, and its callbacks, the
 * audio-focus listener and the retry timer all work through the flags wantPlay, prepared,
 * buffering and error. Each change ends in refresh, which redraws the notification, updates the
 * session and pushes a state to the static listener.
 */
package com.nordabex.wordgame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Foreground audio service for the native radio.
 *
 * - Streams the given URL via MediaPlayer.
 * - MediaSession + an ongoing notification give the lock-screen / media
 *   controls.
 * - Audio focus: ducks on a transient "can duck" loss, pauses the player
 *   on a transient loss and restarts it on regain; a full loss pauses.
 * - Reports playback state to the plugin (push) and retries with a
 *   bounded backoff when the stream fails.
 *
 * The notification offers Pause/Play and Stop; swiping the app away from
 * recents stops the service.
 */
public class NordabexRadioService extends Service {

    /**
     * These strings are shared by the plugin's intents and the notification's PendingIntents;
     * onStartCommand treats any action other than STOP, TOGGLE or VOLUME as START.
     */
    public static final String ACT_START  = "nordabex.radio.START";
    public static final String ACT_TOGGLE = "nordabex.radio.TOGGLE";
    public static final String ACT_STOP   = "nordabex.radio.STOP";
    public static final String ACT_VOLUME = "nordabex.radio.VOLUME";

    /** True while the service is up. */
    static volatile boolean running = false;
    /** True while the audio is actually playing. */
    static volatile boolean playingNow = false;

    /** Pushed to the page plugin on every meaningful state change. */
    interface Listener {
        /**
         * on is false only in the single call made by shutdown; playing and buffering are derived
         * from the service's flags in refresh, not read from the player.
         */
        void onState(boolean on, boolean playing, boolean buffering, boolean error);
    }
    /**
     * Written by the plugin and read here; refresh and shutdown copy it to a local first, so a
     * clear between the null check and the call cannot throw.
     */
    static volatile Listener listener;

    private static final String CHANNEL = "nordabex_radio";
    /**
     * The same id is used by startForeground and by refresh's notify, so each refresh replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int    NOTE    = 4711;

    /**
     * Retry timers are posted here, and on API 26 and later focus changes are delivered here;
     * removeCallbacksAndMessages(null) in toggle, pause and shutdown drops every pending retry at
     * once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private MediaSession session;
    private AudioManager am;
    private AudioFocusRequest focus;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    private String url = "";
    private String name = "Mkarimu Radio";
    private float  vol = 0.6f;
    private boolean muted = true;
    /**
     * Stays true through buffering, errors and retries; only pause, shutdown and onDestroy clear
     * it, and it picks the Pause/Play button and the session's reported state.
     */
    private boolean wantPlay = false;       // user intends playback
    /**
     * Set only by the prepared callback and cleared whenever the player is released or fails.
     */
    private boolean prepared = false;
    /**
     * Set by fail and cleared by openStream, toggle, resume and a successful prepare; while set,
     * the notification shows the retry text and the page receives error true.
     */
    private boolean error = false;
    /**
     * Set on a transient can-duck focus loss and cleared on focus gain; applyVolume scales the
     * gain while it is set.
     */
    private boolean ducked = false;
    private boolean buffering = false;
    /**
     * Counts consecutive failures for the backoff in fail; start, toggle, resume and a successful
     * prepare reset it to zero.
     */
    private int     retries = 0;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Creates the session, locks and channel once per service instance, while onStartCommand may
     * run many times afterwards.
     */
    @Override public void onCreate() {
        super.onCreate();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        session = new MediaSession(this, "NordabexRadio");
        // Media controls from the session reach the same resume, pause and shutdown paths as the
        // notification buttons.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay()  { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop()  { shutdown(true); }
        });
        session.setActive(true);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nordabex:radio");
            // Without reference counting, a single release frees the lock no matter how many
            // acquire calls came before.
            wake.setReferenceCounted(false);
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nordabex:radio");
            wifi.setReferenceCounted(false);
        }
        // Notification channels exist only from API 26; low importance keeps the ongoing
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Mkarimu Radio", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as START and keeps the previously stored URL, name and volume,
        // since no extras are read.
        String action = intent == null ? ACT_START : intent.getAction();
        if (action == null) action = ACT_START;

        // STOP returns before startFg, so the service leaves the foreground without posting a
        // fresh notification.
        if (ACT_STOP.equals(action)) { shutdown(true); return START_NOT_STICKY; }
        if (ACT_TOGGLE.equals(action)) {
            // The foreground notification is re-posted before acting; openStream or pause then
            // refresh it with the new state.
            startFg();
            // Example: after a failure error is true, so a tap retries at once with a fresh player
            // and the pending backoff timer cancelled; while playing normally, the tap pauses and
            // drops the stream.
            if (error || !wantPlay) {
                wantPlay = true; retries = 0; error = false;
                main.removeCallbacksAndMessages(null);
                openStream();
            } else { pause(); }
            return START_NOT_STICKY;
        }
        // Missing extras keep the current values; the new gain applies to the current player at
        // once and is stored for the next one.
        if (ACT_VOLUME.equals(action) && intent != null) {
            vol = intent.getFloatExtra("volume", vol);
            muted = intent.getBooleanExtra("muted", muted);
            applyVolume();
            refresh();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String u = intent.getStringExtra("url");
            // Empty or missing url and name keep the previous values, so a start with blank extras
            // reopens the last stream.
            if (u != null && !u.isEmpty()) this.url = u;
            String n = intent.getStringExtra("name");
            if (n != null && !n.isEmpty()) this.name = n;
            vol  = intent.getFloatExtra("volume", vol);
            muted = intent.getBooleanExtra("muted", muted);
        }
        // Set before the stream opens, so the plugin's setVolume, toggle and stop calls are passed
        // on from this point.
        running = true;
        startFg();
        wantPlay = true; retries = 0;
        openStream();
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void startFg() {
        Notification n = note();
        // From API 29 the media-playback type is passed to startForeground; earlier releases use
        // the untyped call.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTE, n);
        }
    }

    /**
     * Each button uses its own request code, so the Pause/Play and Stop PendingIntents are kept
     * apart.
     */
    private PendingIntent act(String action, int req) {
        Intent i = new Intent(this, NordabexRadioService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, req, i, flags);
    }

    @SuppressWarnings("deprecation")
    private Notification note() {
        // Tapping the notification opens the app's launch activity; if the package has none, the
        // notification gets no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent tap = open == null ? null : PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The text checks error first, then wantPlay, then buffering, then muted: wantPlay true,
        // buffering false and muted true gives "Playing (muted)", while any error shows the retry
        // text. It is marked ongoing only while playback is wanted.
        b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(name)
                .setContentText(error ? "Not available right now - trying again"
                        : (!wantPlay ? "Paused"
                                : (buffering ? "Buffering..." : (muted ? "Playing (muted)" : "Playing"))))
                .setOngoing(wantPlay)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (tap != null) b.setContentIntent(tap);

        // The first action flips between Pause and Play with wantPlay; both it and Stop, at
        // indexes 0 and 1, appear in the compact view.
        int ic = wantPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        b.addAction(new Notification.Action.Builder(ic,
                wantPlay ? "Pause" : "Play", act(ACT_TOGGLE, 1)).build());
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                "Stop", act(ACT_STOP, 2)).build());
        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1));
        return b.build();
    }

    /**
     * Notification errors are swallowed so the session and page still get updated.
     */
    private void refresh() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTE, note());
        } catch (RuntimeException ignored) {}

        // The session reports PLAYING whenever playback is wanted, even while buffering or between
        // retries.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                .setState(wantPlay ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        0L, 1.0f)
                .build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, name)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Nordabex")
                .build());

        // Push the state to the page. `playing` = we want it AND the
        // stream is actually producing sound (prepared, not buffering).
        Listener l = listener;
        if (l != null) {
            // Example: wantPlay true, prepared false and no error sends playing false and
            // buffering true; once prepared and not buffering it sends playing true and buffering
            // false; after fail, error true forces buffering false.
            boolean truePlaying = wantPlay && prepared && !buffering;
            l.onState(true, truePlaying, wantPlay && (!prepared || buffering) && !error, error);
        }
    }

    // ---------- streaming player ----------

    private void openStream() {
        // Releasing first keeps at most one MediaPlayer alive; with playback unwanted or no URL
        // stored, only the state is reported.
        releasePlayer();
        if (!wantPlay || url.isEmpty()) { refresh(); return; }

        grabFocus();
        try {
            prepared = false;
            error = false;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(url);
            // The player starts only if playback is still wanted when preparation ends; volume is
            // applied here because each new player starts at its own default gain.
            mp.setOnPreparedListener(p -> {
                prepared = true;
                error = false;
                retries = 0;
                applyVolume();
                if (wantPlay) { p.start(); playingNow = true; }
                refresh();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; both routes end in fail.
            mp.setOnErrorListener((p, what, x) -> { fail(); return true; });
            mp.setOnCompletionListener(p -> { fail(); }); // a live stream ending is abnormal -> retry
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { buffering = true; refresh(); }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { buffering = false; refresh(); }
                return true;
            });
            // Keep the CPU awake / Wi-Fi up for a live stream; released in pause/shutdown.
            if (wake != null && !wake.isHeld()) wake.acquire();
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
            // prepareAsync returns at once, so the refresh below reports buffering until the
            // prepared or error callback fires.
            mp.prepareAsync();
        } catch (Exception e) {
            // An exception while configuring the player, such as a bad data source, goes straight
            // to fail and its retry timer.
            fail(); return;
        }
        refresh();
    }

    /** Tear down the bad player, surface "not available", and retry with bounded backoff. */
    private void fail() {
        prepared = false;
        error = true;
        playingNow = false;
        releasePlayer();
        refresh();
        if (wantPlay) {
            // retries 9 gives 29000 ms and retries 10 would give 32000, so that attempt and every
            // later one waits 30000 ms.
            int wait = Math.min(30000, 2000 + retries * 3000); // 2s,5s,8s ... capped 30s
            retries++;
            main.postDelayed(() -> {
                // The timer opens a stream only if playback is still wanted and no player exists,
                // so a pause or a newer stream in the meantime turns it into a no-op.
                if (wantPlay && mp == null) openStream();
            }, wait);
        }
    }

    private void releasePlayer() {
        if (mp != null) {
            // Runtime errors from a player in a bad state are ignored; error is left untouched so
            // the state set by fail survives.
            try { mp.reset(); mp.release(); } catch (RuntimeException ignored) {}
            mp = null;
        }
        prepared = false;
        playingNow = false;
        buffering = false;
    }

    // ---------- audio focus / duck ----------

    @SuppressWarnings("deprecation")
    private boolean grabFocus() {
        // Without an AudioManager no focus is requested, and openStream goes on to open the stream
        // anyway.
        if (am == null) return false;
        // One listener for the service's life: the system takes focus from an earlier, different
        // listener when a resume or retry asks again, and that listener would pause the new stream.
        if (focusListener == null) focusListener = change -> {
            // A can-duck loss lowers the gain through applyVolume instead of pausing.
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                ducked = true; applyVolume();
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                ducked = false; applyVolume();
                // On regain the player restarts only if it is prepared, wanted and idle, which
                // covers a transient loss that paused it.
                if (wantPlay && mp != null && prepared && !mp.isPlaying()) mp.start();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // wantPlay stays set here, which is what lets the gain branch above start the
                // player again.
                if (mp != null && mp.isPlaying()) mp.pause(); // resumes on GAIN
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                pause(); // full loss -> pause; no auto-resume
            }
        };
        // From API 26 focus goes through a stored AudioFocusRequest, which shutdown abandons;
        // callbacks run on the main handler.
        if (Build.VERSION.SDK_INT >= 26) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(focusListener, main)
                    .build();
            return am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            return am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void applyVolume() {
        if (mp == null) return;
        // Example: vol 0.8, unmuted and ducked gives 0.8 × 0.3 = 0.24; vol 1.4 clamps to 1; muted
        // gives 0 whatever vol is. With no player the value waits for the next prepare.
        float v = muted ? 0f : Math.max(0f, Math.min(1f, vol));
        if (ducked) v *= 0.3f; // gentle dip, not a cut
        try { mp.setVolume(v, v); } catch (RuntimeException ignored) {}
    }

    // ---------- transport ----------

    private void pause() {
        // Clearing wantPlay first stops a pending prepared callback or retry from starting
        // playback; the player is released, so a later resume always reopens the stream.
        wantPlay = false;
        main.removeCallbacksAndMessages(null);
        if (mp != null) { try { mp.pause(); } catch (RuntimeException ignored) {} }
        releasePlayer(); // drop the stream while paused
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        // The foreground notification stays up and is redrawn as Paused with a Play button.
        refresh();
    }

    private void resume() {
        // Does nothing while playback is already wanted, so a repeated play request leaves a
        // working stream alone.
        if (wantPlay) return;
        wantPlay = true; retries = 0; error = false;
        // Reopen a fresh stream rather than continue a stalled player.
        openStream();
    }

    @SuppressWarnings("deprecation")
    private void shutdown(boolean tellPage) {
        // Every caller in this class passes tellPage as true.
        wantPlay = false;
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        try {
            // Focus is given up with the same request or listener that took it, matching the
            // API-level split in grabFocus.
            if (am != null && Build.VERSION.SDK_INT >= 26 && focus != null) am.abandonAudioFocusRequest(focus);
            else if (am != null && Build.VERSION.SDK_INT < 26 && focusListener != null) am.abandonAudioFocus(focusListener);
        } catch (RuntimeException ignored) {}
        // running is cleared and the page told on=false before the service stops, so later plugin
        // calls are skipped instead of reaching the service.
        running = false;
        Listener l = listener;
        if (tellPage && l != null) l.onState(false, false, false, false);
        stopForeground(true);
        stopSelf();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents stops the stream.
        shutdown(true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Also runs after shutdown's stopSelf; it releases the MediaSession that shutdown leaves
     * active, and sends no state to the page.
     */
    @Override public void onDestroy() {
        wantPlay = false;
        releasePlayer();
        running = false;
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
}

/*
 * Bridges the web page to the radio service. Each plugin method turns its call options into an
 * Intent whose action tells the service what to do, and resolves the call without waiting for
 * playback. Only start can bring the service up; setVolume, toggle and stop check the service's
 * static running flag and do nothing when it is down. State flows back through a static listener
 * installed in load, which forwards each update to the page as a "state" event.
 */
package com.nordabex.wordgame;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * NordabexRadio — a native Mkarimu-Radio stream.
 *
 * Drives a foreground service (the audio and its notification live there,
 * so the stream survives the screen turning off) and installs a state
 * listener that pushes the on/playing/buffering/error state to the page
 * as a "state" event.
 */
@CapacitorPlugin(name = "NordabexRadio")
public class NordabexRadioPlugin extends Plugin {

    private NordabexRadioService.Listener stateListener;

    @Override
    public void load() {
        // The listener is also kept in a field so handleOnDestroy can check, by identity, whether
        // it is still the one installed on the service.
        NordabexRadioService.listener = stateListener = (on, playing, buffering, error) -> {
            JSObject data = new JSObject();
            data.put("on", on);
            data.put("playing", playing);
            data.put("buffering", buffering);
            data.put("error", error);
            notifyListeners("state", data);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // The running service must not keep a destroyed page alive; a newer plugin's listener stays.
        if (NordabexRadioService.listener == stateListener) NordabexRadioService.listener = null;
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // On API 33 and later a missing notification permission is requested, but the request
            // is not awaited and the service starts either way.
            if (Build.VERSION.SDK_INT >= 33 && getActivity() != null
                    && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4711);
            }

            Intent i = new Intent(getContext(), NordabexRadioService.class)
                    .setAction(NordabexRadioService.ACT_START);
            // A missing url is sent as an empty string, which the service ignores in favour of the
            // last URL it stored.
            i.putExtra("url", call.getString("url", ""));
            i.putExtra("name", call.getString("name", "Mkarimu Radio"));
            // A null volume falls back to 0.6; the service reads this extra as a float, hence the
            // cast.
            Double vol = call.getDouble("volume", 0.6);
            i.putExtra("volume", (float) (vol != null ? vol : 0.6));
            i.putExtra("muted", call.getBoolean("muted", true));

            // From API 26 this start must go through startForegroundService, and the service
            // answers by calling startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= 26) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            call.resolve();
        } catch (Exception e) {
            // Any exception while building or sending the intent rejects the call with its
            // message.
            call.reject("Could not start the radio: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // When the service is down the call resolves with no effect, so a volume change never
        // starts the service.
        if (!NordabexRadioService.running) { call.resolve(); return; }
        try {
            Intent i = new Intent(getContext(), NordabexRadioService.class)
                    .setAction(NordabexRadioService.ACT_VOLUME);
            Double vol = call.getDouble("volume", 0.6);
            i.putExtra("volume", (float) (vol != null ? vol : 0.6));
            i.putExtra("muted", call.getBoolean("muted", true));
            // Failures to reach the service are ignored, and the call resolves either way.
            getContext().startService(i);
        } catch (Exception ignore) {}
        call.resolve();
    }

    @PluginMethod
    public void toggle(PluginCall call) {
        try {
            if (NordabexRadioService.running) {
                // The service decides whether this pauses or restarts the stream, based on its own
                // error and wantPlay flags.
                getContext().startService(new Intent(getContext(), NordabexRadioService.class)
                        .setAction(NordabexRadioService.ACT_TOGGLE));
            }
        } catch (Exception ignore) {}
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            if (NordabexRadioService.running) {
                getContext().startService(new Intent(getContext(), NordabexRadioService.class)
                        .setAction(NordabexRadioService.ACT_STOP));
            }
        } catch (Exception ignore) {}
        call.resolve();
    }
}

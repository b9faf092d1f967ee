/*
 * Each sound name owns at most one MediaPlayer, prepared asynchronously. The prepared and paused
 * sets record, per name, whether preparation has finished and whether a stop came in. This lets
 * stop and start take effect even before preparation ends, because the prepared listener starts
 * the player only when no stop is pending. remove clears all three entries for a name, and close
 * does so for every name.
 */
package com.kx.asmr.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** One looping MediaPlayer per sound name. */
public class PlayUtil {

    private final Map<String, MediaPlayer> players = new HashMap<>();
    private final Set<String> prepared = new HashSet<>();
    private final Set<String> paused = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Plays path in a loop under name; onFail runs on the main thread if the player fails, and the
     * caller removes it then.
     */
    public void add(String name, String path, Runnable onFail) {
        // Re-adding a name first releases its old player, so a name never keeps two.
        remove(name);
        MediaPlayer player = new MediaPlayer();
        players.put(name, player);
        player.setLooping(true);
        player.setOnPreparedListener(mp -> {
            prepared.add(name);
            if (!paused.contains(name)) mp.start();
        });
        // The lambda returns post's result, true once queued, which tells MediaPlayer the error
        // was handled.
        player.setOnErrorListener((mp, what, extra) -> main.post(onFail));
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // A bad path is also reported by posting, so onFail never runs before add returns.
            main.post(onFail);
        }
    }

    public void setVolume(String name, float volume) {
        MediaPlayer player = players.get(name);
        if (player != null) player.setVolume(volume, volume);
    }

    public void stop(String name) {
        paused.add(name);
        MediaPlayer player = players.get(name);
        // Before preparation, only the paused mark is set, and the prepared listener then leaves
        // the player idle.
        if (player != null && prepared.contains(name) && player.isPlaying()) player.pause();
    }

    public void start(String name) {
        paused.remove(name);
        MediaPlayer player = players.get(name);
        // An unprepared player is started later by the prepared listener, now that the paused mark
        // is gone.
        if (player != null && prepared.contains(name)) player.start();
    }

    public void remove(String name) {
        paused.remove(name);
        prepared.remove(name);
        MediaPlayer player = players.remove(name);
        if (player != null) player.release();
    }

    public void close() {
        // Iterates over a copy because remove deletes from the map.
        for (String name : new HashSet<>(players.keySet())) remove(name);
    }
}

/*
 * Robolectric shadow installed on MediaPlayer by the test config. It checks the shadow's current
 * state before start, pause and stop, and only then lets the normal ShadowMediaPlayer behaviour
 * run. A call in a disallowed state therefore throws and leaves the state unchanged.
 */
package com.prirovio.murattal;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/**
 * Robolectric's MediaPlayer ignores start(), pause() and stop() in a state that does not allow
 * them. As on a device, they throw IllegalStateException here: start() before the player is
 * prepared, pause() unless it plays or is paused, stop() while it prepares, after reset() or an
 * error.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    /**
     * Throws unless the current state is one of those listed, with a message such as "pause() in
     * PREPARED" that names the call and the state it met.
     */
    private void allowedIn(String call, State... states) {
        if (!Arrays.asList(states).contains(getState())) {
            throw new IllegalStateException(call + " in " + getState());
        }
    }

    @Implementation
    @Override
    protected void start() {
        // PLAYBACK_COMPLETED is allowed, so a finished track can be started again without a new
        // prepare.
        allowedIn("start()", State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
        super.start();
    }

    @Implementation
    @Override
    protected void _pause() {
        // Pausing an already paused player passes; pausing a prepared but never started one
        // throws.
        allowedIn("pause()", State.STARTED, State.PAUSED);
        super._pause();
    }

    @Implementation
    @Override
    protected void _stop() {
        // Stopping a stopped player is allowed; IDLE, INITIALIZED, PREPARING, END and ERROR are
        // not in the list and throw.
        allowedIn("stop()", State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED);
        super._stop();
    }
}

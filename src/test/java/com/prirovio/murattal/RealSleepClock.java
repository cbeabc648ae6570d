/*
 * Shadow of SystemClock whose sleep blocks the calling thread in real time and leaves the
 * Robolectric clock where it stands.
 */
package com.prirovio.murattal;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock makes SystemClock.sleep return at once after moving the clock on, so the
 * activity's once-a-second time refresh would spin and run every track to its end. As on a device,
 * this sleep waits in real time and leaves the clock to the test.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // Other SystemClock methods keep the ShadowPausedSystemClock behaviour; only sleep is
        // replaced.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is swallowed but the flag is set again, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}

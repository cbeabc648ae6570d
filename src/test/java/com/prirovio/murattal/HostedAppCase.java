/*
 * Base of the Robolectric app tests. It resets the service's static state before each test, writes
 * fake downloaded tracks, and builds the activity. Main-looper work and service starts are driven
 * through idle(), and the helpers click, tap rows, press dialog buttons and read back views and
 * the service's foreground notification. Each test must call start() before using activity, and
 * idle() after anything that posts work or starts the service, so that the service controller
 * exists before notification() is called.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the app as Android would: the Application and ActivityPlayer from the manifest, the service
 * created when the activity starts it, the main looper turned by idle(). MediaPlayer gets a
 * track of DURATION ms for every source, and refuses calls in the wrong state as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepClock.class, DeviceMediaPlayer.class})
public abstract class HostedAppCase {
    // 240,000 ms, i.e. 4 minutes; the MediaInfo provider gives every data source this length, so
    // tests can advance the clock by it to reach a track's end.
    static final int DURATION = 240_000;

    // Set in resetPlayer, so it is ready before any subclass @Before that calls start().
    Application app;
    ActivityController<ActivityPlayer> controller;
    ActivityPlayer activity;
    // Stays null until idle() sees the first started-service intent; tests that destroy the
    // service set it back to null so a fresh one is built.
    ServiceController<MurattalService> service;

    @Before
    public void resetPlayer() {
        // Touched only for its side effect: reading the animation time now.
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the animation clock of the last test, which may stand minutes ahead of
        // this one's and hold list scrolls until this clock catches up.
        AnimationUtils.currentAnimationTimeMillis();
        // These statics survive from one test to the next in the same JVM, so each test starts
        // from a stopped player with no MediaPlayer.
        MurattalService.playing = false;
        MurattalService.playerState = "INIT";
        MurattalService.mediaPlayer = null;
        // Every data source reports a DURATION-long track with a preparation delay of 0 ms; some
        // tests replace this with a 1000 ms delay to keep a stream buffering.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Notification permission is granted by default; a test that needs the refusal denies it
        // again.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // remote config and the review prompt are not due
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastUpdateTime", now).putLong("firstInstallTime", now).apply();
    }

    @After
    public void endRefreshLoops() {
        // The static playing flag would otherwise carry into the next test, so it is cleared on
        // the way out as well as in resetPlayer.
        MurattalService.playing = false;
    }

    // Writes a three-byte file under the app's mp3 directory for each name; the name is appended
    // to the directory string as it stands.
    void download(String... fileNames) throws IOException {
        for (String fileName : fileNames) {
            // try-with-resources closes each file before the next is written.
            try (FileOutputStream out = new FileOutputStream(new File(App.getMp3Dir(app) + fileName))) {
                out.write(new byte[] {1, 2, 3});
            }
        }
    }

    void start() {
        // setup() takes the activity through create, start and resume; a second call builds a new
        // activity and leaves the previous one alive.
        controller = Robolectric.buildActivity(ActivityPlayer.class).setup();
        activity = controller.get();
    }

    /** Turns the main looper, creating or starting the service as soon as the app has asked for it. */
    void idle() {
        // Runs one main-looper task at a time and, between tasks, delivers every service start the
        // app has queued. A task that starts the service therefore sees it created before the next
        // task runs.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            Intent started;
            // The controller is built from the first intent only; every later intent reaches the
            // same service through withIntent and startCommand with flags 0 and start id 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MurattalService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
            }
            if (!main.isIdle()) {
                main.runOneTask();
            }
        } while (!main.isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Turns the main looper until the app's background work has brought the condition about. */
    void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is in real time, since the awaited work runs on background threads
        // that the Robolectric clock does not drive.
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives the background threads real time to progress before the looper is turned
            // again.
            Thread.sleep(20);
            idle();
        }
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Taps a row of the track list; a track not yet downloaded answers with the dialog returned. */
    AlertDialog tapRow(int position) {
        // row() builds a fresh row view from the adapter, so the click runs the row's listener
        // without the view being part of the list on screen.
        row(position).findViewById(R.id.rootLayout).performClick();
        idle();
        // Returns the latest dialog shown in the test, which may be an earlier one when the tap
        // opened none; the cast fails if that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    Notification notification() {
        // Also checks that the service runs in the foreground under notification id 89; fails with
        // a NullPointerException if idle() never created the service.
        assertEquals(89, shadowOf(service.get()).getLastForegroundNotificationId());
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    String notificationText(String key) {
        return notification().extras.getCharSequence(key).toString();
    }

    View row(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // A null convertView makes the adapter inflate a new row each time, so repeated calls
        // never share a view.
        return list.getAdapter().getView(position, null, list);
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    int icon(View imageButton) {
        // Gives the resource id the drawable was inflated from, so icons can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) imageButton).getDrawable()).getCreatedFromResId();
    }
}

/*
 * Playback tests on five downloaded tracks, 001.mp3 to 005.mp3. They drive the activity's buttons,
 * the track rows and the notification actions, then check the service's static player state, the
 * foreground notification text and the activity's views. Looper time is advanced with idleFor to
 * reach elapsed times and track ends.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 3 to 8: playing downloaded tracks from the activity and from the notification. */
public class PlaybackTest extends HostedAppCase {

    @Before
    public void startWithDownloadedTracks() throws Exception {
        // All five tracks exist locally before the activity starts, so every row counts as
        // downloaded and no dialog appears.
        download("001.mp3", "002.mp3", "003.mp3", "004.mp3", "005.mp3");
        start();
    }

    /**
     * Fires a notification action as the system would; the tests below use 0 for previous, 1 for
     * play/pause, 2 for next and 3 for stop.
     */
    private void tapAction(int index) throws Exception {
        notification().actions[index].actionIntent.send();
        idle();
    }

    @Test
    public void playsADownloadedTrackFromItsRowInTheForeground() throws Exception {
        assertEquals(R.drawable.ic_play_offline, icon(row(1).findViewById(R.id.ibPlay)));
        // Row 1 is the second track, 002.mp3.
        tapRow(1);

        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("002.mp3 | Al-Baqarah", notificationText(Notification.EXTRA_TEXT));
        // Four actions: previous, play/pause, next and stop.
        assertEquals(4, notification().actions.length);
        assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.progressSeekBar)).getMax());
        assertEquals("002.mp3", text(R.id.nowPlayingView));
        assertEquals(R.drawable.ic_pause, icon(activity.findViewById(R.id.playView)));

        // Moves the looper clock on by 65 s; the displayed time follows only once the refresh has
        // published it, hence the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // 65 s formats as minutes:seconds, "1:05".
        idleUntil(() -> "1:05".equals(text(R.id.elapsedTimeView))); // the refresh loop publishes once a second
    }

    @Test
    public void aReopenedActivityShowsTheTimeOfTheTrackThatPlays() throws Exception {
        tapRow(1);
        // The activity is torn down while the service goes on playing; the time moves on without
        // any activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));

        start();
        // The new activity shows the elapsed time at once, read from the playing service, without
        // waiting for the refresh.
        assertEquals("1:05", text(R.id.elapsedTimeView));
        assertEquals("Sapi Betina - 286 ayat", text(R.id.trackNameView));
        assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.progressSeekBar)).getMax());
    }

    @Test
    public void playsFromThePlayButton() {
        // With no track chosen before, the play button starts the first track, 001.mp3, from 0:00.
        click(R.id.playView);

        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("001.mp3 | Al-Fatihah", notificationText(Notification.EXTRA_TEXT));
        assertEquals("0:00", text(R.id.elapsedTimeView));
        assertEquals("Pembukaan - 7 ayat", text(R.id.trackNameView));
    }

    @Test
    public void pausesAndResumesFromTheButtonAndTheNotification() throws Exception {
        click(R.id.playView);
        // The second click pauses the track the first click started.
        click(R.id.playView);
        assertEquals("PAUSE", MurattalService.playerState);
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.playView)));
        assertEquals(app.getString(R.string.title_paused), notificationText(Notification.EXTRA_TITLE));

        // Resuming uses the paused player, so isPlaying turns true again without a new prepare.
        click(R.id.playView);
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals(true, MurattalService.mediaPlayer.isPlaying());

        // Action 1 toggles play and pause in the same way as the play button, and the activity's
        // icon follows.
        tapAction(1);
        assertEquals("PAUSE", MurattalService.playerState);
        assertEquals(false, MurattalService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.playView)));
        assertEquals(app.getString(R.string.title_paused), notificationText(Notification.EXTRA_TITLE));

        tapAction(1);
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals(R.drawable.ic_pause, icon(activity.findViewById(R.id.playView)));
        assertEquals(app.getString(R.string.title_playing), notificationText(Notification.EXTRA_TITLE));
    }

    @Test
    public void nextAndPreviousWrapAroundFromTheButtons() {
        // Previous from the first track (index 0) wraps to the last, 005.mp3 (index 4), and plays
        // it.
        click(R.id.prevView);
        assertEquals("005.mp3", text(R.id.nowPlayingView));
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("005.mp3 | Al-Ma'idah", notificationText(Notification.EXTRA_TEXT));

        // Next from the last track wraps back to 001.mp3.
        click(R.id.nextView);
        assertEquals("001.mp3", text(R.id.nowPlayingView));
        assertEquals("001.mp3 | Al-Fatihah", notificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void nextAndPreviousWrapAroundFromTheNotification() throws Exception {
        click(R.id.playView);
        // Action 0 is previous: from 001.mp3 it wraps to 005.mp3.
        tapAction(0);
        assertEquals("005.mp3 | Al-Ma'idah", notificationText(Notification.EXTRA_TEXT));
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("005.mp3", text(R.id.nowPlayingView));

        // Action 2 is next: from 005.mp3 it wraps to 001.mp3.
        tapAction(2);
        assertEquals("001.mp3 | Al-Fatihah", notificationText(Notification.EXTRA_TEXT));
        assertEquals("001.mp3", text(R.id.nowPlayingView));
    }

    @Test
    public void stopButtonEndsPlaybackAndTheService() {
        click(R.id.playView);
        click(R.id.stopView);

        assertEquals("INIT", MurattalService.playerState);
        assertEquals(false, MurattalService.playing);
        // The activity stops the service through stopService, and the shadow records the stopped
        // intent.
        assertEquals(MurattalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.playView)));
    }

    @Test
    public void notificationStopAndDismissEndTheService() throws Exception {
        click(R.id.playView);
        // Action 3 is stop; here the service stops itself instead of being stopped by the
        // activity.
        tapAction(3);
        assertEquals("INIT", MurattalService.playerState);
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());

        // The old controller is dropped so that idle() builds a new service for the next play.
        service.destroy();
        service = null;
        click(R.id.playView);
        // The delete intent is sent when the notification is swiped away; it has to end the
        // service just as stop does.
        notification().deleteIntent.send();
        idle();
        assertEquals("INIT", MurattalService.playerState);
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void touchingTheProgressBarSeeksWhilePlayingAndPaused() {
        click(R.id.playView);
        SeekBar bar = activity.findViewById(R.id.progressSeekBar);
        // A 400 px wide bar: a touch at x = 100 is a quarter of the width, about DURATION / 4 =
        // 60,000 ms. The 1000 ms tolerance absorbs the bar's padding.
        bar.layout(0, 0, 400, 40);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        idle();
        assertEquals(DURATION / 4, MurattalService.mediaPlayer.getCurrentPosition(), 1000);

        // Pauses first, then seeks: x = 300 of 400 gives about 3/4 of 240,000 = 180,000 ms while
        // paused.
        click(R.id.playView);
        // The layout is applied again so the bar still has its size after the click.
        bar.layout(0, 0, 400, 40);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        idle();
        assertEquals(DURATION * 3 / 4, MurattalService.mediaPlayer.getCurrentPosition(), 1000);
    }

    @Test
    public void repeatButtonCyclesAllOneOff() {
        // The third click brings back the repeat-all toast and icon, so the mode before the first
        // click is repeat all; the cycle runs one, off, all.
        String[] toasts = {app.getString(R.string.repeat_one_info), app.getString(R.string.repeat_off_info), app.getString(R.string.repeat_all_info)};
        int[] icons = {R.drawable.ic_repeat_one, R.drawable.ic_repeat_off, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            click(R.id.repeatView);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(activity.findViewById(R.id.repeatView)));
        }
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        // Index 4 selects the fifth track, 005.mp3, so its end shows whether repeat all wraps to
        // the first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mp3Selected", 4).apply();
        click(R.id.playView);
        // Advancing by DURATION reaches the end of the 240,000 ms track and fires completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("001.mp3 | Al-Fatihah", notificationText(Notification.EXTRA_TEXT));
        assertEquals("001.mp3", text(R.id.nowPlayingView));

        // Repeat one replays the same track, so the position is back near 0 ms and the
        // notification still names 001.mp3.
        click(R.id.repeatView); // one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals(0, MurattalService.mediaPlayer.getCurrentPosition(), 1000);
        assertEquals("001.mp3 | Al-Fatihah", notificationText(Notification.EXTRA_TEXT));

        // With repeat off the track ends and playback stops at INIT, yet the notification is still
        // there.
        click(R.id.repeatView); // off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        assertEquals("INIT", MurattalService.playerState);
        assertEquals(false, MurattalService.playing);
        assertNotNull(notification());
    }

    @Test
    public void theActivityFollowsLoadingAndRepeatBroadcasts() {
        // The loading broadcast alone shows and hides a ProgressDialog in the activity, with no
        // player involved.
        MurattalService.broadcastLoading(app, true);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(true, loading instanceof ProgressDialog && loading.isShowing());
        MurattalService.broadcastLoading(app, false);
        idle();
        assertEquals(false, loading.isShowing());

        // The repeat broadcast makes the activity re-read the selected index: 2 shows the third
        // track, 003.mp3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mp3Selected", 2).apply();
        MurattalService.broadcastRepeatStatus(app, "semua");
        idle();
        assertEquals("003.mp3", text(R.id.nowPlayingView));
    }
}

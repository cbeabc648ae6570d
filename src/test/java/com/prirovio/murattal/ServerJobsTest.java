/*
 * Tests of tracks that are not downloaded, against a FolderHttpServer that stands for the primary
 * and secondary audio hosts, with files under <host>/AS/. They cover the download-or-stream
 * dialog, resumed and fallback downloads, streaming with a loading dialog, actions taken while the
 * next track buffers, and the no-network toasts. Background downloads are awaited with idleUntil,
 * and stream preparation is driven by advancing the looper clock.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import server.FolderHttpServer;

/** Jobs 9 to 11 and the no-internet warnings: tracks not yet downloaded, against the audio hosts' stand-in. */
public class ServerJobsTest extends HostedAppCase {
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();
    private FolderHttpServer server;

    @Before
    public void startServers() throws IOException {
        // Both server preferences point into the same local server, told apart by the primary and
        // secondary path prefixes; they are stored before start() so the activity reads them.
        server = new FolderHttpServer(hosts.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_satu_mtj", server.url() + "/primary")
                .putString("server_dua_mtj", server.url() + "/secondary").apply();
        start();
    }

    @After
    public void stopServers() {
        server.close();
    }

    /**
     * Writes a 10,000-byte track whose byte i is i * seed; different seeds make the two hosts'
     * copies differ, so the test can tell which host a file came from.
     */
    private byte[] host(String host, String fileName, int seed) throws IOException {
        byte[] track = new byte[10_000];
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i * seed);
        }
        // The folder layout matches the "/AS/" suffix the app adds to each server base URL.
        File file = new File(hosts.getRoot(), host + "/AS/" + fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), track);
        return track;
    }

    private File local(String fileName) {
        // Same path rule as download() in HostedAppCase: the name is appended to the directory
        // string.
        return new File(App.getMp3Dir(app) + fileName);
    }

    @Test
    public void aTrackNotDownloadedOffersDownloadStreamOrCancel() {
        // Row 2 is 003.mp3, which has no local file, so tapping it opens the choice dialog.
        AlertDialog dialog = tapRow(2);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.btn_download), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.btn_stream), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The neutral button cancels: the dialog closes and nothing plays.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(false, dialog.isShowing());
        assertEquals("INIT", MurattalService.playerState);
    }

    @Test
    public void downloadResumesFromThePrimaryServerThenPlays() throws Exception {
        byte[] track = host("primary", "002.mp3", 1);
        host("secondary", "002.mp3", 3);
        // A _tmp file holding the first 4000 bytes of the primary copy stands for an interrupted
        // download.
        Files.write(local("002.mp3_tmp").toPath(), Arrays.copyOf(track, 4000));

        press(tapRow(1), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "PLAYING".equals(MurattalService.playerState));

        // The result equals the seed-1 primary copy, so the remaining 6000 bytes came from the
        // primary host and were appended to the partial file.
        assertArrayEquals(track, Files.readAllBytes(local("002.mp3").toPath()));
        assertEquals(false, local("002.mp3_tmp").exists());
        // Picks the download dialog out of all shown dialogs by its maximum of 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 100).findFirst().get();
        assertEquals(100, progress.getProgress());
        // 10,000 bytes show as "10.0Kb", a kilobyte counted as 1000 bytes.
        assertEquals(app.getString(R.string.downloading, "002.mp3\n10.0Kb/10.0Kb"), shadowOf(progress).getMessage().toString());
        assertEquals(R.drawable.ic_play_offline, icon(row(1).findViewById(R.id.ibPlay)));
        assertEquals("002.mp3 | Al-Baqarah", notificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void aServerThatIgnoresTheRangeGetsTheWholeTrackWrittenOnce() throws Exception {
        byte[] track = host("primary", "002.mp3", 1);
        // A server that ignores the Range header and always answers 200 with the full 10,000
        // bytes.
        HttpServer wholeFiles = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wholeFiles.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        wholeFiles.start();
        // Only the primary server is replaced; the port comes from the bound server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_satu_mtj", "http://127.0.0.1:" + wholeFiles.getAddress().getPort()).apply();
        Files.write(local("002.mp3_tmp").toPath(), Arrays.copyOf(track, 4000));

        press(tapRow(1), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "PLAYING".equals(MurattalService.playerState));
        wholeFiles.stop(0);

        // The file is the track exactly, not the 4000-byte partial followed by the whole track
        // again.
        assertArrayEquals(track, Files.readAllBytes(local("002.mp3").toPath()));
    }

    @Test
    public void downloadFallsBackToTheSecondaryServer() throws Exception {
        // Only the secondary host has 003.mp3; the primary answers without it, so the download has
        // to fall back.
        byte[] track = host("secondary", "003.mp3", 3);

        press(tapRow(2), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "PLAYING".equals(MurattalService.playerState));

        assertArrayEquals(track, Files.readAllBytes(local("003.mp3").toPath()));
    }

    @Test
    public void streamPlaysFromTheProbedServerBehindALoadingDialog() throws Exception {
        host("primary", "004.mp3", 1);
        // A 1000 ms preparation delay keeps the stream preparing long enough to see the loading
        // dialog.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));

        press(tapRow(3), DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> MurattalService.mediaPlayer != null);

        String primary = server.url() + "/primary/AS/";
        // The probed base URL is stored as serverSelected and the player's source is built from
        // it.
        assertEquals(primary, PreferenceManager.getDefaultSharedPreferences(app).getString("serverSelected", null));
        assertEquals(DataSource.toDataSource(primary + "004.mp3"), shadowOf(MurattalService.mediaPlayer).getDataSource());
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.loading), shadowOf(loading).getMessage().toString());
        assertTrue(loading.isShowing());

        // Advancing 1 s completes preparation; the player starts and the loading dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals(false, loading.isShowing());
        assertEquals("004.mp3", text(R.id.nowPlayingView));
    }

    /** Plays the downloaded first track to its end, so that the service goes on to stream the second. */
    private MediaPlayer secondTrackBuffering() throws IOException {
        download("001.mp3");
        tapRow(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
        return MurattalService.mediaPlayer;
    }

    @Test
    public void playPauseWhileTheNextTrackBuffersStreamsItAnew() throws Exception {
        MediaPlayer buffering = secondTrackBuffering();
        // While the next track buffers the state is INIT, not PLAYING.
        assertEquals("INIT", MurattalService.playerState);
        host("primary", "002.mp3", 1);

        click(R.id.playView);
        // Play/pause during buffering builds a new player instead of starting the buffering one.
        idleUntil(() -> MurattalService.mediaPlayer != buffering);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals(DataSource.toDataSource(server.url() + "/primary/AS/002.mp3"), shadowOf(MurattalService.mediaPlayer).getDataSource());
    }

    @Test
    public void nextWhileATrackBuffersPlaysOnlyTheNextTrack() throws Exception {
        MediaPlayer buffering = secondTrackBuffering();

        // Action 2 (next) during buffering moves on to 003.mp3; the buffering player for 002.mp3
        // must not start too.
        notification().actions[2].actionIntent.send();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
        assertEquals("003.mp3 | Ali 'Imran", notificationText(Notification.EXTRA_TEXT));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(buffering).getState());
    }

    @Test
    public void stopWhileATrackBuffersKeepsItFromPlaying() throws Exception {
        secondTrackBuffering();

        // Action 3 (stop) during buffering stops the service.
        notification().actions[3].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // as Android ends a service that stopped itself
        // Preparation completes after the stop, yet playback must stay stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("INIT", MurattalService.playerState);
        assertEquals(false, MurattalService.playing);
    }

    @Test
    public void aStreamThatFailsGoesOnToTheNextTrack() throws Exception {
        MediaPlayer buffering = secondTrackBuffering();

        // A stream error moves on to the next track, 003.mp3.
        shadowOf(buffering).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals("003.mp3 | Ali 'Imran", notificationText(Notification.EXTRA_TEXT));
        assertEquals("003.mp3", text(R.id.nowPlayingView));
    }

    @Test
    public void withoutANetworkStreamDownloadAndPlayWarn() {
        // No active network: streaming, downloading and play each warn with their own toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        press(tapRow(1), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.not_have_internet), ShadowToast.getTextOfLatestToast());
        press(tapRow(1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.not_have_internet_download), ShadowToast.getTextOfLatestToast());
        click(R.id.playView);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // The play button plays no track when the selected one is not downloaded and there is no
        // network.
        assertEquals("INIT", MurattalService.playerState);
    }
}

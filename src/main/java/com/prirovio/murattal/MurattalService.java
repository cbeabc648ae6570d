/*
 * Plays playlist tracks as a foreground service, using one static MediaPlayer and a state string
 * ("INIT", "PLAYING", "PAUSE") that all static methods share. startPlayback reads the selected
 * index from default preferences. It plays the local file if it exists in the mp3 directory, and
 * otherwise streams it from the stored server. onTrackCompleted then picks what comes next from
 * the stored repeat mode. Status changes go out as broadcasts bound to this package. Notification
 * buttons send broadcasts that the receivers registered in onCreate turn into pause, play, skip
 * and stop calls, followed by a notification rebuild. When changing tracks, stopPlayback must come
 * before startPlayback, since only the "INIT" state builds a new player.
 */
package com.prirovio.murattal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class MurattalService extends Service {

    /**
     * The one player shared by every static method. startPlayback releases it and replaces it;
     * onDestroy releases it and nulls it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Set true on start and also by pausePlayback, and false only in stopPlayback. It therefore
     * means a track is loaded, not that audio is audible.
     */
    public static boolean playing;
    /**
     * "INIT" makes startPlayback build a new player, and "PAUSE" makes it resume the current one.
     * A stream stays "INIT" until its player is prepared.
     */
    public static String playerState = "INIT";

    /**
     * Rebuilds the notification from the current state and reposts it through startForeground.
     */
    static void updateNotification(MurattalService service) {
        service.showNotification();
    }

    public MurattalService() {
    }

    /**
     * Runs from the players' completion listeners. The mode defaults to "semua" when unset. "mati"
     * stops, "satu" replays the same index, and "semua" moves to the next index with wrap-around.
     * Any other stored value matches no case, so nothing happens.
     */
    public static void onTrackCompleted(Context oc) {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(oc);
        String repeatStatus = sPrefs.getString("repeatStatus", "semua");
        int selectedIndex = sPrefs.getInt("mp3Selected", 0);
        switch (repeatStatus) {
            case "mati":
                stopPlayback(oc);
                broadcastRepeatStatus(oc, "mati");
                playerState = "INIT";
                broadcastUpdate(oc);
                break;
            case "satu":
                // stopPlayback resets the state to "INIT", so the following startPlayback builds a
                // fresh player instead of resuming. startPlayback itself sets "PLAYING" once the
                // player starts, which for a stream is only after it is prepared.
                stopPlayback(oc);
                startPlayback(oc);
                broadcastRepeatStatus(oc, "satu");
                broadcastUpdate(oc);
                break;
            case "semua":
                stopPlayback(oc);
                SharedPreferences.Editor editor_sPrefs = sPrefs.edit();
                // Example with 5 tracks: index 4 becomes 5, equals the size, and wraps to 0.
                int mp3Index = selectedIndex;
                mp3Index += 1;
                if (mp3Index == App.getFileNames().size()) {
                    mp3Index = 0;
                }
                editor_sPrefs.putInt("mp3Selected", mp3Index);
                // apply updates the in-memory preferences at once, so startPlayback, reading right
                // after, already sees the new index.
                editor_sPrefs.apply();
                startPlayback(oc);
                broadcastRepeatStatus(oc, "semua");
                broadcastUpdate(oc);
                break;
        }
    }

    /**
     * Expects the playlist lists to be loaded and mp3Selected to be in range, since both lookups
     * below index them directly. startForeground both posts the notification and keeps the service
     * in the foreground.
     */
    private void showNotification() {
        Context ctx = this;
        int selectedIndex = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("mp3Selected", 0);

        String mp3FileNm = App.getFileNames().get(selectedIndex);
        String title = App.getTitles().get(selectedIndex);
        Intent i = new Intent(ctx, ActivityPlayer.class);
        // Tapping the notification brings an existing ActivityPlayer forward instead of stacking a
        // new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pIntent;
        // From Android 12 every PendingIntent must declare its mutability, hence FLAG_IMMUTABLE
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String NOTIFICATION_CHANNEL_ID = "murattalOK";
        NotificationCompat.Builder nb = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.play), NotificationManager.IMPORTANCE_DEFAULT);
            nc.enableVibration(false);
            // No sound or vibration, so the notification stays silent each time it is rebuilt.
            nc.setSound(null, null);
            if (nm != null) {
                nm.createNotificationChannel(nc);
            }
            nb = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        } else {
            nb = new NotificationCompat.Builder(ctx);
        }
        int currentStateR;
        String text;

        // Only "PAUSE" gets the play icon and paused title. "PLAYING" and "INIT" both get the
        // pause icon and playing title.
        if (playerState.equals("PAUSE")) {
            currentStateR = R.drawable.ic_notif_play;
            text = getString(R.string.title_paused);
        } else {
            currentStateR = R.drawable.ic_notif_pause;
            text = getString(R.string.title_playing);
        }

        nb.setContentIntent(pIntent);
        nb.setSmallIcon(currentStateR);
        nb.setContentTitle(text);
        nb.setContentText(mp3FileNm + " | " + title);
        nb.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_logo));
        nb.setShowWhen(false);
        nb.setAutoCancel(false);
        nb.setOngoing(true);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);

        int previousFlags;
        // Each button uses its own action string, matching a filter registered in onCreate. All
        // use request code 0, but their actions differ, so the PendingIntents stay distinct.
        Intent previousIntent = new Intent("aBRP" + BuildConfig.APPLICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            previousFlags = 0;
        }
        PendingIntent previousPending = PendingIntent.getBroadcast(ctx, 0, previousIntent, previousFlags);
        nb.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_skip_previous_white_24dp, "", previousPending).build());

        int playPauseFlags;
        Intent playPauseIntent = new Intent("aBRP" + "oP" + BuildConfig.APPLICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            playPauseFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            playPauseFlags = 0;
        }
        PendingIntent playPausePending = PendingIntent.getBroadcast(ctx, 0, playPauseIntent, playPauseFlags);
        // The button shows pause only in "PLAYING", and play in both "PAUSE" and "INIT". This
        // differs from the small icon above, which treats "INIT" as playing.
        if (playerState.equals("PLAYING")) {
            nb.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause_white_24dp, "", playPausePending).build());
        } else {
            nb.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play_arrow_white_24dp, "", playPausePending).build());
        }

        int nextFlags;
        Intent nextIntent = new Intent("ABRN" + BuildConfig.APPLICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nextFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            nextFlags = 0;
        }
        PendingIntent nextPending = PendingIntent.getBroadcast(ctx, 0, nextIntent, nextFlags);

        nb.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_skip_next_white_24dp, "", nextPending).build());

        int stopFlags;
        Intent stopIntent = new Intent("sTo" + BuildConfig.APPLICATION_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            stopFlags = 0;
        }
        PendingIntent stopPending = PendingIntent.getBroadcast(ctx, 0, stopIntent, stopFlags);
        nb.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stop_white_24dp, "", stopPending).build());

        // Dismissing the notification sends the close broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Set only on Android 14 and up, the same versions on which onCreate registers
            // closeReceiver.
            nb.setDeleteIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("clR" + BuildConfig.APPLICATION_ID), PendingIntent.FLAG_IMMUTABLE));
        }
        // Action positions count from 0 in the order added: previous 0, play/pause 1, next 2, stop
        // 3.
        nb.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3, 4));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and up, shows the notification at once instead of letting the system
            // defer foreground service notifications.
            nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The fixed id 89 makes each call replace the same notification. From Android 14 the
            // media-playback service type is passed explicitly.
            startForeground(89, nb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(89, nb.build());
        }
    }

    /**
     * Returns 0 unless a track is loaded. Because pausing keeps playing true, a paused track still
     * reports its position.
     */
    public static int getPlaybackPosition() {
        if (playing && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * In milliseconds as reported by MediaPlayer, or 0 when playing is false. It relies on
     * mediaPlayer being non-null whenever playing is true.
     */
    public static int getTrackDuration() {
        if (playing) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Keeps playing true, so the stop, close and skip receivers still call stopPlayback on a
     * paused track.
     */
    public static void pausePlayback(Context oc) {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        playing = true;
        playerState = "PAUSE";
        broadcastPlayerStatus(oc);
    }

    public static void startPlayback(Context oc) {
        // Loads the index first, so the list lookups below work even when the service runs in a
        // fresh process with empty lists. In "PLAYING" state nothing further happens.
        App.loadPlaylistIndex(oc);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(oc);
        int selectedIndex = sPrefs.getInt("mp3Selected", 0);
        if (playerState.equals("INIT")) {
            // The last track's player, or one still preparing a stream, is released before the
            // next is made, so that it can neither start later nor keep its resources.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            String mp3FileNm = App.getFileNames().get(selectedIndex);
            // A downloaded local copy is preferred over streaming.
            if (App.isFileDownloaded(oc, mp3FileNm)) {
                String mp3FilePath = App.getMp3Dir(oc) + mp3FileNm;
                Uri uri = Uri.fromFile(new File(mp3FilePath));
                // create prepares synchronously and returns null when the file cannot be played.
                // In that case playback is reset and the service is stopped.
                mediaPlayer = MediaPlayer.create(oc, uri);
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(m -> {
                        onTrackCompleted(oc);
                    });
                    mediaPlayer.start();
                    playing = true;
                    playerState = "PLAYING";
                    broadcastPlayerStatus(oc);
                } else {
                    stopPlayback(oc);
                    Intent i = new Intent(oc, MurattalService.class);
                    oc.stopService(i);
                }
            } else {
                // The loading indicator stays on until the prepared, error or exception path turns
                // it off.
                broadcastLoading(oc, true);
                try {
                    mediaPlayer = new MediaPlayer();
                    // The URL is the stored base plus the index's remote path, joined with no
                    // separator added. For example, base B with "/r/a.mp3" gives "B/r/a.mp3".
                    String url = sPrefs.getString("serverSelected", "https://id.audio-host.example/murattal") + App.getRemotePaths().get(selectedIndex);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync();
                    // Only after preparation does the state become "PLAYING". The update broadcast
                    // reaches refreshReceiver, which rebuilds the notification.
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mp.start();
                        playing = true;
                        playerState = "PLAYING";
                        broadcastLoading(oc, false);
                        broadcastPlayerStatus(oc);
                        broadcastUpdate(oc);
                    });
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        broadcastLoading(oc, false);
                        stopPlayback(oc);
                        return false;
                    });
                    // Buffering start and end switch the loading indicator on and off. Returning
                    // false leaves other info handling as it was.
                    mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            broadcastLoading(oc, true);
                        }
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            broadcastLoading(oc, false);
                        }
                        return false;
                    });
                    mediaPlayer.setOnCompletionListener(mp -> {
                        onTrackCompleted(oc);
                    });
                } catch (Exception e) {
                    // Any setup failure only hides the indicator. The state stays "INIT", so the
                    // next startPlayback tries again with a new player.
                    broadcastLoading(oc, false);
                }
            }
        } else if (playerState.equals("PAUSE")) {
            // Resumes the same player from the position where it was paused.
            mediaPlayer.start();
            playing = true;
            playerState = "PLAYING";
            broadcastPlayerStatus(oc);
        }
    }

    public static void seekPlayback(Context oc, int seekTo) {
        int selectedIndex = PreferenceManager.getDefaultSharedPreferences(oc).getInt("mp3Selected", 0);
        // Seeks only when the track is a local file, so streams ignore seeks. mediaPlayer must be
        // non-null here.
        if (App.isFileDownloaded(oc, App.getFileNames().get(selectedIndex))) {
            mediaPlayer.seekTo(seekTo);
        }
    }

    public static void broadcastPlayerStatus(Context oc) {
        Intent i = new Intent();
        i.setAction("aBP" + BuildConfig.APPLICATION_ID);
        // Restricts delivery to receivers in this app's package. Each broadcast kind has its own
        // action prefix: "aBP" status, "aBR" repeat, "aBD" loading, "aBN" update.
        i.setPackage(BuildConfig.APPLICATION_ID);
        Bundle extras = new Bundle();
        extras.putString("playerStatus", playerState);
        i.putExtras(extras);
        oc.sendBroadcast(i);
    }

    public static void broadcastRepeatStatus(Context oc, String status) {
        Intent i = new Intent();
        i.setAction("aBR" + BuildConfig.APPLICATION_ID);
        i.setPackage(BuildConfig.APPLICATION_ID);
        Bundle extras = new Bundle();
        extras.putString("repeatStatus", status);
        i.putExtras(extras);
        oc.sendBroadcast(i);
    }

    public static void broadcastLoading(Context oc, boolean progressBarState) {
        Intent i = new Intent();
        i.setAction("aBD" + BuildConfig.APPLICATION_ID);
        i.setPackage(BuildConfig.APPLICATION_ID);
        Bundle extras = new Bundle();
        // true while a stream is loading or buffering, false once it is done.
        extras.putBoolean("what", progressBarState);
        i.putExtras(extras);
        oc.sendBroadcast(i);
    }

    public static void broadcastUpdate(Context oc) {
        Intent i = new Intent();
        // This action matches refreshReceiver's filter, so every update broadcast also rebuilds
        // the service's notification.
        i.setAction("aBN" + BuildConfig.APPLICATION_ID);
        i.setPackage(BuildConfig.APPLICATION_ID);
        Bundle extras = new Bundle();
        i.putExtras(extras);
        oc.sendBroadcast(i);
    }

    /**
     * Resets the player to its idle state but keeps the object; startPlayback releases it and
     * creates a new one for the next track.
     */
    public static void stopPlayback(Context oc) {
        playing = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // A player that is preparing, failed or was reset refuses stop(); reset() below
                // takes it to the idle state all the same.
                e.printStackTrace();
            }
            mediaPlayer.reset();
        }
        // Returning to "INIT" makes the next startPlayback release this player and build a new
        // one.
        playerState = "INIT";
        broadcastPlayerStatus(oc);
    }

    /**
     * Triggered by broadcastUpdate, for example after a stream finishes preparing.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            updateNotification(MurattalService.this);
        }
    };

    /**
     * Pauses when "PLAYING"; otherwise startPlayback resumes from "PAUSE" or starts afresh from
     * "INIT".
     */
    public BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            if (playerState.equals("PLAYING")) {
                pausePlayback(oc);
                updateNotification(MurattalService.this);
            } else {
                startPlayback(oc);
                updateNotification(MurattalService.this);
            }
        }
    };

    /**
     * Registered only on Android 14 and up, where dismissing the notification sends its action.
     * Its body matches stopReceiver.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            if (playing) {
                stopPlayback(oc);
            }
            stopSelf();
        }
    };

    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            if (playing) {
                stopPlayback(oc);
            }
            stopSelf();
        }
    };

    public BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(oc);
            int selectedIndex = sPrefs.getInt("mp3Selected", 0);
            SharedPreferences.Editor editor_sPrefs = sPrefs.edit();
            // Wraps backwards: with 5 tracks, index 0 becomes 5 and then 4, the last track.
            if (selectedIndex == 0) {
                selectedIndex = App.getFileNames().size();
            }
            selectedIndex -= 1;
            editor_sPrefs.putInt("mp3Selected", selectedIndex);
            editor_sPrefs.apply();
            if (playing) {
                stopPlayback(oc);
            }
            startPlayback(oc);
            broadcastRepeatStatus(oc, "semua");
            // For a stream the state is still "INIT" at this point, so the notification shows the
            // play button until the prepared listener's update broadcast refreshes it.
            updateNotification(MurattalService.this);
        }
    };

    public BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context oc, Intent intent) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(oc);
            int selectedIndex = sPrefs.getInt("mp3Selected", 0);
            SharedPreferences.Editor editor_sPrefs = sPrefs.edit();
            // With 5 tracks, index 4 becomes 5, equals the size, and wraps to 0.
            selectedIndex += 1;
            if (selectedIndex == App.getFileNames().size()) {
                selectedIndex = 0;
            }
            editor_sPrefs.putInt("mp3Selected", selectedIndex);
            editor_sPrefs.apply();
            if (playing) {
                stopPlayback(oc);
            }
            startPlayback(oc);
            broadcastRepeatStatus(oc, "semua");
            updateNotification(MurattalService.this);
        }
    };

    @Override
    public void onCreate() {
        // Each filter must match the action string of the corresponding PendingIntent built in
        // showNotification, or that button does nothing.
        super.onCreate();
        if (refreshReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("aBN" + BuildConfig.APPLICATION_ID);
            ContextCompat.registerReceiver(this, refreshReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        if (playPauseReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("aBRP" + "oP" + BuildConfig.APPLICATION_ID);
            ContextCompat.registerReceiver(this, playPauseReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        if (previousReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("aBRP" + BuildConfig.APPLICATION_ID);
            ContextCompat.registerReceiver(this, previousReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        if (nextReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("ABRN" + BuildConfig.APPLICATION_ID);
            ContextCompat.registerReceiver(this, nextReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        if (stopReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("sTo" + BuildConfig.APPLICATION_ID);
            ContextCompat.registerReceiver(this, stopReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        // The same version check guards unregistering in onDestroy. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so the two checks
        // must agree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (closeReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("clR" + BuildConfig.APPLICATION_ID);
                ContextCompat.registerReceiver(this, closeReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters what onCreate registered and releases the player. The static playing and
        // playerState fields are left as they were.
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(playPauseReceiver);
        unregisterReceiver(previousReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(stopReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            unregisterReceiver(closeReceiver);
        }
        // The player ends with the service, so a stream still preparing cannot start afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind. The service is controlled through startService,
        // static calls and broadcasts.
        return null;
    }
}

/*
 * Runs the main player screen. It lists the playlist tracks and lets the user pick, play, pause,
 * skip, seek and stop them, while a seek bar and time labels follow playback progress. The
 * selected track index ("mp3Selected") and the repeat mode ("repeatStatus") are kept in the
 * default SharedPreferences, and playback itself goes through MurattalService's static methods and
 * its playing and playerState fields. Setup waits for storage access and playback waits for
 * notification access; a track that is not yet on disk first probes the primary server on a pool
 * thread, with the secondary server as fallback. Background tasks poll the playback position once
 * a second, and three broadcast receivers refresh the time display, the list position and title,
 * and the loading dialog. Setup also checks a remote config for a newer version code and may offer
 * an in-app review.
 */
package com.prirovio.murattal;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import web.UrlReader;

public class ActivityPlayer extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView songListView;
    private ProgressDialog loadingDialog;
    private RowAdapter rowAdapter;
    private Handler handler;
    private SharedPreferences preferences;
    private AppCompatImageButton repeatButton, playButton;
    /**
     * Set true in onResume and cleared only in onDestroy. Every RefreshSongTimeAsyncTask loop
     * checks it on each pass, so destroying the activity ends the one-second polling, while merely
     * pausing it does not.
     */
    private boolean resumed = true;
    private boolean receiversRegistered = false;
    /**
     * Refers to this activity from construction on; onCreate assigns the same object again.
     */
    private Context context = this;
    private AppCompatSeekBar progressSeekBar;
    private AppCompatTextView nowPlayingView, elapsedTimeView, trackNameView;
    private LinearLayout permissionLayout;

    /**
     * Moves the selection one track back, wrapping from the first track to the last, then restarts
     * playback on the new track and scrolls the list to it. The index is written with apply()
     * before playSelectedSong reads it back; apply() updates the in-memory preferences at once, so
     * that read sees the new value.
     */
    private final void selectPreviousSong() {
        if (this.preferences == null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        SharedPreferences prefs = this.preferences;
        int selectedIndex = prefs.getInt("mp3Selected", 0);

        // Index 0 wraps: with 10 files it becomes 10 here, and the decrement below gives 9, the
        // last track. From index 4 the result is simply 3.
        if (selectedIndex == 0) {
            selectedIndex = App.getFileNames().size();
        }

        --selectedIndex;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("mp3Selected", selectedIndex);
        editor.apply();
        // Passing false keeps the service running; only the stop button passes true.
        this.stopPlayback(false);
        this.playSelectedSong();
        this.scrollToSelected();
    }

    /**
     * Sends a broadcast that setPackage restricts to this app's own package. It carries an empty
     * Bundle, so only the action itself conveys anything. songChangedReceiver calls it after each
     * refresh.
     */
    private final void sendStatusBroadcast() {
        Intent intent = new Intent();
        intent.setAction("aBN" + BuildConfig.APPLICATION_ID);
        intent.setPackage(BuildConfig.APPLICATION_ID);
        Bundle status = new Bundle();
        intent.putExtras(status);
        sendBroadcast(intent);
    }

    /**
     * Creates the loading dialog on first use and reuses the same instance afterwards, so repeated
     * show requests never stack dialogs. On both paths it shows the dialog and adds a no-internet
     * toast whenever the device is offline.
     */
    private final void showLoadingDialog() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);

            loadingDialog.setMessage(getString(R.string.loading));
            // Back cancels it, through onLoadingCancelled, but a touch outside does not.
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnCancelListener(di -> {
                this.onLoadingCancelled(di);
            });
            this.loadingDialog.show();
            if (!App.isNetworkConnected(this.context)) {
                App.showToast(this.context, this.getResources().getString(R.string.no_internet));
            }
        } else {
            this.loadingDialog.show();
            if (!App.isNetworkConnected(this.context)) {
                App.showToast(this.context, this.getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Asks the user to enable notifications: the positive button opens this app's notification
     * settings, and the negative one only closes the dialog. It is reached when the runtime grant
     * is denied, or directly below API 33, where no runtime prompt exists.
     */
    private final void showNotificationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_notification_title);
        builder.setIcon(R.drawable.ic_info);
        builder.setMessage(R.string.dialog_notification_message);
        builder.setPositiveButton(this.getResources().getString(R.string.dialog_notification_positive), (di, i) -> {
            this.openNotificationSettings(di, i);
        });
        builder.setNegativeButton(this.getResources().getString(R.string.dialog_notification_negative), (di, i) -> {
            di.dismiss();
        });
        builder.show();
    }

    /**
     * Stops the track if MurattalService reports one playing and, when finishService is true, also
     * stops the service itself. The UI is then reset: progress goes to zero, a
     * RefreshSongTimeAsyncTask resyncs the time display, and the play icon and the time and track
     * labels are redrawn.
     */
    private final void stopPlayback(boolean finishService) {
        if (MurattalService.playing) {
            MurattalService.stopPlayback(this.context);
        }

        if (finishService) {
            this.stopService(new Intent(this, MurattalService.class));
        }

        this.progressSeekBar.setProgress(0);
        (new ActivityPlayer.RefreshSongTimeAsyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        this.updatePlayIcon();
        this.resetTrackLabels();
    }

    private final boolean hasStoragePermission() {
        // From API 30 this check always passes. Below it, WRITE_EXTERNAL_STORAGE must be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? true : ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a toast when media volume is below 5% of its maximum. Example: 0 of 15 gives 0% and
     * warns, while 1 of 15 gives about 6.7% and does not. Float division keeps 1/15 from
     * truncating to 0. A maximum of 0 yields NaN, which fails the comparison, so no toast appears.
     */
    private final void warnIfLowVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumePercent = (float) volume / (float) maxVolume * 100.0F;
        float threshold = 5.0F;

        if (volumePercent < threshold) {
            App.showToast(this.context, this.getResources().getString(R.string.low_media_volume));
        }
    }

    /**
     * Non-cancelable prompt shown from onCreate when storage access is missing. Retry requests the
     * permission again, and the negative button finishes the activity, so setup never runs without
     * the permission.
     */
    private final void showStoragePermissionDialog() {
        (new AlertDialog.Builder(this).setIcon(R.drawable.ic_reset)
                .setTitle(this.getString(R.string.permission_title))
                .setCancelable(false)
                .setMessage(this.getResources().getString(R.string.storage_permission_message))
                .setPositiveButton(this.getResources().getString(R.string.storage_permission_positive), (di, i) -> onStoragePermissionRetry(di, i))
                .setNegativeButton(this.getResources().getString(R.string.storage_permission_negative), (di, i) -> onStoragePermissionCancel(di, i))).show();
    }

    /**
     * Dismisses the loading dialog only while the activity is not finishing and the dialog exists
     * and is showing.
     */
    private final void dismissLoadingDialog() {
        if (!this.isFinishing()) {
            Dialog dialog = this.loadingDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    // Offers the in-app review at most once every two days.
    private final void promptReviewIfDue() {
        // The first call stores the current time, so the check below yields almost zero and no
        // review is offered on first launch.
        if (!preferences.contains("firstInstallTime")) {
            long currentTime = System.currentTimeMillis();
            preferences.edit().putLong("firstInstallTime", currentTime).apply();
        }

        long firstInstallTime = preferences.getLong("firstInstallTime", 0L);
        // 172800000 ms is 48 hours. With a stored time of hour 0, a call at hour 47 does nothing
        // and a call at hour 48 qualifies.
        if (System.currentTimeMillis() - firstInstallTime >= 172800000L) {
            // The timestamp is reset before the review is requested, so the next offer waits
            // another 48 hours even if the request fails.
            preferences.edit().putLong("firstInstallTime", System.currentTimeMillis()).apply();
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> this.onReviewFlowComplete(reviewManager, task));
        }
    }

    /**
     * Builds the screen once storage access is available, either from onCreate or after the
     * permission is granted. It makes sure the playlist file exists in the mp3 folder, calls
     * App.loadPlaylistIndex, wires every control and fills the list. It then syncs the title and
     * the play and repeat icons, starts the remote config check when it is due, and runs the
     * review check.
     */
    private final void setupViews() {
        File playlistFile = new File(App.getMp3Dir(this.context) + "daftar_mp3_versi2.txt");
        // Only a missing file is copied from assets, so an existing copy in the mp3 folder is kept
        // as is.
        if (!playlistFile.exists()) {
            App.copyAssetToStorage(this.context, "daftar_mp3_versi2.txt");
        }

        App.loadPlaylistIndex(this);
        View foundView = this.findViewById(R.id.repeatView);
        this.repeatButton = (AppCompatImageButton) foundView;
        this.repeatButton.setOnClickListener((variant) -> {
            this.cycleRepeatMode(variant);
        });

        foundView = this.findViewById(R.id.nowPlayingView);
        this.nowPlayingView = (AppCompatTextView) foundView;
        foundView = this.findViewById(R.id.progressSeekBar);
        this.progressSeekBar = (AppCompatSeekBar) foundView;
        this.progressSeekBar.setProgress(0);
        // Seeking is done entirely in onProgressTouch, which consumes every touch.
        this.progressSeekBar.setOnTouchListener((view, event) -> {
            return this.onProgressTouch(view, event);
        });

        foundView = this.findViewById(R.id.elapsedTimeView);
        this.elapsedTimeView = (AppCompatTextView) foundView;
        foundView = this.findViewById(R.id.trackNameView);
        this.trackNameView = (AppCompatTextView) foundView;

        foundView = this.findViewById(R.id.prevView);
        AppCompatImageButton prevButton = (AppCompatImageButton) foundView;
        prevButton.setOnClickListener((variant) -> {
            this.onPreviousClicked(variant);
        });

        foundView = this.findViewById(R.id.playView);
        this.playButton = (AppCompatImageButton) foundView;
        this.playButton.setOnClickListener((variant) -> {
            this.onPlayPauseClicked(variant);
        });

        foundView = this.findViewById(R.id.nextView);
        AppCompatImageButton nextButton = (AppCompatImageButton) foundView;
        nextButton.setOnClickListener((variant) -> {
            this.onNextClicked(variant);
        });

        foundView = this.findViewById(R.id.stopView);
        AppCompatImageButton stopButton = (AppCompatImageButton) foundView;
        stopButton.setOnClickListener((variant) -> {
            this.onStopClicked(variant);
        });

        List<RowItem> rowItems = new ArrayList<>();

        // Rows are built by index from three lists, so getTitles and getSubtitles must hold at
        // least as many entries as getFileNames, or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < App.getFileNames().size(); ++i) {
            rowItems.add(new RowItem(App.getFileNames().get(i),
                    App.getTitles().get(i),
                    App.getSubtitles().get(i)));
        }

        foundView = this.findViewById(android.R.id.list);
        this.songListView = (ListView) foundView;
        this.rowAdapter = new RowAdapter(this, R.layout.list_item, rowItems);
        this.songListView.setAdapter(this.rowAdapter);
        this.songListView.setOnItemClickListener(this);
        // Scrolls to the stored selection only after the adapter is set, since the list has no
        // rows before that.
        this.scrollToSelected();
        this.refreshNowPlayingTitle();
        this.updatePlayIcon();
        this.updateRepeatIcon();
        SharedPreferences prefs = preferences;
        // A missing timestamp reads as 0, so the first run always passes the check below.
        long lastUpdateTime = prefs.getLong("lastUpdateTime", 0L);
        // Remote config is refreshed at most every three days.
        long lastCheckInterval = 259200000L;
        long currentTime = System.currentTimeMillis();

        // Example: a check stored on day 10 is due again only after day 13. serverCheckThread
        // writes the timestamp only after a successful parse, so a failed check is retried on the
        // next setup.
        if (lastUpdateTime + lastCheckInterval < currentTime) {
            // The Handler is created here on the main thread, so runnables the background thread
            // posts to it run on the main thread, where dialogs may be shown.
            handler = new Handler();
            // A Thread can be started only once, and a second start on this field would throw
            // IllegalThreadStateException. This line must therefore be reached at most once per
            // activity instance.
            this.serverCheckThread.start();
        }

        this.promptReviewIfDue();
    }

    /**
     * On API 33 and up, checks the runtime POST_NOTIFICATIONS grant. Below that there is no
     * runtime grant, so it checks whether notifications are enabled for the app.
     */
    private final boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        } else {
            try {
                NotificationManagerCompat compat = NotificationManagerCompat.from(this);
                return compat.areNotificationsEnabled();
            } catch (Exception e) {
                // If the lookup throws, notifications are assumed enabled, so playback is not
                // blocked.
                return true;
            }
        }
    }

    /**
     * Resets the elapsed time to 0:00 and shows the subtitle of the stored selection as the track
     * name.
     */
    private final void resetTrackLabels() {
        int selectedIndex = preferences.getInt("mp3Selected", 0);
        elapsedTimeView.setText("0:00");

        try {
            trackNameView.setText(App.getSubtitles().get(selectedIndex));
        } catch (NullPointerException e) {
            trackNameView.setText("0:00");
        }
    }

    private final void onStoragePermissionRetry(DialogInterface di, int i) {
        this.requestStoragePermission();
    }

    private final void onStoragePermissionCancel(DialogInterface di, int i) {
        this.finish();
    }

    /**
     * Continues the review request: only a successful request yields a ReviewInfo to launch the
     * flow with, and a failed one is silently ignored.
     */
    private final void onReviewFlowComplete(ReviewManager reviewManager, Task task) {
        if (task.isSuccessful()) {
            final Object reviewInfo = task.getResult();
            Task flow = reviewManager.launchReviewFlow(this, (ReviewInfo) reviewInfo);

            flow.addOnCompleteListener((task2) -> {
            });
        }

    }

    /**
     * Cycles the stored repeat mode semua → satu → mati → semua, showing a matching toast, then
     * redraws the icon. An unset value counts as semua, so the first tap stores satu.
     */
    private final void cycleRepeatMode(View view) {
        SharedPreferences prefs = preferences;
        SharedPreferences.Editor editor = prefs.edit();
        String repeatStatus = prefs.getString("repeatStatus", "semua");

        // A stored value outside the three cases stays unchanged, and the icon update below then
        // leaves the icon as it was.
        switch (repeatStatus) {
            case "mati":
                editor.putString("repeatStatus", "semua");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_all_info));
                break;

            case "satu":
                editor.putString("repeatStatus", "mati");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_off_info));
                break;

            case "semua":
                editor.putString("repeatStatus", "satu");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_one_info));
                break;
        }

        this.updateRepeatIcon();
    }

    /**
     * Seeks only while the service state is PLAYING or PAUSE, mapping the touch x position to a
     * fraction of the bar width. Example: a touch at x 150 on a 300 px bar with max 240000 gives
     * ratio 0.5 and progress 120000.
     */
    private final boolean onProgressTouch(View view, MotionEvent event) {
        boolean isPlaying = MurattalService.playerState.equals("PLAYING");

        if (isPlaying || MurattalService.playerState.equals("PAUSE")) {
            float xPos = event.getX();
            float viewWidth = (float) view.getWidth();
            double ratio = (double) xPos / viewWidth;

            int maxValue = ((SeekBar) view).getMax();

            progressSeekBar.setProgress((int) (ratio * maxValue));
            // The value is read back from the bar because setProgress clamps it to 0..max. A touch
            // past either end therefore seeks to the start or the end, not out of range.
            MurattalService.seekPlayback(context, progressSeekBar.getProgress());
        }

        // Returning true consumes every event, so the SeekBar's own drag handling never runs and
        // the thumb moves only through the code above.
        return true;
    }

    private final void onPreviousClicked(View view) {
        this.selectPreviousSong();
        this.refreshNowPlayingTitle();
    }

    private final void onPlayPauseClicked(View view) {
        this.togglePlayPause();
    }

    private final void onNextClicked(View view) {
        this.selectNextSong();
        this.refreshNowPlayingTitle();
    }

    /**
     * The only caller that passes true, so besides stopping the track it also stops
     * MurattalService.
     */
    private final void onStopClicked(View view) {
        stopPlayback(true);
    }

    /**
     * Receives the result of the POST_NOTIFICATIONS request. A grant retries playSelectedSong,
     * which now passes its permission check; a denial points the user to the notification
     * settings.
     */
    private final void handleNotificationCheck(Boolean granted) {
        if (granted) {
            playSelectedSong();
        } else {
            showNotificationSettingsDialog();
        }
    }

    /**
     * Opens this app's store page through a market: URI. If no app handles it, startActivity
     * throws ActivityNotFoundException and a toast is shown instead.
     */
    private final void openPlayStore(DialogInterface di, int i) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            App.showToast(this, "Google Play Store not found.");
        }
    }

    /**
     * Non-cancelable prompt posted by serverCheckThread. The positive button opens the store page,
     * and the negative one just closes the dialog.
     */
    private final void showUpdateDialog() {
        (new AlertDialog.Builder(this).setIcon(R.drawable.ic_reset)
                .setTitle(this.getString(R.string.update_title))
                .setCancelable(false)
                .setMessage(this.getString(R.string.app_update_message))
                .setPositiveButton(this.getString(R.string.app_update_positive_button), (di, i) -> {
                    this.openPlayStore(di, i);
                })
                .setNegativeButton(this.getString(R.string.app_update_negative_button), (di, i) -> {
                    di.dismiss();
                })).show();
    }

    /**
     * Opens this app's system details page so a denied storage permission can be granted by hand,
     * then finishes the activity. The flags start settings in a new task that is kept out of
     * history and the recents list.
     */
    private final void openAppSettings(DialogInterface di, int i) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
        intent.setData(packageUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(intent);
        this.finish();
    }

    private final void closeActivity(DialogInterface di, int i) {
        this.finish();
    }

    /**
     * Cancel handler of the loading dialog; like dismissLoadingDialog, it dismisses only a showing
     * dialog while the activity is not finishing.
     */
    private final void onLoadingCancelled(DialogInterface di) {
        if (!this.isFinishing()) {
            Dialog dialog = this.loadingDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Opens the app notification settings. From API 26 the package goes in the EXTRA_APP_PACKAGE
     * key; below that, the package and uid go in the app_package and app_uid extras. The dialog is
     * dismissed after the screen is launched.
     */
    private final void openNotificationSettings(DialogInterface di, int i) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", BuildConfig.APPLICATION_ID);
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", BuildConfig.APPLICATION_ID);
            ApplicationInfo appInfo = this.context.getApplicationInfo();
            int uid = appInfo.uid;
            intent.putExtra("app_uid", uid);
        }

        this.startActivity(intent);
        di.dismiss();
    }

    /**
     * Smoothly scrolls the list to the stored selection, or to the first row when none is stored.
     * It needs songListView, so it must run after setupViews.
     */
    private final void scrollToSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selectedIndex = preferences.getInt("mp3Selected", 0);
        songListView.smoothScrollToPosition(selectedIndex);
    }

    /**
     * Pauses rather than stops: it asks MurattalService to pause, then redraws the play icon.
     */
    private final void stopSong() {
        MurattalService.pausePlayback(context);
        updatePlayIcon();
    }

    /**
     * Only the exact state PLAYING pauses. Any other state, PAUSE included, goes through
     * playSelectedSong with its permission and download checks.
     */
    private final void togglePlayPause() {
        final boolean playing = MurattalService.playerState.equals("PLAYING");

        if (playing) {
            stopSong();
        } else {
            playSelectedSong();
        }
    }

    /**
     * Shows the pause icon while PLAYING and the play icon for any other state.
     */
    private final void updatePlayIcon() {
        if (MurattalService.playerState.equals("PLAYING")) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Maps semua, satu and mati to the repeat-all, repeat-one and repeat-off icons; an unknown
     * value leaves the current image.
     */
    private final void updateRepeatIcon() {
        String repeat = preferences.getString("repeatStatus", "semua");
        switch (repeat) {
            case "mati":
                repeatButton.setImageResource(R.drawable.ic_repeat_off);
                break;

            case "satu":
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                break;

            case "semua":
                repeatButton.setImageResource(R.drawable.ic_repeat);
                break;
        }
    }

    /**
     * Notifies the adapter so the list rebinds its rows, then shows the file name at the stored
     * selection as the now-playing text.
     */
    private final void refreshNowPlayingTitle() {
        rowAdapter.notifyDataSetChanged();

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        boolean hasFiles = !App.getFileNames().isEmpty();

        // With an empty file list get is skipped, and the label keeps its old text.
        if (hasFiles) {
            int selectedIndex = preferences.getInt("mp3Selected", 0);
            String title = App.getFileNames().get(selectedIndex);
            nowPlayingView.setText(title);
        }
    }

    /**
     * On API 33 and up, asks at runtime through permissionLauncher, whose result lands in
     * handleNotificationCheck. Older releases have no runtime prompt, so the settings dialog is
     * shown directly.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        } else {
            showNotificationSettingsDialog();
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult under permissionRequestCode. API 30 and up
     * ask for read access; older releases ask for write access, the same permission
     * hasStoragePermission checks there.
     */
    private final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] readPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, readPermissions, permissionRequestCode);
        } else {
            String[] writePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, writePermissions, permissionRequestCode);
        }

    }

    /**
     * Advances the selection, wrapping past the last track to the first. Example: with 10 files,
     * index 3 becomes 4, while index 9 becomes 10, which equals the size and so turns into 0. It
     * then restarts playback and scrolls, as selectPreviousSong does.
     */
    private final void selectNextSong() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        int currentSelection = preferences.getInt("mp3Selected", 0);
        int nextSelection = currentSelection + 1;

        if (nextSelection == App.getFileNames().size()) {
            nextSelection = 0;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mp3Selected", nextSelection);
        editor.apply();

        stopPlayback(false);
        playSelectedSong();
        scrollToSelected();
    }

    /**
     * Fetches remote config off the main thread. When the device is online it parses the JSON
     * body, stores the two server strings and the check time, and may post the update dialog to
     * the main thread through handler. Any exception is caught and logged, and one raised while
     * parsing leaves the stored values unchanged.
     */
    private final Thread serverCheckThread = new Thread() {

        @Override
        public void run() {
            if (App.isNetworkConnected(context)) {
                String response = UrlReader.read("https://api.remote-config.example/remoteconfig/androidOthers?success=true");

                // A null response skips the update entirely, so lastUpdateTime stays old and the
                // next setup tries again.
                if (response != null) {
                    try {
                        SharedPreferences.Editor editor = preferences.edit();
                        JSONObject json = new JSONObject(response);

                        int versionCode = json.getInt("com.example.murattal.ahmadsaud");
                        String serverOne = json.getString("server_satu_mtj");
                        String serverTwo = json.getString("server_dua_mtj");
                        long currentTime = System.currentTimeMillis();

                        // All three keys are parsed before anything is written. A body missing any
                        // of them throws JSONException, and nothing is stored.
                        editor.putLong("lastUpdateTime", currentTime);
                        editor.putString("server_satu_mtj", serverOne);
                        editor.putString("server_dua_mtj", serverTwo);
                        editor.apply();

                        int runningVersion = BuildConfig.VERSION_CODE;

                        // The remote value is compared with the running build's version code. The
                        // dialog is posted only while this activity is not finishing.
                        if (versionCode > runningVersion
                                && !isFinishing()) {
                            // Posted rather than called, because dialogs must be shown from the
                            // main thread and this code runs on a background one.
                            handler.post(updateDialogTask);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread through handler and shows the update dialog.
     */
    private final Runnable updateDialogTask = () -> {
        this.showUpdateDialog();
    };
    /**
     * Tags storage permission requests so onRequestPermissionsResult can tell their results apart.
     */
    private final int permissionRequestCode = 211;
    /**
     * Registered in a field initializer, during construction, because registerForActivityResult
     * must be called before the activity reaches STARTED. Each result is a single Boolean grant,
     * passed to handleNotificationCheck.
     */
    private final ActivityResultLauncher<String> permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            result -> handleNotificationCheck(result));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.context = this;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.permissionLayout = this.findViewById(R.id.permissionLayout);
        // Without storage access nothing is set up: the permission dialog appears, and the
        // permission layout stays hidden until onRequestPermissionsResult shows it again after a
        // grant.
        if (this.hasStoragePermission()) {
            this.setupViews();
        } else {
            this.showStoragePermissionDialog();
            this.permissionLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Clears resumed so polling loops end after their current sleep, then unregisters all three
     * receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.resumed = false;
        this.unregisterReceiver(songChangedReceiver);
        this.unregisterReceiver(repeatChangedReceiver);
        this.unregisterReceiver(playbackStateReceiver);
    }

    /**
     * Plays the tapped row unless it is already selected; in that case nothing restarts, and only
     * the time display, play icon and title are refreshed. Example: with row 2 selected, tapping
     * row 5 stops playback if it is playing, stores 5 and starts it, while tapping row 2 again
     * leaves playback as it is.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (this.preferences == null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        SharedPreferences prefs = this.preferences;
        int selectedIndex = prefs.getInt("mp3Selected", 0);

        if (selectedIndex != position) {
            if (MurattalService.playing) {
                MurattalService.stopPlayback(this.context);
            }

            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putInt("mp3Selected", position);
            editor.apply();
            this.playSelectedSong();
        }

        (new ActivityPlayer.RefreshSongTimeAsyncTask())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        this.updatePlayIcon();
        this.refreshNowPlayingTitle();
    }

    /**
     * Handles the three menu entries and passes anything else to the superclass. Share sends a
     * plain-text message containing this app's store link through a chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_rate_me) {
            App.openAppOnStore(this);
            return true;
        } else if (id == R.id.menu_other_apps) {
            App.openPublisherOnStore(this);
            return true;
        } else if (id == R.id.menu_share_apps) {
            String playStoreUrl = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
            Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
            messageIntent.setType("text/plain");
            // The store URL is passed as the format argument of share_apps_message.
            String shareMessage = this.getString(R.string.share_apps_message, playStoreUrl);
            messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            this.startActivity(Intent.createChooser(
                    messageIntent, getResources().getString(R.string.share_applications)));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the storage request from requestStoragePermission. A grant makes the permission
     * layout visible again and runs setupViews; a denial shows a non-cancelable dialog that leads
     * to the app's settings or closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            // An empty result from an interrupted request counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.permissionLayout.getVisibility() == View.GONE) {
                    this.permissionLayout.setVisibility(View.VISIBLE);
                }

                this.setupViews();
            } else {
                (new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_reset)
                        .setTitle(this.getString(R.string.permission_title))
                        .setMessage(this.getString(R.string.storage_permission_denied))
                        .setCancelable(false)
                        .setPositiveButton(this.getString(R.string.app_info), (dialog, which) -> {
                            this.openAppSettings(dialog, which);
                        }).setNegativeButton(this.getString(R.string.storage_permission_negative),
                                (dialog, which) -> this.closeActivity(dialog, which))).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the refresh task below starts, since that task's loop runs only while this is
        // true.
        this.resumed = true;
        if (this.preferences == null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Registered on the first resume only, as onDestroy unregisters them once.
        if (!this.receiversRegistered) {
            if (this.songChangedReceiver != null) {
                IntentFilter filter = new IntentFilter("aBP" + BuildConfig.APPLICATION_ID);
                // onDestroy unregisters all three receivers, so it relies on this having run.
                ContextCompat.registerReceiver(this, this.songChangedReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            }

            if (this.repeatChangedReceiver != null) {
                IntentFilter filter = new IntentFilter("aBR" + BuildConfig.APPLICATION_ID);
                ContextCompat.registerReceiver(this, this.repeatChangedReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            }

            if (this.playbackStateReceiver != null) {
                IntentFilter filter = new IntentFilter("aBD" + BuildConfig.APPLICATION_ID);
                ContextCompat.registerReceiver(this, this.playbackStateReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            }
            this.receiversRegistered = true;
        }

        // Checks storage access as onCreate does, which API 30 and up always have. The time
        // refresh and scroll happen only when it is granted and the playlist file exists.
        boolean hasWritePermission = this.hasStoragePermission();
        String playlistFileName = "daftar_mp3_versi2.txt";

        if (hasWritePermission) {
            File playlistFile = new File(App.getMp3Dir(this) + playlistFileName);

            if (playlistFile.exists()) {
                (new ActivityPlayer.RefreshSongTimeAsyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                this.scrollToSelected();
            }
        }

    }

    /**
     * Starts the stored track once notification access is confirmed. Without access it runs the
     * permission flow instead, which on API 33 and up calls back here after a grant. With access
     * it warns on low volume and starts MurattalService, as a foreground service on API 26 and up.
     */
    public void playSelectedSong() {
        if (!this.hasNotificationPermission()) {
            this.requestNotificationPermission();
        } else {
            this.warnIfLowVolume();
            if (this.preferences == null) {
                this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            }

            SharedPreferences prefs = this.preferences;
            int selectedIndex = prefs.getInt("mp3Selected", 0);
            Intent serviceIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceIntent = new Intent(this, MurattalService.class);
                this.startForegroundService(serviceIntent);
            } else {
                serviceIntent = new Intent(this, MurattalService.class);
                this.startService(serviceIntent);
            }

            String fileName = App.getFileNames().get(selectedIndex);
            // A downloaded file plays at once. Otherwise, when online, CheckServerTask probes the
            // primary server URL joined with the track's remote path and starts playback once a
            // server is chosen; offline, only a toast appears.
            if (App.isFileDownloaded(this.context, fileName)) {
                MurattalService.startPlayback(this.context);
                // The refresh task writes playback positions as progress, so the bar's max is set
                // to the track duration.
                this.progressSeekBar.setMax(MurattalService.getTrackDuration());
                (new ActivityPlayer.RefreshSongTimeAsyncTask())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                this.updatePlayIcon();
            } else if (App.isNetworkConnected(this.context)) {
                (new ActivityPlayer.CheckServerTask())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                App.getPrimaryServerUrl(this.context) + App.getRemotePaths().get(selectedIndex));
            } else {
                App.showToast(this.context, this.context.getString(R.string.no_internet));
            }

        }
    }

    /**
     * On each broadcast that carries extras, restarts the time refresh, redraws the play icon and
     * sends the status broadcast; a broadcast without extras is ignored.
     */
    public BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                (new ActivityPlayer.RefreshSongTimeAsyncTask()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                updatePlayIcon();
                sendStatusBroadcast();
            }
        }
    };
    /**
     * Refreshes the now-playing title on each broadcast with extras. When its repeatStatus extra
     * is semua and resumed is true, it also scrolls the list to the selection.
     */
    public BroadcastReceiver repeatChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String repeatValue = extras.getString("repeatStatus");
                if (repeatValue != null && repeatValue.equals("semua") && resumed) {
                    ActivityPlayer.this.scrollToSelected();
                }
                refreshNowPlayingTitle();
            }
        }
    };
    /**
     * Shows the loading dialog when the boolean extra what is true and dismisses it otherwise.
     * getBoolean returns false for an absent key, so a bundle without it dismisses.
     */
    public BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("what")) {
                    showLoadingDialog();
                } else {
                    dismissLoadingDialog();
                }

            }
        }
    };

    /**
     * Probes a track URL with a GET on a pool thread and shows a spinner meanwhile. It stores the
     * primary server when the probe answers HTTP 200 and the secondary one otherwise, then starts
     * playback.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckServerTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... url) {
            boolean serverAvailable = false;
            HttpURLConnection connection = null;

            try {
                // Only the first argument is used; playSelectedSong passes exactly one URL.
                connection = (HttpURLConnection) new URL(url[0]).openConnection();
                connection.setRequestMethod("GET");
                // Timeouts are in milliseconds: 10 s to connect and 15 s to read, so a silent
                // server fails the probe after these limits instead of holding the task.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setUseCaches(true);
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();
                // Only 200 counts. A 404, a 500 or a redirect ending in any other status selects
                // the secondary server.
                serverAvailable = responseCode == HttpURLConnection.HTTP_OK;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                serverAvailable = false;
            } catch (IOException e) {
                e.printStackTrace();
                serverAvailable = false;
            } catch (Exception e) {
                e.printStackTrace();
                serverAvailable = false;
            } finally {
                // Every exception path leaves serverAvailable false, and the connection is closed
                // in all cases.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return serverAvailable;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the probe starts. Back can still dismiss it, since
            // only outside touches are blocked.
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogStyle);
            String message = getString(R.string.checking_server_message);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean serverAvailable) {
            // When the activity is finishing, nothing is stored and playback is not started.
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Example: a 200 from the primary stores getPrimaryServerUrl, while a timeout
                // stores getSecondaryServerUrl, under serverSelected.
                String selectedServer = serverAvailable
                        ? App.getPrimaryServerUrl(context)
                        : App.getSecondaryServerUrl(context);

                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("serverSelected", selectedServer);
                editor.apply();

                // Playback starts only after serverSelected has been written.
                MurattalService.startPlayback(context);
            }
        }
    }

    /**
     * Keeps the time label and seek bar in step with playback. Every call site launches a new
     * instance on the thread pool, and each instance loops on its own.
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshSongTimeAsyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Publishes the position once a second while the service reports playing and resumed
            // is true; the condition is re-checked after every sleep.
            while (MurattalService.playing && resumed) {
                int currentPosition = MurattalService.getPlaybackPosition();
                publishProgress(currentPosition);
                SystemClock.sleep(1000L);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                if (MurattalService.playing) {
                    int currentPosition = values[0];
                    TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                    // Example: 65000 ms gives 1 minute and 65 % 60 = 5 seconds, which takes the
                    // padded branch and shows 1:05; 75000 ms shows 1:15.
                    int seconds = (int) (timeUnit.toSeconds(currentPosition) % 60);

                    if (seconds > 9) {
                        String timeText = timeUnit.toMinutes(currentPosition) + ":" + seconds;
                        elapsedTimeView.setText(timeText);
                    } else {
                        String timeText = timeUnit.toMinutes(currentPosition) + ":0" + seconds;
                        elapsedTimeView.setText(timeText);
                    }

                    progressSeekBar.setProgress(currentPosition);
                } else {
                    // Reached when MurattalService.playing is false as the value is displayed,
                    // showing progress as a percentage. Example: max 200000 gives a divisor of
                    // 2000, so position 50000 shows 25%. A max under 100 makes the divisor 0, and
                    // the ArithmeticException is caught below.
                    int progressPercent = values[0] / (progressSeekBar.getMax() / 100);
                    String percentText = progressPercent + "%";
                    elapsedTimeView.setText(percentText);
                    progressSeekBar.setProgress(values[0]);
                }
            } catch (ArithmeticException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every tick, so the title follows a selection changed elsewhere.
            refreshNowPlayingTitle();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the loop. While playing, it shows the current time,
            // the track subtitle and the position, and sets the duration as the bar max; otherwise
            // it resets the labels and the bar.
            if (MurattalService.playing) {
                int currentPosition = MurattalService.getPlaybackPosition();
                int duration = MurattalService.getTrackDuration();
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                int seconds = (int) (timeUnit.toSeconds(currentPosition) % 60);

                if (seconds > 9) {
                    String timeText = timeUnit.toMinutes(currentPosition) + ":" + seconds;
                    elapsedTimeView.setText(timeText);
                } else {
                    String timeText = timeUnit.toMinutes(currentPosition) + ":0" + seconds;
                    elapsedTimeView.setText(timeText);
                }

                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }

                int selectedIndex = preferences.getInt("mp3Selected", 0);
                String trackName = App.getSubtitles().get(selectedIndex);
                trackNameView.setText(trackName);

                progressSeekBar.setProgress(currentPosition);
                progressSeekBar.setMax(duration);
            } else {
                resetTrackLabels();
                progressSeekBar.setProgress(0);
            }
        }
    }
}

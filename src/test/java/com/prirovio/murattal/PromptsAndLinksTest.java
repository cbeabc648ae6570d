/*
 * Tests of the prompts and links around playback: the review timing, the options menu's store and
 * share intents, the notification-permission request, the low media-volume toast, and the
 * storage-permission gate below API 30. Permission results are delivered by calling
 * onRequestPermissionsResult directly with shadow-granted or denied permissions.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 13, 14, 15 and the low-volume warning. */
public class PromptsAndLinksTest extends HostedAppCase {
    /**
     * Permission names written as strings, the same ones HostedAppCase grants.
     */
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call checks a different
     * intent.
     */
    private String startedData() {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void theReviewIsRequestedTwoDaysAfterTheFirstStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With no stored first-install time, start() has to record it.
        prefs.edit().remove("firstInstallTime").apply();
        long before = System.currentTimeMillis();
        start();
        long firstInstall = prefs.getLong("firstInstallTime", 0);
        // The stored time was taken during start(), so it is not before the time read just before.
        assertTrue(firstInstall >= before);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 172,800,000 ms is 48 hours, two days; the stored time is moved back by that much so the
        // review becomes due.
        prefs.edit().putLong("firstInstallTime", firstInstall - 172_800_000L).apply();
        start();
        idle();
        // The review start moves the stored time back up to at least its earlier value.
        assertTrue(prefs.getLong("firstInstallTime", 0) >= firstInstall);
        // No review happens through an activity intent in either case.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOptionsMenuRatesListsOtherAppsAndShares() {
        start();
        // A PopupMenu serves only to get an empty Menu for the activity to inflate its options
        // into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.playView)).getMenu();
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_rate_me));
        // Each selection starts an activity at once; startedData pops the intents in order.
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, startedData());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_other_apps));
        assertEquals("market://search?q=pub:Example Studio&c=apps", startedData());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_share_apps));
        // Share goes through a chooser whose EXTRA_INTENT carries the message with the store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share_applications), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_apps_message, "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // From here startActivity throws when no activity resolves the intent, so the store link
        // falls back to a toast.
        shadowOf(app).checkActivities(true);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_rate_me));
        assertEquals("Google Play Store not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingAsksForTheNotificationPermission() throws Exception {
        download("001.mp3");
        shadowOf(app).denyPermissions(NOTIFICATIONS);
        start();

        click(R.id.playView);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; after the refusal nothing plays.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        idle();
        assertEquals("INIT", MurattalService.playerState);
        // The positive button opens the app's notification settings for this package.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(BuildConfig.APPLICATION_ID, settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        start(); // the refusal above was answered by hand, so that screen still counts its request open
        click(R.id.playView);
        request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        // 0 is PERMISSION_GRANTED; the permission is granted in the shadow first, so the check the
        // activity makes next passes and playback starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        idle();
        assertEquals("PLAYING", MurattalService.playerState);
    }

    @Test
    public void playingWithTheMediaVolumeBelowFivePercentWarns() throws Exception {
        download("001.mp3");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume 0 on the music stream is below 5 % of any maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        start();

        click(R.id.playView);
        assertEquals(app.getString(R.string.low_media_volume), ShadowToast.getTextOfLatestToast());
        // The warning is a toast only: playback still starts.
        assertEquals("PLAYING", MurattalService.playerState);
    }

    @Test
    public void belowApi30TheListWaitsForTheStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 through reflection; the finally block restores it for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            start();
            View content = activity.findViewById(R.id.permissionLayout);
            // Until storage permission is given, the content stays hidden and an explanation
            // dialog is shown.
            assertEquals(View.GONE, content.getVisibility());
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(STORAGE, request.requestedPermissions[0]);

            // The refusal is delivered with request code 211 and -1 (PERMISSION_DENIED).
            activity.onRequestPermissionsResult(211, request.requestedPermissions, new int[] {-1});
            idle();
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getData().toString());
            // The dialog's positive button opens this app's details in settings and finishes the
            // activity.
            assertTrue(activity.isFinishing());

            start();
            shadowOf(app).grantPermissions(STORAGE);
            // With the permission granted, the result shows the content at once and selects the
            // first track, 001.mp3.
            activity.onRequestPermissionsResult(211, new String[] {STORAGE}, new int[] {0});
            assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
            assertEquals("001.mp3", text(R.id.nowPlayingView));
        } finally {
            // Restored even when an assertion fails, so no other test sees API 29.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

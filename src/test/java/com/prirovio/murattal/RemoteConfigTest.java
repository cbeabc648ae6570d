/*
 * Tests of the remote-config check against a local FolderHttpServer that serves a temporary
 * folder. Every https URL the app opens is rewritten to that server, and the JSON config is
 * written as a file under it. Each test sets lastUpdateTime to choose whether a check is due,
 * waits on the activity's check thread through reflection, then checks the stored server URLs,
 * lastUpdateTime and any update dialog.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import server.FolderHttpServer;

/** Job 12: the remote-config check, its URL routed to the stand-in on this machine. */
public class RemoteConfigTest extends HostedAppCase {
    private static volatile String configServer;

    static {
        // every https URL of the app goes to the stand-in
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // The path and query of the original URL are appended to the local server's base
                // URL, so the host part is dropped.
                return new URL(configServer + url.getFile()).openConnection();
            }
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FolderHttpServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        // Serves files from the test's temporary folder; the config answer is placed there by
        // answer().
        server = new FolderHttpServer(folder.getRoot());
        configServer = server.url();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void answer(String json) throws IOException {
        // The check asks for this path, which maps to this file under the folder root.
        File config = new File(folder.getRoot(), "remoteconfig/androidOthers");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), json.getBytes("UTF-8"));
    }

    private void startAndWaitForTheCheck() throws Exception {
        start();
        // The check thread is private, so it is read through reflection; a thread still NEW means
        // no check was started and there is nothing to wait for.
        java.lang.reflect.Field check = ActivityPlayer.class.getDeclaredField("serverCheckThread");
        check.setAccessible(true);
        Thread thread = (Thread) check.get(activity);
        if (thread.getState() != Thread.State.NEW) {
            // Waits up to 10 s of real time for the check to finish before the looper runs its
            // results.
            thread.join(10_000);
        }
        idle();
    }

    @Test
    public void aDueCheckStoresTheServersAndOffersANewerVersion() throws Exception {
        answer("{\"com.example.murattal.ahmadsaud\": 55, \"server_satu_mtj\": \"http://one.test/m\", \"server_dua_mtj\": \"http://two.test/m\"}");
        long before = System.currentTimeMillis();
        // 259,200,001 ms is three days plus 1 ms, so the check is just due.
        prefs.edit().putLong("lastUpdateTime", before - 259_200_001L).apply();

        startAndWaitForTheCheck();

        // Both stored server URLs get "/AS/" appended to the value from the JSON.
        assertEquals("http://one.test/m/AS/", App.getPrimaryServerUrl(app));
        assertEquals("http://two.test/m/AS/", App.getSecondaryServerUrl(app));
        // A completed check stores the time it ran.
        assertTrue(prefs.getLong("lastUpdateTime", 0) >= before);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // Version 55 is above the running version, so an update dialog is shown and its positive
        // button opens the store page.
        press(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID,
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void nothingIsStoredBeforeThreeDaysOrFromAJsonThatLacksAKey() throws Exception {
        answer("{\"com.example.murattal.ahmadsaud\": 55, \"server_satu_mtj\": \"http://one.test/m\"}");
        // 259,000,000 ms is under three days (259,200,000 ms), so no check runs and no dialog
        // shows.
        long notDue = System.currentTimeMillis() - 259_000_000L;
        prefs.edit().putLong("lastUpdateTime", notDue).apply();
        startAndWaitForTheCheck();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // 0 makes the check due, but the JSON lacks server_dua_mtj: nothing is stored,
        // lastUpdateTime stays 0 and no dialog shows.
        prefs.edit().putLong("lastUpdateTime", 0).apply();
        startAndWaitForTheCheck();
        assertEquals(false, prefs.contains("server_satu_mtj"));
        assertEquals(0, prefs.getLong("lastUpdateTime", -1));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVersionNotAboveTheRunningOneOffersNoUpdate() throws Exception {
        // Version 54 does not exceed the running version, so the check stores the servers but
        // offers no update.
        answer("{\"com.example.murattal.ahmadsaud\": 54, \"server_satu_mtj\": \"http://one.test/m\", \"server_dua_mtj\": \"http://two.test/m\"}");
        prefs.edit().putLong("lastUpdateTime", 0).apply();

        startAndWaitForTheCheck();

        assertEquals("http://two.test/m/AS/", App.getSecondaryServerUrl(app));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}

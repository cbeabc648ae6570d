/*
 * Holds app-wide state and helpers: onCreate creates four parallel string lists, loadPlaylistIndex
 * fills them from a '|'-separated index file in the mp3 directory, and the getters hand out those
 * same lists for callers to index by one shared position. The storage root is picked by SDK level,
 * and getMp3Dir appends "/mp3/" to it. Each time the root is resolved, the mp3 subdirectory is
 * also created. Other helpers open store pages, show toasts, build server base URLs from
 * preferences with fixed defaults, and check connectivity. onCreate has to run before
 * loadPlaylistIndex or any getter is used, because the lists are null until then.
 */
package com.prirovio.murattal;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class App extends Application {

    /**
     * Parallel lists: position i in each describes the same track, because loadPlaylistIndex
     * appends to all four together for each accepted line.
     */
    private static ArrayList<String> titles, subtitles, fileNames, remotePaths;

    public static void openPublisherOnStore(Context pContext) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("market://search?q=pub:Example Studio&c=apps"));
            pContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(pContext, "Google Play Store not found.");
        }
    }

    public static void openAppOnStore(Context pContext) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            // The package id comes from BuildConfig, so the link always points at this build's own
            // listing.
            intent.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
            pContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(pContext, "Google Play Store not found.");
        }
    }

    public static void showToast(Context pContext, String text) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(pContext, text, duration);
        toast.show();
    }

    /**
     * Copies an asset into the mp3 directory under the same name. An IOException is printed and
     * the partial copy deleted, so the next start copies again; the caller cannot tell whether the
     * copy happened.
     */
    public static void copyAssetToStorage(Context pContext, String filename) {
        InputStream in = null;
        OutputStream out = null;
        File outFile = null;
        AssetManager assetManager = pContext.getAssets();
        try {
            in = assetManager.open(filename);
            String outDir = getMp3Dir(pContext);
            // outDir already ends in '/', so plain concatenation gives a path such as ".../mp3/" +
            // filename.
            outFile = new File(outDir + filename);
            out = new FileOutputStream(outFile);
            // Copies up to 2048 bytes per pass. read returns -1 only at end of stream, and a
            // shorter count is written as is.
            byte[] buffer = new byte[2048];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            e.printStackTrace();
            if (outFile != null) outFile.delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tests existence only, so any file with that name counts as downloaded, whatever its length.
     */
    public static Boolean isFileDownloaded(Context pContext, String pFilename) {
        File fileTest = new File(getMp3Dir(pContext) + pFilename);
        return fileTest.exists();
    }

    /**
     * Loads only while fileNames is empty, so repeated calls are cheap. If the file is missing,
     * the IOException is printed, the lists stay empty and the next call tries again. Each line
     * must hold at least four '|'-separated fields, e.g. "a.mp3|T|S|/r/a.mp3". A shorter line,
     * such as a blank one, is skipped.
     */
    public static void loadPlaylistIndex(Context pContext) {
        if (fileNames.size() <= 0) {
            String filename = getMp3Dir(pContext) + "daftar_mp3_versi2.txt";
            BufferedReader reader = null;
            try {
                FileInputStream fis = new FileInputStream(filename);
                // Decodes as UTF-8 explicitly, so titles read the same whatever the platform's
                // default charset.
                reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
                String line = reader.readLine();
                while(line != null){
                    // split takes a regex, so the pipe must be escaped. Trailing empty fields are
                    // dropped: "a|b|c|" gives three parts and is skipped, while fields beyond the
                    // fourth are ignored.
                    String[] arr = line.split("\\|");
                    if (arr.length >= 4) {
                        String fnm = arr[0];
                        String ttl = arr[1];
                        String stl = arr[2];
                        String rpt = arr[3];
                        fileNames.add(fnm);
                        titles.add(ttl);
                        subtitles.add(stl);
                        remotePaths.add(rpt);
                    }
                    line = reader.readLine();
                }
            } catch(IOException e){
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * From Android 11 (R) the app-specific external files directory is used; below that, the
     * legacy path. Both helpers return the root without "/mp3" and call mkdirs as a side effect,
     * ignoring its result.
     */
    private static String getStorageRoot(Context pContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return prepareExternalDir(pContext);
        } else {
            return prepareLegacyDataDir(pContext);
        }
    }

    /**
     * Falls back to the internal files directory when storage is not mounted or
     * getExternalFilesDir returns null.
     */
    private static String prepareExternalDir(Context pContext) {
        String str = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = pContext.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                str = pContext.getFilesDir().getAbsolutePath();
            } else {
                str = externalFilesDir.getAbsolutePath();
            }
        } else {
            str = pContext.getFilesDir().getAbsolutePath();
        }
        File dirMp3 = new File(str + "/mp3");
        dirMp3.mkdirs();
        return str;
    }

    private static String prepareLegacyDataDir(Context pContext) {
        boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Falls back to the package name when the data directory cannot be resolved
        String str = BuildConfig.APPLICATION_ID;
        if (externalStorageAvailable) {
            // For example "/storage/emulated/0/data/com.prirovio.murattal.ahmadsaud".
            str = Environment.getExternalStorageDirectory() + "/data/" + BuildConfig.APPLICATION_ID;
            File dirMp3 = new File(str + "/mp3");
            dirMp3.mkdirs();
            return str;
        } else {
            PackageManager packageManager = pContext.getPackageManager();
            try {
                // Without mounted external storage, the package's private data directory from
                // PackageManager is used instead.
                str = packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, 0).applicationInfo.dataDir;
                // The leading slash in the child still resolves under str, giving str + "/mp3".
                File dirMp3 = new File(str, "/mp3");
                dirMp3.mkdirs();
                return str;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return str;
            }
        }
    }

    /**
     * Returns the stored base, or the default, with "/AS/" appended. A stored value that already
     * ends in '/' yields "//AS/".
     */
    public static String getPrimaryServerUrl(Context pContext) {
        String default_server_url = "https://id.audio-host.example/murattal";
        return PreferenceManager.getDefaultSharedPreferences(pContext).getString("server_satu_mtj", default_server_url) + "/AS/";
    }

    /**
     * Same scheme as getPrimaryServerUrl, using its own preference key and default.
     */
    public static String getSecondaryServerUrl(Context pContext) {
        String default_server_url = "https://sg.audio-host.example/murattal";
        return PreferenceManager.getDefaultSharedPreferences(pContext).getString("server_dua_mtj", default_server_url) + "/AS/";
    }

    /**
     * The result always ends in '/', and callers rely on this when they append a bare file name.
     */
    public static String getMp3Dir(Context pContext) {
        return getStorageRoot(pContext) + "/mp3/";
    }

    /**
     * These getters return the live static lists rather than copies, so a change made through one
     * caller is seen by every other.
     */
    public static ArrayList<String> getSubtitles() { return subtitles; }

    public static ArrayList<String> getFileNames() {
        return fileNames;
    }

    public static ArrayList<String> getTitles() { return titles; }

    public static ArrayList<String> getRemotePaths() { return remotePaths; }

    /**
     * Counts a network that is still connecting as connected. Returns false when there is no
     * active network or the service lookup gives null.
     */
    public static boolean isNetworkConnected(Context pContext) {
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

            return isConnected;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fileNames = new ArrayList<>();
        titles = new ArrayList<>();
        subtitles = new ArrayList<>();
        remotePaths = new ArrayList<>();
        FirebaseAnalytics.getInstance(this);
    }
}

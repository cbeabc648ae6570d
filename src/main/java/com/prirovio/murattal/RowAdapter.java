/*
 * Binds RowItem entries into row_item rows for the list in ActivityPlayer. The row whose position
 * matches the saved "mp3Selected" preference is coloured, and each row gets an offline or stream
 * icon depending on whether its file is already downloaded. Tapping a row or its button records
 * selectedPosition, then either plays at once or asks whether to download or stream. Either
 * choice, when the network is up, first sends a GET to the primary server on a background
 * executor. The outcome sets selectedServer to the primary or secondary URL, which
 * DownloadAsyncTask or playSelectedItem then reads. A download resumes into a "_tmp" file and is
 * renamed on success, and then playback starts.
 */
package com.prirovio.murattal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// Adapter untuk ListView on ActivityPlayer
// bergantung pada row_item.xml
class RowAdapter extends ArrayAdapter<RowItem> {
    /**
     * Also cast to ActivityPlayer in every onPostExecute. With any other context the cast throws,
     * the catch blocks only print the error, and nothing follows.
     */
    private final Context context;
    /**
     * Read in getView for "mp3Selected" and fetched again there if it is null.
     */
    private SharedPreferences prefs;
    /**
     * Index into App.getFileNames and App.getRemotePaths. The click listeners set it before any
     * dialog or task starts. The probes read it when they build their URL, and playSelectedItem
     * reads it when it runs.
     */
    private int selectedPosition = 0;
    /**
     * Stays empty until the first probe finishes. After that it keeps the last probe's choice,
     * which playSelectedItem saves even when the played file is already on disk.
     */
    private String selectedServer = "";
    /**
     * Held so that the progress dialog's cancel listener can reach and cancel the running
     * download.
     */
    private DownloadAsyncTask downloadTask;

    /**
     * textViewResourceId is passed only to ArrayAdapter. getView inflates row_item itself.
     */
    RowAdapter(Context context, int textViewResourceId, List<RowItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Views of one inflated row, stored as the row's tag so that a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        TextView title;
        TextView artist;
        TextView album;
        ImageButton play;
        RelativeLayout root;
    }

    /**
     * Shown only for a file that is not on disk. Download goes through checkServerAndDownload,
     * stream probes the primary server for the selected path, and cancel just closes the dialog.
     */
    private void showPlayOptionsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder
                .setTitle(context.getString(R.string.not_downloaded))
                .setIcon(R.drawable.ic_play_arrow)
                .setMessage(context.getString(R.string.downlad_or_stream))
                .setPositiveButton(context.getString(R.string.btn_download),
                        (dialog, id) -> {
                            checkServerAndDownload();
                        })
                .setNegativeButton(context.getString(R.string.btn_stream),
                        (dialog, id) -> {
                            if (App.isNetworkConnected(context)) {
                                // The probe URL is the primary server plus the remote path with no
                                // separator added here, unlike the download URL built in
                                // DownloadAsyncTask, which inserts File.separator.
                                new CheckConnectStreamingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        App.getPrimaryServerUrl(context) + App.getRemotePaths().get(selectedPosition));
                            } else {
                                App.showToast(context,
                                        context.getString(R.string.not_have_internet));
                            }
                        })
                .setNeutralButton(context.getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel());

        alertDialogBuilder.show();
    }

    /**
     * Sends the same probe as streaming, but the result leads to a download instead of playback.
     * Without a network only a toast appears.
     */
    private void checkServerAndDownload() {
        if (App.isNetworkConnected(context)) {
            new CheckConnectDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    App.getPrimaryServerUrl(context) + App.getRemotePaths().get(selectedPosition));
        } else {
            App.showToast(context,
                    context.getString(R.string.not_have_internet_download));
        }
    }

    /**
     * Probes the primary server for the selected file, then starts DownloadAsyncTask against
     * whichever server was chosen.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckConnectDownloadTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context,
                    R.style.Theme_App_Dialog_Progress);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Returns true only for HTTP 200 after redirects are followed. A 404, a
            // partial-content reply, a timeout, a malformed URL or any other exception all give
            // false, and the connection is disconnected on every path.
            HttpURLConnection con = null;
            try {
                URL url = new URL(strings[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(10000);
                con.setReadTimeout(15000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setUseCaches(true);
                con.setInstanceFollowRedirects(true);
                return con.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            try {
                ActivityPlayer ui = (ActivityPlayer) context;
                // If the activity is finishing, no server is chosen and no download starts.
                if (!ui.isFinishing()) {
                    if (online) {
                        selectedServer = App.getPrimaryServerUrl(context);
                    } else {
                        selectedServer = App.getSecondaryServerUrl(context);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Stored in downloadTask so that cancelDownload can reach it.
                    downloadTask = new DownloadAsyncTask();
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the same probe as CheckConnectDownloadTask but ends in playSelectedItem, so streaming
     * starts from the chosen server.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckConnectStreamingTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context,
                    R.style.Theme_App_Dialog_Progress);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(strings[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(10000);
                con.setReadTimeout(15000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setUseCaches(true);
                con.setInstanceFollowRedirects(true);
                return con.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ActivityPlayer ui = (ActivityPlayer) context;
                if (!ui.isFinishing()) {
                    if (result) {
                        selectedServer = App.getPrimaryServerUrl(context);
                    } else {
                        selectedServer = App.getSecondaryServerUrl(context);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    playSelectedItem();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the choice to ActivityPlayer through the default preferences: the list index goes
     * under "mp3Selected" and, once a probe has run, the server goes under "serverSelected". Any
     * playback in MurattalService is stopped first.
     */
    private void playSelectedItem() {
        if (MurattalService.playing) {
            MurattalService.stopPlayback(context);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("mp3Selected", selectedPosition);
        if (!selectedServer.equals("")) {
            edit.putString("serverSelected", selectedServer);
        }
        // apply updates the in-memory preferences at once, so playSelectedSong, which runs right
        // after, sees the new values even before the disk write ends.
        edit.apply();
        // With any other context the values are still saved, but nothing starts playing.
        if (context instanceof ActivityPlayer) {
            ((ActivityPlayer) context).playSelectedSong();
        }
    }

    /**
     * Downloads the selected file from selectedServer into "<name>_tmp" in the mp3 directory,
     * continuing from that file's current length, and renames it to the final name when the
     * download completes.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        String fileName, urlFile, url, fileSave, tempFile;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // All names and URLs are fixed here on the UI thread, so later taps that change
            // selectedPosition do not affect a download already running.
            fileName = App.getFileNames().get(selectedPosition);
            urlFile = App.getRemotePaths().get(selectedPosition);
            // For example, server S and remote path p give "S/p".
            url = selectedServer + File.separator + App.getRemotePaths().get(selectedPosition);
            fileSave = App.getMp3Dir(context) + fileName;
            // The mp3 directory is joined by plain concatenation, so it must end with a separator.
            // File "001.mp3" becomes "<dir>001.mp3_tmp".
            tempFile = App.getMp3Dir(context) + fileName + "_tmp";
            progressDialog = new ProgressDialog(context,
                    R.style.Theme_App_Dialog_Progress);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.downloading, fileName));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(0);
            // A null format hides the dialog's own number text. The byte counts are shown in the
            // message instead.
            progressDialog.setProgressNumberFormat(null);
            // Cancelling the dialog, for example with the back button, cancels the task. The read
            // loop in doInBackground sees this through isCancelled.
            progressDialog.setOnCancelListener(dialog -> cancelDownload(dialog));
            progressDialog.show();
        }

        /**
         * Cancels through the outer downloadTask field, which holds this task when it was started
         * by CheckConnectDownloadTask.
         */
        private void cancelDownload(DialogInterface dialog) {
            downloadTask.cancel(true);
        }

        /**
         * Creates the mp3 directory if needed and opens the temp file with its write position at
         * the end, so new bytes follow any partial data.
         */
        private RandomAccessFile openOutputFile() throws IOException {
            File tempFileObj = new File(tempFile);
            // A temp path with no parent throws NullPointerException here, and the generic catch
            // in doInBackground turns that into false.
            Objects.requireNonNull(tempFileObj.getParentFile());
            if (!tempFileObj.getParentFile().isDirectory()) {
                if (!tempFileObj.getParentFile().mkdirs()) {
                    throw new IOException("Cannot create dir");
                }
            }
            RandomAccessFile output = new RandomAccessFile(tempFileObj, "rw");
            // Mode "rw" has already created the file if it was absent, so a fresh download reads a
            // length of 0 and no seek happens.
            long downloadedSize = new File(tempFile).exists() ? new File(tempFile).length() : 0;
            if (downloadedSize != 0) {
                output.seek(downloadedSize);
            }
            return output;
        }

        /**
         * Uses the default GET method. For example, 300000 bytes already on disk produce the
         * header "bytes=300000-".
         */
        private HttpURLConnection openDownloadConnection() throws IOException {
            URL download = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) download.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(18000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setUseCaches(true);
            conn.setInstanceFollowRedirects(true);
            long downloadedSize = new File(tempFile).exists() ? new File(tempFile).length() : 0;
            // resume a partial download from where the temp file ends
            if (downloadedSize != 0) {
                conn.setRequestProperty("Range", "bytes=" + downloadedSize
                        + "-");
            }
            return conn;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            RandomAccessFile output = null;
            try {
                // Opening the output first means the file exists before openDownloadConnection
                // reads its length for the Range header.
                output = openOutputFile();
                conn = openDownloadConnection();
                // A server that ignores the Range request answers 200 with the whole file, which
                // then replaces the partial data instead of following it.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    output.setLength(0);
                }
                // For a range reply this is only the remaining bytes, so the length on disk is
                // added back. For example, 300000 on disk plus 700000 remaining gives 1000000.
                // After a 200 reply setLength(0) has already run, so 0 is added.
                long contentLength = conn.getContentLength();
                long downloadedSize = 0;
                if (new File(tempFile).exists()) {
                    downloadedSize = new File(tempFile).length();
                    contentLength += downloadedSize;
                }
                InputStream input = conn.getInputStream();
                long total = downloadedSize;
                byte[] buffer = new byte[4096];
                int count;
                // Starts at -1 so that the first chunk always publishes progress.
                int progress = -1;
                // A chunk that is read after cancellation fails the loop test and is not written.
                while (((count = input.read(buffer)) != -1) && !isCancelled()) {
                    total += count;
                    // For example, 500000 of 1000000 gives 50. Progress is published only when the
                    // percent rises, so at most about 101 updates are sent.
                    int newProgress = (int) (total * 100 / contentLength);
                    if (contentLength > 0 && newProgress > progress) {
                        progress = newProgress;
                        publishProgress(progress, (int) contentLength);
                    }
                    output.write(buffer, 0, count);
                }
                // A cancelled download ends as false, and its temp file is kept so that the next
                // attempt resumes from it.
                if (isCancelled()) {
                    throw new InterruptedException("Cancelling");
                }
                File oldFile = new File(tempFile);
                File newFile = new File(fileSave);
                if (!isCancelled()) {
                    // A failed rename gives false and leaves the data in the temp file.
                    if (!oldFile.renameTo(newFile)) {
                        throw new Exception("Error");
                    }
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (InterruptedException e) {
                return false;
            } catch (IOException e) {
                return false;
            } catch (Exception e) {
                return false;
            } finally {
                if (conn != null)
                    conn.disconnect();
                // Closes the temp file on every path, the cancel and failure paths included.
                try {
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * progress[0] is the percent and progress[1] the full size in bytes. The message shows the
         * file name on one line and the formatted byte counts on the next.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            String sub = fileName + "\n" +
                    formatProgress(progress[0], progress[1]);
            progressDialog.setMessage(context.getString(R.string.downloading, sub));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ActivityPlayer ui = (ActivityPlayer) context;
                if (!ui.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On success the file plays through playSelectedItem, which also saves
                    // selectedServer.
                    if (result) {
                        playSelectedItem();
                    } else {
                        App.showToast(context, context.getString(R.string.download_failed));
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the downloaded size from the percent, so it moves in 1% steps. Units are decimal.
     * For example, 40% of 2500000 gives "1.0MB/2.5MB", 50% of 5000 gives "2.5Kb/5.0Kb", and 50% of
     * 800 gives "400/800".
     */
    private String formatProgress(int percent, long contentLength) {
        long downloaded = percent * contentLength / 100;
        if (contentLength >= 1000000L) {
            return String.format(Locale.ENGLISH, "%.1f", downloaded / (float) 1000000) + "MB/"
                    + String.format(Locale.ENGLISH, "%.1f", contentLength / (float) 1000000) + "MB";
        } else if (contentLength >= 1000L) {
            return String.format(Locale.ENGLISH, "%.1f", downloaded / (float) 1000) + "Kb/"
                    + String.format(Locale.ENGLISH, "%.1f", contentLength / (float) 1000) + "Kb";
        } else {
            return downloaded + "/" + contentLength;
        }
    }

    /**
     * Rows are recycled, so a reused holder has its colours, icon and listeners set again on every
     * call instead of relying on the inflated defaults.
     */
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View rs = convertView;
        final ViewHolder holder;
        RowItem rowItem = getItem(position);
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            rs = mInflater.inflate(R.layout.row_item, parent, false);
            // store reference
            holder = new ViewHolder();
            holder.title = rs.findViewById(R.id.tvTitle);
            holder.artist = rs.findViewById(R.id.tvArtist);
            holder.album = rs.findViewById(R.id.tvAlbum);
            holder.play = rs.findViewById(R.id.ibPlay);
            holder.root = rs.findViewById(R.id.rootLayout);
            rs.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Highlighting follows the saved "mp3Selected" value, not selectedPosition. With nothing
        // saved, row 0 is highlighted.
        int playItem = prefs.getInt("mp3Selected", 0);
        if (position == playItem) {
            int colorPlaying = ContextCompat.getColor(context, R.color.listpressed_text);
            holder.title.setTextColor(colorPlaying);
            holder.artist.setTextColor(ContextCompat.getColor(context, R.color.listpressed_text2));
            holder.album.setTextColor(ContextCompat.getColor(context, R.color.listpressed_text2));
        } else {
            int colorPause = ContextCompat.getColor(context, R.color.list_text);
            holder.title.setTextColor(colorPause);
            holder.artist.setTextColor(ContextCompat.getColor(context, R.color.list_text2));
            holder.album.setTextColor(ContextCompat.getColor(context, R.color.list_text2));
        }
        if (rowItem != null) {
            holder.title.setText(rowItem.getTitle());
            holder.artist.setText(rowItem.getArtist());
            holder.album.setText(rowItem.getAlbum());
        }
        // Assumes that App.getFileNames runs parallel to the adapter's items, because the same
        // position indexes both lists.
        String fileName = App.getFileNames().get(position);
        boolean isDownloaded = App.isFileDownloaded(context, fileName);
        int drawable_id = isDownloaded ? R.drawable.ic_play_offline : R.drawable.ic_play_arrow;
        holder.play.setImageResource(drawable_id);
        // The downloaded state is checked again at click time, so a file that finished downloading
        // after this row was bound plays directly.
        holder.root.setOnClickListener(v -> {
            selectedPosition = position;
            boolean isDownloaded1 = App.isFileDownloaded(context, fileName);
            if (!isDownloaded1) {
                showPlayOptionsDialog();
            } else {
                playSelectedItem();
            }
        });
        // The play button repeats the row's behaviour, so a tap on either one does the same thing.
        holder.play.setOnClickListener(v -> {
            selectedPosition = position;
            boolean isDownloaded1 = App.isFileDownloaded(context, fileName);
            if (!isDownloaded1) {
                showPlayOptionsDialog();
            } else {
                playSelectedItem();
            }
        });
        return rs;
    }
}

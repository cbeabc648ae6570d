/*
 * Checks that starting the activity shows five playlist rows, each with a play icon, with the
 * first row highlighted and named in the now-playing view, and that a playlist copy ending in a
 * blank line still gives five rows. Both tests call start() before reading the activity, so the
 * list exists only after that call.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 1: the app opens on its track list, built from the bundled playlist. */
public class StartTest extends HostedAppCase {

    /**
     * Casts the view found by id to TextView, so the id must name a TextView inside the given row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnTheTrackListOfTheBundledPlaylist() {
        start();
        ListView list = activity.findViewById(android.R.id.list);

        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            // Only prints each row's texts; the text of rows other than the first is never
            // asserted.
            System.out.println("row " + i + ": " + text(row, R.id.tvTitle) + " | " + text(row, R.id.tvArtist) + " | " + text(row, R.id.tvAlbum));
            assertEquals(R.drawable.ic_play_arrow, icon(row.findViewById(R.id.ibPlay)));
        }
        View first = row(0);
        assertEquals("001.mp3 | Al-Fatihah | Pembukaan - 7 ayat",
                text(first, R.id.tvTitle) + " | " + text(first, R.id.tvArtist) + " | " + text(first, R.id.tvAlbum));
        // The first row's title uses the listpressed_text colour, which ties in with
        // nowPlayingView naming 001.mp3 below.
        assertEquals(activity.getColor(R.color.listpressed_text), ((TextView) first.findViewById(R.id.tvTitle)).getCurrentTextColor());
        assertEquals("001.mp3", text(R.id.nowPlayingView));
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.playView)));
        assertEquals(R.drawable.ic_repeat, icon(activity.findViewById(R.id.repeatView)));
    }

    @Test
    public void aBlankLastLineOfThePlaylistIsSkipped() throws Exception {
        // Copies the bundled asset into the mp3 folder with one extra newline appended, and does
        // so before start() so the app reads this copy; the count must still be 5.
        try (InputStream bundled = app.getAssets().open("daftar_mp3_versi2.txt")) {
            Files.write(Paths.get(App.getMp3Dir(app) + "daftar_mp3_versi2.txt"),
                    (new String(bundled.readAllBytes(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        start();

        assertEquals(5, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}

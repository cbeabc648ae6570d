package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app opens on its track list, built from the bundled playlist. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTheTrackListOfTheBundledPlaylist() {
        ActivityPlayer activity = Robolectric.buildActivity(ActivityPlayer.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 2000);

        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = text(row, R.id.tvTitle) + " | " + text(row, R.id.tvArtist) + " | " + text(row, R.id.tvAlbum);
            System.out.println("row " + i + ": " + shown);
            assertEquals(R.drawable.ic_play_arrow, iconOf(row.findViewById(R.id.ibPlay)));
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("001.mp3 | Al-Fatihah | Pembukaan - 7 ayat",
                text(first, R.id.tvTitle) + " | " + text(first, R.id.tvArtist) + " | " + text(first, R.id.tvAlbum));
        assertEquals(activity.getColor(R.color.listpressed_text), ((TextView) first.findViewById(R.id.tvTitle)).getCurrentTextColor());
        assertEquals("001.mp3", text(activity.getWindow().getDecorView(), R.id.nowPlayingView));
        assertEquals(R.drawable.ic_play, iconOf(activity.findViewById(R.id.playView)));
        assertEquals(R.drawable.ic_repeat, iconOf(activity.findViewById(R.id.repeatView)));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconOf(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }
}

/*
 * Immutable holder for the three strings of one track-list row, filled through the constructor and
 * read back through getters.
 */
package com.prirovio.murattal;

/**
 * One row of the track list: the file name, the title and the subtitle of a track.
 */
public class RowItem {
    private final String title, artist, album;

    public RowItem(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() { return title; }

    public String getArtist() { return artist; }

    public String getAlbum() { return album; }
}

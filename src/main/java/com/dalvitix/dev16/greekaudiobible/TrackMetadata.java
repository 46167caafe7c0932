package com.dalvitix.dev16.greekaudiobible;

/** The tags of an audio file; a tag the file lacks is an empty string. */
final class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackMetadata(String title, String artist, String album, String year, String genre) {
        // A missing tag becomes "" so callers can test length or join tags without null checks.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills Audio41040's track fields from retrieved metadata and shows the track info dialog in place
 * of the progress dialog.
 */
final class Audio41040_MetadataDialogListener implements MetadataListener {
    final Audio41040 outer;
    final AudioItem item;

    Audio41040_MetadataDialogListener(final Audio41040 t, final AudioItem i) {
        outer = t;
        item = i;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.assertMetadataMemberVariables();
        outer.trackTitle = item.title;
        // With no metadata the artist, album and genre fields become empty strings rather than
        // keeping the previous track's values.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackGenre = metadata.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackFileName = item.fileName;
        outer.reread();
        outer.trackInfoAvailable = true;
        outer.clearError();
        // The fields are set before dialog 2 is shown so it displays this track's values.
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}

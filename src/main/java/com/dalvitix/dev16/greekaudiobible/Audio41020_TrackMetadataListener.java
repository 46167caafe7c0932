package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the owner's track fields from the metadata and shows the info dialog.
 */
final class Audio41020_TrackMetadataListener implements MetadataListener {

    final Audio41020 owner;
    final AudioItem item;

    Audio41020_TrackMetadataListener(final Audio41020 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3); // progress dialog
        owner.cancelTrackInfoTask();

        owner.trackTitle = item.title;

        // Null metadata still opens the dialog, with empty artist, album and genre, and the title
        // and file name taken from the item.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackGenre = metadata.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }

        owner.trackComment = "";
        owner.trackFileName = item.fileName;

        owner.updateTrackInfoText();
        // Set after the text is updated, so the dialog shows fields that are already complete.
        owner.trackInfoAvailable = true;
        owner.clearTrackInfoDialog();
        owner.showDialog(2); // track info dialog

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

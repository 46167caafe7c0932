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
        owner.removeDialog(Audio41020.DIALOG_TRACK_INFO_LOADING); // progress dialog
        // The task is cleared here, but trackInfoItem is cleared only after every field has been
        // filled in.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        // Null metadata still opens the dialog, with empty artist, album and year, and the title
        // and description taken from the item.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path, so a status text from an earlier
        // stream is not carried over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each new track's info starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        // Set after the text is updated, so the dialog shows fields that are already complete.
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(Audio41020.DIALOG_TRACK_INFO); // track info dialog

        // The label marks this as the metadata path, apart from the error path.
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

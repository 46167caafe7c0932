package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills Audio239661's track info fields from metadata and swaps dialog 3 for dialog 2.
 */
final class Audio239661_MetadataTrackInfoListener implements MetadataListener {
    final Audio239661 outer;
    final AudioItem item;
    Audio239661_MetadataTrackInfoListener(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 (the progress dialog) is removed and the lookup task dropped before dialog 2 is
        // shown, so only one dialog is visible.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with the artist, album and year left empty.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, whether or not metadata was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll resets to the top for the newly shown track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared just before showDialog(2); Audio239661_TrackInfoErrorRunnable
        // clears it before the fields are set.
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

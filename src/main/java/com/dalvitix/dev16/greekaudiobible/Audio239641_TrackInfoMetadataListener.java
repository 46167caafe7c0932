package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the owner's track info from a metadata result and opens dialog 2, even when the result is
 * null.
 */
final class Audio239641_TrackInfoMetadataListener implements MetadataListener {

    final Audio239641 owner;
    final AudioItem item;

    Audio239641_TrackInfoMetadataListener(Audio239641 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        // Dialog 3 is taken down before dialog 2 is shown at the end.
        owner.removeDialog(3);

        // The lookup is over: drop its task
        owner.infoTask = null;

        // Show the title and other metadata
        owner.trackInfoTitle = this.item.title;

        // Check the result and set any other track-info values
        if (metadata != null) {

            // Show other metadata
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            // Missing metadata leaves the fields as empty strings, never null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No ShoutcastInfo reaches this listener, so the field is cleared to keep a previous
        // stream's text from showing.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = this.item.description;

        // The dialog opens scrolled to the top
        owner.trackInfoScrollY = 0;

        // Set just before dialog 2 is shown, matching Audio239641_TrackInfoErrorTask.
        owner.showingTrackInfo = true;

        // Cleared after the fields are filled, so the pending item ends together with the lookup.
        owner.pendingTrackItem = null;

        // Every field is set before this call so dialog 2 is built from this item's details.
        owner.showDialog(2);

        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

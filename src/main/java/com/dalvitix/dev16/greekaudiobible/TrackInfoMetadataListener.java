package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoMetadataListener implements MetadataListener {

    final Audio239641 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio239641 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata item) {

        // Dialog 3 is taken down before dialog 2 is shown at the end.
        owner.removeDialog(3);

        // Stop any icon animations
        owner.removeIconAnimators();

        // Show the title and other metadata
        owner.trackInfoTitle = this.item.c;

        // Check the result and set any other track-info values
        if (item != null) {

            // Show other metadata
            owner.trackInfoArtist = item.c;
            owner.trackInfoAlbum = item.d;
            owner.trackInfoYear = item.e;
        }
        else {
            // Missing metadata leaves the fields as empty strings, never null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = this.item.d;

        // Run any pending CL commands
        owner.runClCommands();

        // Set just before dialog 2 is shown, matching TrackInfoErrorTask.
        owner.getRepeatMode = true;

        owner.removeProgressIndicators();

        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev16.greekaudiobible;

final class TrackMetadataListener implements MetadataListener {
    final Audio239649 activity;
    final AudioItem item;

    TrackMetadataListener(Audio239649 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The dialog with id 3 is closed, the fields are filled, then dialog 2 shows the info. A null
     * metadata still shows the title and description.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because file metadata never supplies it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearPendingInfo();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

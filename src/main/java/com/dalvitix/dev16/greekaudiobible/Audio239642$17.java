package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from retrieved metadata, falling back to blanks when none came back.
 */
final class Audio239642$17 implements MetadataListener {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642$17(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void onMetadataRetrieved(TrackMetadata trackMetadata) {
        // Dialog 3 is closed before dialog 2 opens.
        activity.removeDialog(3);
        Audio239642.access$4500(activity);
        activity.trackInfoTitle = audioItem.title;
        // Null metadata still shows the info dialog, with artist, album and year blank.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio239642.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio239642.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

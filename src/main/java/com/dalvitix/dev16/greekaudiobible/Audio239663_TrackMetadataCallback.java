package com.dalvitix.dev16.greekaudiobible;

final class TrackMetadataCallback implements MetadataListener {
    final Audio239663 activity;
    final AudioItem item;
    TrackMetadataCallback(Audio239663 act, AudioItem mediaItem) {
        activity = act;
        item = mediaItem;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata data) {
        // Dialog 3 is removed before dialog 2 is shown. Missing metadata shows empty artist, album
        // and year instead of failing.
        activity.removeDialog(3);
        Audio239663.clearTrackInfoDisplay(activity);
        activity.trackInfoTitle = item.title;
        if (data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio239663.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio239663.showTrackInfoPanel(activity);
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev16.greekaudiobible;

final class Audio41030_MetadataTrackInfoListener implements MetadataListener {
    final Audio41030 activity;
    final AudioItem item;

    Audio41030_MetadataTrackInfoListener(final Audio41030 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Closes dialog 3 before track info dialog 2 opens, so the two are never shown together.
        activity.removeDialog(3);
        Audio41030.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // With null metadata the fields are cleared, so values left over from the previous track
        // are not shown.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio41030.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio41030.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

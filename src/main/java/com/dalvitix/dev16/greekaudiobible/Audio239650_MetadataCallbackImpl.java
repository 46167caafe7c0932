package com.dalvitix.dev16.greekaudiobible;

final class Audio239650_MetadataCallbackImpl implements MetadataListener {

    final Audio239650 activity;
    final AudioItem item;

    Audio239650_MetadataCallbackImpl(final Audio239650 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        activity.removeDialog(3);

        Audio239650.clearTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always blanked here because this path uses media metadata, not stream
        // info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio239650.updateTrackInfoViews(activity);

        activity.showingTrackInfo = true;
        Audio239650.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

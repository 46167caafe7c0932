package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from media metadata and shows the info dialog.
 */
final class Audio41018_TrackInfoMetadataListener implements MetadataListener {
    final Audio41018 owner;
    final AudioItem item;

    Audio41018_TrackInfoMetadataListener(Audio41018 ownerParam, AudioItem itemParam) {
        owner = ownerParam;
        item = itemParam;
    }

    @Override
    final public void onMetadataLoaded(TrackMetadata metadata) {

        // dismiss the "loading" dialog
        owner.removeDialog(3);

        // Clearing first removes values left by an earlier track; null metadata then leaves
        // artist, album and year empty.
        Audio41018.clearTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio41018.prepareTrackInfoDialog(owner);

        owner.showingTrackInfo = true;
        // The views are updated after the fields are filled, so the dialog shows the new track.
        Audio41018.updateTrackInfoViews(owner);
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
};

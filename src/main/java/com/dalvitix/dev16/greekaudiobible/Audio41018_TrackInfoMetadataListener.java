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
        owner.removeDialog(Audio41018.DIALOG_TRACK_INFO_LOADING);

        // The finished request is cleared first; null metadata then leaves artist, album and
        // year empty.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            // Fields are copied as they are. A null artist, album or year in the metadata is not
            // turned into an empty string here.
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File metadata has no stream statistics, so this section is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each new result opens the dialog at the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled.
        owner.trackInfoItem = null;
        owner.showDialog(Audio41018.DIALOG_TRACK_INFO);

        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
};

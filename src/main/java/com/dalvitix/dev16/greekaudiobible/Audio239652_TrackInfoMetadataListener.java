/*
 * Receives a track's metadata, fills the owner's track-info fields from it and the item, clears
 * the pending request, opens dialog 2 and logs the event, after first closing dialog 3.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239652_TrackInfoMetadataListener implements MetadataListener {
    final Audio239652 owner;
    final AudioItem item;

    Audio239652_TrackInfoMetadataListener(Audio239652 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // When metadata is null the artist, album and year are set to empty strings, so the dialog
        // still shows the item's title and description.
        if(metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is always emptied here, since this path reads only file metadata.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        // The fields are filled and the request cleared before the dialog is shown so it opens
        // with the new values.
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Takes the loaded media metadata for one audio item, fills the activity's trackInfo fields from
 * it and from the item, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239633_MetadataTrackInfoListener implements MetadataListener {
    final Audio239633 activity;
    final AudioItem audioItem;

    Audio239633_MetadataTrackInfoListener(Audio239633 audio239633, AudioItem audioItem) {
        this.activity = audio239633;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // With no metadata, artist, album and year are set to empty strings, so values left from
        // an earlier item are never shown.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The scroll offset is reset so the dialog for the new item opens at its top.
        this.activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared and showDialog runs next.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

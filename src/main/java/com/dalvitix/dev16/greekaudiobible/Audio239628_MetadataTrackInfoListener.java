/*
 * When metadata for one item arrives, it dismisses dialog 3, clears the pending task and item,
 * fills the outer activity's track-info fields, opens dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239628_MetadataTrackInfoListener implements MetadataListener {
    final Audio239628 outer;
    final AudioItem item;

    Audio239628_MetadataTrackInfoListener(final Audio239628 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.pendingInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so that no values from an earlier track
        // remain; the title and description always come from the item.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingAudioItem = null;
        this.outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

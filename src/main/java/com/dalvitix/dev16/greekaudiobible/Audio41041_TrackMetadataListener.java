/*
 * Fills the Audio41041 activity's track-info fields from a TrackMetadata and item, then removes
 * dialog 3, shows dialog 2 and logs the action as MediaMetadata.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41041_TrackMetadataListener implements MetadataListener {

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null metadata sets artist, album and year to empty strings, so no values from an
        // earlier track stay.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    // constructors
    final Audio41041 outer;
    final AudioItem item;
    Audio41041_TrackMetadataListener(Audio41041 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}

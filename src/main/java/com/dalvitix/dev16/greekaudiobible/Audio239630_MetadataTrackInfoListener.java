/*
 * Fills the owner's track-info fields from loaded media metadata and the item's own title and
 * description, then removes dialog 3, shows dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239630_MetadataTrackInfoListener implements MetadataListener {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630_MetadataTrackInfoListener(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded( TrackMetadata trackInfo ) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The station line is always blank here, whether or not metadata was found.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Listener that, once an item's metadata has loaded, closes the owner's dialog 3, clears the
 * pending task and item, fills the track-info fields and opens dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239644_TrackInfoMetadataListener implements MetadataListener {
    final Audio239644 owner;
    final AudioItem item;

    Audio239644_TrackInfoMetadataListener(Audio239644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty; title and
        // description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

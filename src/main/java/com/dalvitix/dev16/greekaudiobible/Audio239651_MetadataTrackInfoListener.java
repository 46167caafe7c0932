/*
 * Turns a TrackMetadata result for one AudioItem into the owning Audio239651's track-info fields,
 * then swaps dialog 3 for dialog 2 and logs an analytics action. Title and description always come
 * from the item itself, and the lookup's task and pending item are cleared first.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239651_MetadataTrackInfoListener implements MetadataListener {
    final Audio239651 owner;
    final AudioItem item;

    Audio239651_MetadataTrackInfoListener(Audio239651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still reaches showDialog, just with empty artist, album and year, so
        // missing metadata takes the same path as found metadata.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always emptied on this path, so text left from an earlier stream
        // lookup never carries over.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Clearing gettingTrackInfo before showDialog marks the lookup as finished, so a later
        // recreation of the owner does not restart it.
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

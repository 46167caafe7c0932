/*
 * Fills the owner's track-info fields for one item from loaded metadata and shows dialog 2, after
 * removing dialog 3 and clearing the pending task and item. Null metadata gives empty artist,
 * album and year; the Shoutcast field is always emptied and the scroll position resets to zero.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41035_TrackInfoMetadataListener implements MetadataListener
{
    final Audio41035 owner;
    final AudioItem item;

    Audio41035_TrackInfoMetadataListener(Audio41035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

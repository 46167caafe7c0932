/*
 * Metadata callback that dismisses dialog 3, clears infoTask, fills the activity's track-info
 * fields from the item and the metadata, then shows dialog 2. With null metadata the artist, album
 * and year become empty strings; the Shoutcast field is always cleared and the scroll position
 * reset to the top.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41019_MetadataTrackInfoListener implements MetadataListener {
    final Audio41019 activity;
    private final AudioItem item;

    Audio41019_MetadataTrackInfoListener(Audio41019 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

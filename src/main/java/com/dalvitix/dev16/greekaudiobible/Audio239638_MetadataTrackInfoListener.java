/*
 * Fills the outer Audio239638's track info fields from loaded tag metadata and opens its info
 * dialog, for the one AudioItem given at construction.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239638_MetadataTrackInfoListener implements MetadataListener {

    Audio239638_MetadataTrackInfoListener(final Audio239638 audio239638, final AudioItem audioItem) {
        this.outer = audio239638;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata tags) {
        // Dialog 3 is removed and the pending task and item are cleared before dialog 2 is shown,
        // so the outer object no longer treats a fetch as running.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // With null tags, artist, album and year become empty strings.
        if (tags != null) {
            this.outer.trackInfoArtist = tags.artist;
            this.outer.trackInfoAlbum = tags.album;
            this.outer.trackInfoYear = tags.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.gettingTrackInfo = null;
        this.outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio239638 outer;
    final AudioItem item;

}

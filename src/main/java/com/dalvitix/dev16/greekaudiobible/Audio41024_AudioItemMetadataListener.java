/*
 * Receives media metadata for one item and puts it in the owner's track-info dialog. It closes
 * dialog 3, clears the pending task, and takes the title and description from the item and the
 * album, artist and year from the metadata. It then sets the showing flag, clears the request,
 * opens dialog 2 and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41024_AudioItemMetadataListener implements MetadataListener {
    final Audio41024 owner;
    final AudioItem item;

    Audio41024_AudioItemMetadataListener(Audio41024 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with album, artist and year as empty strings
        // rather than nulls.
        if (metadata != null) {
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

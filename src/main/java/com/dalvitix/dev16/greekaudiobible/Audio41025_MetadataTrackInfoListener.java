/*
 * Fills the screen's track-info fields when media metadata for one item arrives, then swaps dialog
 * 3 for dialog 2. Title and description always come from the item. Artist, album and year come
 * from the metadata, or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41025_MetadataTrackInfoListener implements MetadataListener {

    final Audio41025 audio;
    final AudioItem item;

    // Constructor
    Audio41025_MetadataTrackInfoListener(Audio41025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        // Clearing the task and the pending item marks this request as finished on the screen.
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The showing flag is set after the fields are filled, so the dialog is prepared only with
        // complete data.
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

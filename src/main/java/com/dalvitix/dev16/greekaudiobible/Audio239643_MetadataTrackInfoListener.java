/*
 * When metadata arrives for an item, it dismisses dialog 3, clears the pending task and item,
 * fills the track info fields from the item and metadata, shows dialog 2, and logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239643_MetadataTrackInfoListener implements MetadataListener {
    final Audio239643 audio;
    final AudioItem item;

    Audio239643_MetadataTrackInfoListener(Audio239643 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

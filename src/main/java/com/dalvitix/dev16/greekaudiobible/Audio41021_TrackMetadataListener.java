/*
 * Fills the activity's track info fields with the item's title and description plus the artist,
 * album and year from the loaded metadata, then replaces dialog 3 with dialog 2 and logs the
 * event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41021_TrackMetadataListener implements MetadataListener {

    final Audio41021 audio;
    final AudioItem item;

    Audio41021_TrackMetadataListener(Audio41021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata is allowed and sets artist, album and year to empty strings, so values
        // from an earlier track are not shown.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackItem = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Handles loaded media metadata for one audio item: closes dialog 3, clears the pending request on
 * Audio41037, fills its track-info fields from the item and the metadata, then shows dialog 2 and
 * logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41037_MetadataTrackInfoListener implements MetadataListener {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037_MetadataTrackInfoListener(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set blank so no values
        // from an earlier item remain.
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
        // The saved scroll offset restarts at 0 for the new item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackItem = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

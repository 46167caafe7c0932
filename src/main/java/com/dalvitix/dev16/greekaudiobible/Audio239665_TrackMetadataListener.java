/*
 * Turns the result of a metadata load for one audio item into the track info dialog on the
 * Audio239665 activity. Artist, album and year come from the metadata when it is present and are
 * blank otherwise.
 */
package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from the item and the loaded metadata, then shows the track info
 * dialog.
 */
final class Audio239665_TrackMetadataListener implements MetadataListener {
    final Audio239665 audio;
    final AudioItem item;

    Audio239665_TrackMetadataListener(Audio239665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog is shown.
        audio.removeDialog(Audio239665.DIALOG_GETTING_TRACK_INFO);

        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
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
        // The pending request is cleared only after every field is set, just before the dialog
        // opens.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio239665.DIALOG_TRACK_INFO_ID);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

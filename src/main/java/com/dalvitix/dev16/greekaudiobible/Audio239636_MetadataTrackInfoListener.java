/*
 * Fills the Audio239636 track-info fields for one AudioItem from a loaded TrackMetadata, then
 * removes dialog 3, shows dialog 2 and logs MediaMetadata as the info source.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239636_MetadataTrackInfoListener implements MetadataListener {

    final Audio239636 audio;

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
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
        // Starts the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingAudioItem = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio239636_MetadataTrackInfoListener(Audio239636 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}

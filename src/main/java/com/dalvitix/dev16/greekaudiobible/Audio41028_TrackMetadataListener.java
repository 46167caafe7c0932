/*
 * MetadataListener that turns the result of a metadata read into the Audio41028 activity's
 * track-info fields, closing dialog 3 and then opening dialog 2. A null result still opens the
 * dialog, with artist, album and year blank. Title and description come from the item on every
 * call, and the stream field is blanked. The scroll offset is reset to 0 so the dialog opens at
 * the top.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41028_TrackMetadataListener implements MetadataListener {
    final Audio41028 audio;
    final AudioItem item;

    Audio41028_TrackMetadataListener(Audio41028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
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
        // The pending request is cleared after the fields are copied.
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

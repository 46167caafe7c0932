/*
 * When media metadata arrives, fills Audio239660's track-info fields from the item and the
 * metadata, then replaces dialog 3 with dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239660_MetadataTrackInfoListener
implements MetadataListener
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660_MetadataTrackInfoListener(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed and trackInfoTask cleared first, which marks the pending request as
        // finished.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path always leaves the Shoutcast field empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        // Shown only after the fields are filled in and showingTrackInfo is set, so the dialog
        // opens with the current track.
        audio.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Receives media metadata for one track and shows it in the outer object's track info dialog. It
 * removes dialog 3, clears the info task and the pending item, fills the trackInfo fields, resets
 * the scroll to the top, then shows dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239634_MetadataTrackInfoListener implements MetadataListener {

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = track.title;
        // With null metadata, artist, album and year are left blank, so the dialog still shows the
        // title and description; the Shoutcast field is blank in both branches.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
            outer.trackInfoShoutcast = "";
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
        }
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio239634 outer;
    final AudioItem track;

    Audio239634_MetadataTrackInfoListener(Audio239634 audio239634, AudioItem audioItem) {
        super();
        this.outer = audio239634;
        this.track = audioItem;
    }
}

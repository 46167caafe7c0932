package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog once media metadata arrives, using empty strings when no metadata
 * came back.
 */
final class Audio239630$17 implements MetadataListener {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630$17(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded( TrackMetadata trackInfo ) {
        // Dialog 3 is dismissed before dialog 2 with the track info is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        // The comment is always blank here, whether or not metadata was found.
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

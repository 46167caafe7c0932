package com.dalvitix.dev16.greekaudiobible;

/**
 * When metadata loads, this replaces the dialog with ID 3 by the track info dialog (ID 2). Without
 * metadata, the artist, album and year fields are blank.
 */
final class Audio239656_MetadataTrackInfoListener implements MetadataListener {
    Audio239656_MetadataTrackInfoListener(Audio239656 parent, AudioItem track) {
        this.$this = parent;
        this.val$track = track;
    }

    final Audio239656 $this;
    final AudioItem val$track;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        $this.removeDialog(3);
        $this.trackInfoTask = null;
        $this.trackInfoTitle = val$track.title;
        if (metadata != null) {
            $this.trackInfoArtist = metadata.artist;
            $this.trackInfoAlbum = metadata.album;
            $this.trackInfoYear = metadata.year;
        } else {
            $this.trackInfoArtist = "";
            $this.trackInfoAlbum = "";
            $this.trackInfoYear = "";
        }
        // Shoutcast info does not come from this source, so the field is cleared to avoid showing
        // a previous stream's values.
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = val$track.description;
        $this.trackInfoScrollY = 0;
        $this.showingTrackInfo = true;
        $this.pendingTrackInfoItem = null;
        $this.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

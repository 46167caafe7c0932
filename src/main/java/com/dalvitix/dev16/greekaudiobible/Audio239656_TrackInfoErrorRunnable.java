package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's file descriptor fails. It still shows the title and description, with
 * the metadata fields blank.
 */
final class Audio239656_TrackInfoErrorRunnable implements Runnable {
    Audio239656_TrackInfoErrorRunnable(Audio239656 parent, AudioItem track) {
        this.$this = parent;
        this.val$track = track;
    }

    final Audio239656 $this;
    final AudioItem val$track;

    @Override
    public final void run() {
        $this.removeDialog(3);
        $this.trackInfoTask = null;
        // Here the pending request is cleared before the fields are filled in, unlike the
        // metadata path, which clears it afterwards.
        $this.pendingTrackInfoItem = null;
        $this.trackInfoTitle = val$track.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = val$track.description;
        $this.trackInfoScrollY = 0;
        $this.showingTrackInfo = true;
        $this.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

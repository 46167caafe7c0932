package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's file descriptor fails. It still shows the title and description, with
 * the metadata fields blank.
 */
final class Audio239656$18 implements Runnable {
    Audio239656$18(Audio239656 parent, AudioItem track) {
        this.$this = parent;
        this.val$track = track;
    }

    final Audio239656 $this;
    final AudioItem val$track;

    @Override
    public final void run() {
        $this.removeDialog(3);
        $this.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled in, unlike the metadata path,
        // which prepares it afterwards.
        $this.prepareTrackInfoDialog();
        $this.trackInfoTitle = val$track.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = val$track.description;
        $this.updateTrackInfoFields();
        $this.showingTrackInfo = true;
        $this.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

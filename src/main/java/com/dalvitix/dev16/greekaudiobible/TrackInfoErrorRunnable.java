package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows dialog 2 with only the title and description when no metadata could be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio239652 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio239652 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio239652.clearTrackInfo(this.owner);
        // The panel is updated before the fields are set, so it reflects the cleared state.
        Audio239652.updateTrackInfoPanel(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio239652.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

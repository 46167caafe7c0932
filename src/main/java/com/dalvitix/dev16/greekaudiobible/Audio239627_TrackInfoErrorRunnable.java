package com.dalvitix.dev16.greekaudiobible;

final class Audio239627_TrackInfoErrorRunnable implements Runnable {
    final Audio239627 activity;
    final AudioItem item;

    Audio239627_TrackInfoErrorRunnable(Audio239627 audio239627, AudioItem audioItem) {
        this.activity = audio239627;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio239627.clearPendingTrackInfo(this.activity);
        Audio239627.refreshTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio239627.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

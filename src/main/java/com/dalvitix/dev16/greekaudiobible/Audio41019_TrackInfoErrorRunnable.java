package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback used when reading metadata fails: it shows the track info with only the title and
 * description.
 */
final class Audio41019_TrackInfoErrorRunnable implements Runnable {
    final Audio41019 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio41019_TrackInfoErrorRunnable(Audio41019 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        // Cleared before the fields are filled, unlike in the metadata callback, where it is cleared
        // only after the dialog data is set.
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Path logged as an AssetFileDescriptor error. It still opens dialog 2 instead of a toast, showing
 * only the item's title and description.
 */
final class Audio239628_TrackInfoErrorRunnable implements Runnable {
    final Audio239628 outer;
    final AudioItem item;

    Audio239628_TrackInfoErrorRunnable(final Audio239628 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingInfoTask = null;
        // Unlike the metadata path, the pending item is cleared before the fields are filled in,
        // and it is not cleared again afterwards.
        this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // An empty string fills every text field except the title and description, which come
        // from the item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position resets to 0 for each shown item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

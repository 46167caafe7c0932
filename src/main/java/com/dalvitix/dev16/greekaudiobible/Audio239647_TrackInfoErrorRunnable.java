package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback shown when metadata cannot be read: only the item's title and description are filled,
 * with the other fields empty.
 */
final class Audio239647_TrackInfoErrorRunnable implements Runnable {
    final Audio239647 this$0;
final AudioItem val$item;

Audio239647_TrackInfoErrorRunnable(final Audio239647 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Cleared here before the fields are set and before the scroll reset, unlike the
        // metadata path, which clears it after them.
        this.this$0.gettingTrackInfoItem = null;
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

package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback shown when metadata cannot be read: only the item's title and description are filled,
 * with the other fields empty.
 */
final class Audio239647$18 implements Runnable {
    final Audio239647 this$0;
final AudioItem val$item;

Audio239647$18(final Audio239647 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio239647.resetTrackInfo(this.this$0);
        // Called here before the fields are set and before updateTrackInfoViews, unlike the
        // metadata path, which calls it after them.
        Audio239647.updateTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio239647.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

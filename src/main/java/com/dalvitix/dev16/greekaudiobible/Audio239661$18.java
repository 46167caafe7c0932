package com.dalvitix.dev16.greekaudiobible;

final class Audio239661$18 implements Runnable {
    final Audio239661 outer;
    final AudioItem item;

    Audio239661$18(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio239661.dismissProgressDialog(outer);
        // This is the fallback when metadata could not be read: the item's title and description
        // are shown with every other field left blank.
        Audio239661.resetCurrentDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio239661.updatePlayButtonState(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The analytics label is what tells this path apart from the one that found metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}

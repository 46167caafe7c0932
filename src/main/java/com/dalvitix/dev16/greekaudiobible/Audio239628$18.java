package com.dalvitix.dev16.greekaudiobible;

final class Audio239628$18 implements Runnable {
    final Audio239628 outer;
    final AudioItem item;

    Audio239628$18(final Audio239628 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoFields();
        // Unlike the metadata path, the dialog is refreshed before the fields are filled in, and
        // it is not refreshed again afterwards.
        this.outer.refreshTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        final Audio239628 outer = this.outer;
        // One empty string fills every text field except the title and description, which come
        // from the item.
        final String trackInfoArtist = "";
        outer.trackInfoArtist = trackInfoArtist;
        this.outer.trackInfoAlbum = trackInfoArtist;
        this.outer.trackInfoYear = trackInfoArtist;
        this.outer.trackInfoShoutcast = trackInfoArtist;
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback used when the file descriptor could not be obtained: shows the item's title and
 * description only.
 */
final class Audio239630$18 implements Runnable {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630$18(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // The dialog is prepared before the fields are set, the reverse of the order used in
        // Audio239630$17.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio",
                    "Show Track Info",
                    "Error (AssetFileDescriptor)");
    }
}

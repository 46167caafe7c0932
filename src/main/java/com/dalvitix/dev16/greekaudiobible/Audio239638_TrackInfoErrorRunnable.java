/*
 * A Runnable that closes dialog 3 and shows the outer Audio239638's info dialog with only the
 * item's title and description. It clears the running task and the pending request first.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239638_TrackInfoErrorRunnable implements Runnable {

    Audio239638_TrackInfoErrorRunnable(final Audio239638 audio239638, final AudioItem audioItem) {
        this.outer = audio239638;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The analytics label records that info was shown without read metadata, unlike the
        // listener path.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio239638 outer;
    final AudioItem item;

}

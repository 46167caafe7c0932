/*
 * Runs when a track's audio file cannot be opened for reading metadata. It closes dialog 3, drops
 * the owner's pending task and request, and fills the owner's track-info fields from the item
 * alone, leaving album, artist, year and stream status blank. It then resets the scroll offset,
 * marks the info as showing, opens dialog 2 and logs the error path.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41024_AudioItemInfoFailureRunnable implements Runnable {
    final Audio41024 owner;
    final AudioItem item;

    Audio41024_AudioItemInfoFailureRunnable(Audio41024 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Called before the fields are set, unlike the metadata path, where it runs after
        // showingTrackInfo.
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

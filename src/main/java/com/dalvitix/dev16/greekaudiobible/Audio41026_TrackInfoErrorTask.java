/*
 * Runnable for the error path of showing track info. It clears the owner's pending task and item
 * and fills title and description from the item. It sets artist, album, year and shoutcast to
 * empty strings and the scroll position to 0, then shows dialog 2 in place of dialog 3 and logs
 * the fallback.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41026_TrackInfoErrorTask implements Runnable {
    final Audio41026 owner;
    final AudioItem item;

    Audio41026_TrackInfoErrorTask(Audio41026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

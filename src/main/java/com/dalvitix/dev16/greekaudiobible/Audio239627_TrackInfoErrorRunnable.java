/*
 * Fallback used when track metadata cannot be read. It removes dialog 3, clears the pending task
 * references and shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast fields empty.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239627_TrackInfoErrorRunnable implements Runnable {
    final Audio239627 activity;
    final AudioItem item;

    Audio239627_TrackInfoErrorRunnable(Audio239627 audio239627, AudioItem audioItem) {
        this.activity = audio239627;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The third label separates this fallback from the successful metadata path in the
        // analytics log.
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

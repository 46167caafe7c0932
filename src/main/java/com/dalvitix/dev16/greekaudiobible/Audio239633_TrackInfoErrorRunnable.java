/*
 * Shows the track info dialog for one audio item when its metadata could not be read. It clears
 * the pending task and item, fills only the title and description, and empties the other info
 * fields.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239633_TrackInfoErrorRunnable implements Runnable {
    final Audio239633 activity;
    final AudioItem audioItem;

    Audio239633_TrackInfoErrorRunnable(Audio239633 audio239633, AudioItem audioItem) {
        this.activity = audio239633;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The analytics label tells this fallback apart from the MediaMetadata success path.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/*
 * Runnable that closes the owner's dialog 3, clears its pending task and item, and fills the
 * track-info fields from the item alone: title and description, with the other fields empty. It
 * then resets the scroll offset, marks the info as showing, opens dialog 2 and logs an analytics
 * action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239644_TrackInfoFallbackTask implements Runnable {
    final Audio239644 owner;
    final AudioItem item;

    Audio239644_TrackInfoFallbackTask(Audio239644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending request is cleared before fields are filled, unlike Audio239644_TrackInfoMetadataListener.
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

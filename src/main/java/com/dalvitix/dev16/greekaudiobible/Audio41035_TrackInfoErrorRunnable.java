package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback for one captured item whose details cannot be read. It logs the AssetFileDescriptor
 * error label.
 */
final class Audio41035_TrackInfoErrorRunnable implements Runnable {
    final Audio41035 owner;
    final AudioItem item;

    Audio41035_TrackInfoErrorRunnable(Audio41035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runnable follows the same steps as the metadata path, but every metadata field is
        // left empty. Here the pending item is cleared before the fields are filled.
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll is reset so dialog 2 opens at the top rather than at an earlier track's offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

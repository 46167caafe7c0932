/*
 * Shows the track info dialog when the track's metadata could not be read. Only the title and
 * description are filled, the other fields are blanked, the scroll is reset, and the action is
 * logged with an error label.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239634_TrackInfoErrorRunnable implements Runnable {
    final Audio239634 outer;
    final AudioItem track;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        // Clears the pending item before the fields are filled, the reverse of the metadata
        // listener's order.
        outer.pendingItem = null;
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239634_TrackInfoErrorRunnable(Audio239634 outer, AudioItem track) {
        super();
        this.outer = outer;
        this.track = track;
    }
}

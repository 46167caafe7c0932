/*
 * Shows the track-info dialog on the Audio41041 activity with only item's title and description.
 * It blanks artist, album, year and shoutcast, and logs the lookup as an AssetFileDescriptor
 * error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41041_TrackInfoFallbackTask implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 before dialog 2 is shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    // constructors
    final Audio41041 outer;
    final AudioItem item;
    Audio41041_TrackInfoFallbackTask(Audio41041 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}

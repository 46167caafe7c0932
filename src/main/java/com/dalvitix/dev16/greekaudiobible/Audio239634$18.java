package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when the track's file cannot be opened: shows the dialog with only title and
 * description.
 */
final class Audio239634$18 implements Runnable {
    final Audio239634 outer;
    final AudioItem track;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio239634.hideLoadingState(outer);
        // Prepares the dialog before the fields are filled, the reverse of the metadata listener's
        // order.
        Audio239634.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Audio239634.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio239634$18(Audio239634 outer, AudioItem track) {
        super();
        this.outer = outer;
        this.track = track;
    }
}

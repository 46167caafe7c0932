package com.dalvitix.dev16.greekaudiobible;

final class Audio41031$18 implements Runnable {
    final Audio41031 this$0;
    final AudioItem val$audioItem;

    Audio41031$18(Audio41031 audio41031, AudioItem audioitem) {
        this$0 = audio41031;
        val$audioItem = audioitem;
    }

    /**
     * Fallback path when track information could not be read: only the item's own title and
     * description are shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio41031.clearTrackInfo(this$0);
        // Unlike the metadata path, the dialog is prepared before the fields are filled in.
        Audio41031.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio41031.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

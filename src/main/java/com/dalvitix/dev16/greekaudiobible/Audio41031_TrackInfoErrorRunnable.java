package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_TrackInfoErrorRunnable implements Runnable {
    final Audio41031 this$0;
    final AudioItem val$audioItem;

    Audio41031_TrackInfoErrorRunnable(Audio41031 audio41031, AudioItem audioitem) {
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
        this$0.trackInfoTask = null;
        // Unlike the metadata path, the pending request is cleared before the fields are filled in.
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

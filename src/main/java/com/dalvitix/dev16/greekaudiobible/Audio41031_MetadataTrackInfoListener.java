package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_MetadataTrackInfoListener implements MetadataListener {
    final Audio41031 this$0;
    final AudioItem val$audioItem;

    Audio41031_MetadataTrackInfoListener(Audio41031 audio41031, AudioItem audioitem) {
        this$0 = audio41031;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is closed before dialog 2 is shown with the fetched information.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$audioItem.title;
        // With no metadata, the fields are set to empty strings so values from the previous track
        // do not show.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingAudioItem = null;
        this$0.showDialog(2);
        // The analytics label records that the information came from MediaMetadata.
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev16.greekaudiobible;

final class Audio41031$16 implements MetadataTask.LoadListener {
    final Audio41031 this$0;
    final AudioItem val$audioItem;

    Audio41031$16(Audio41031 audio41031, AudioItem audioitem) {
        this$0 = audio41031;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 trackmetadata2) {
        this$0.showTrackInfo(val$audioItem, trackmetadata2);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 store the message as the invalid-info text; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastInvalidInfoHtml = s;
        }
    }
}

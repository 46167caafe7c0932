package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio41031 this$0;
    final AudioItem val$audioItem;

    Audio41031_DownloadTrackInfoListener(Audio41031 audio41031, AudioItem audioitem) {
        this$0 = audio41031;
        val$audioItem = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackmetadata2) {
        this$0.showTrackInfo(val$audioItem, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store the message as the invalid-info text; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastInvalidInfoHtml = s;
        }
    }
}

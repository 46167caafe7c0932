package com.dalvitix.dev16.greekaudiobible;

final class Audio239633_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final /* synthetic */ Audio239633 activity;
    final /* synthetic */ AudioItem audioItem;

    Audio239633_DownloadTrackInfoListener(Audio239633 audio239633, AudioItem audioItem) {
        this.activity = audio239633;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only these two failure codes keep str in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}

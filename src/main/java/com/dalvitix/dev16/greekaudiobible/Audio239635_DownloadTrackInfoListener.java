package com.dalvitix.dev16.greekaudiobible;

final class Audio239635_DownloadTrackInfoListener
        implements MetadataTask.LoadListener {
    final Audio239635 activity;
    final AudioItem item;

    Audio239635_DownloadTrackInfoListener(Audio239635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    /**
     * Only codes -3 and -1 record the rejected HTML on the activity; other error codes are
     * ignored.
     */
    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.activity.lastInvalidHtml = html;
        }
    }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Shoutcast info callback for one item. Loaded info is passed to showTrackInfo on the activity for
 * that item.
 */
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
     * Only invalid-page and connection codes record the rejected HTML on the activity; other
     * error codes are ignored.
     */
    @Override
    public final void onError(String html, int code) {
        if ((code == MetadataTask.ERROR_INVALID_PAGE) || (code == MetadataTask.ERROR_CONNECTION)) {
            // Only the latest matching error's html is kept.
            this.activity.lastInvalidHtml = html;
        }
    }
}

/*
 * Callback for a metadata load on one audio item. A successful result goes to the activity with
 * that item for display, and some errors store their message on the activity.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239627_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239627 activity;
    final AudioItem item;

    Audio239627_DownloadTrackInfoListener(Audio239627 audio239627, AudioItem audioItem) {
        this.activity = audio239627;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only these two codes are kept; any other error code leaves the activity unchanged.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastInvalidPageHtml = msg;
        }
    }
}

/*
 * Receives the result of a MetadataTask for one item: loaded Shoutcast info goes to the activity
 * to be shown, and an invalid-page or connection error stores its message in lastBadHtml, while
 * other error codes are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41019_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio41019 activity;
    private final AudioItem item;

    Audio41019_DownloadTrackInfoListener(Audio41019 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        this.activity.showStreamTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastBadHtml = message;
        }
    }
}

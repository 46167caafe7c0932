/*
 * Receives metadata-task results for one audio item. On success it passes the shoutcast info to
 * the activity for display; on an invalid page or connection failure it records the failing url in
 * the activity's lastBadHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239633_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239633 activity;
    final AudioItem audioItem;

    Audio239633_DownloadTrackInfoListener(Audio239633 audio239633, AudioItem audioItem) {
        this.activity = audio239633;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two failure codes keep url in lastBadHtml. Other codes are ignored.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastBadHtml = url;
        }
    }
}

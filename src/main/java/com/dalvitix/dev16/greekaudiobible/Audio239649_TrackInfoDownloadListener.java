/*
 * A MetadataTask listener tied to one AudioItem. On success it hands that item and the received
 * metadata to activity.showTrackInfo. On an error it only stores the message; other status codes
 * leave lastInvalidInfoHtml unchanged.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239649_TrackInfoDownloadListener implements MetadataTask.LoadListener {
    final Audio239649 activity;
    final AudioItem item;

    Audio239649_TrackInfoDownloadListener(Audio239649 audioActivity, AudioItem currentItem) {
        this.activity = audioActivity;
        this.item = currentItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only these two error codes keep the returned message
        if (statusCode == MetadataTask.ERROR_INVALID_PAGE || statusCode == MetadataTask.ERROR_CONNECTION) {
            activity.lastInvalidInfoHtml = message;
        }
    }
}

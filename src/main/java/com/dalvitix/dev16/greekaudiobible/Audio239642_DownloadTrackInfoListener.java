/*
 * Handles the result of a metadata download for one audio item: on success it shows the track info
 * on the activity, and on an invalid-page or connection error it stores the URL in the activity's
 * lastBadPage.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239642_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642_DownloadTrackInfoListener(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void onLoaded(ShoutcastInfo metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override final public void onError(String url, int errorCode) {
        if ((errorCode == MetadataTask.ERROR_INVALID_PAGE) || (errorCode == MetadataTask.ERROR_CONNECTION)) {
            activity.lastBadPage = url;
        }
    }
}

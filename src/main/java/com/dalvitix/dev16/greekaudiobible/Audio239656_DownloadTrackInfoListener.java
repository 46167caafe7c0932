/*
 * Forwards the result of a MetadataTask track-info download to its Audio239656 activity, with the
 * track fixed when the listener is created.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239656_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    Audio239656_DownloadTrackInfoListener(Audio239656 parent, AudioItem track) {
        this.activity = parent;
        this.track = track;
    }

    final Audio239656 activity;
    final AudioItem track;

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only invalid-page and connection errors keep their error text on the activity; other
        // errors are ignored.
        if (responseCode == MetadataTask.ERROR_INVALID_PAGE || responseCode == MetadataTask.ERROR_CONNECTION) {
            activity.lastBadHtml = error;
        }
    }
}

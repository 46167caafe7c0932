/*
 * Receives the result of a MetadataTask for one AudioItem: loaded ShoutcastInfo is passed to the
 * activity to show, while two error codes store the failing URL in the activity's lastInvalidUrl.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239632_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239632 activity;
    final AudioItem item;

    Audio239632_DownloadTrackInfoListener(final Audio239632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only invalid-page and connection errors mark the URL invalid; any other code is ignored.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastInvalidUrl = url;
        }
    }
}

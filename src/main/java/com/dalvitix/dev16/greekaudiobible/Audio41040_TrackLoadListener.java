/*
 * Passes a MetadataTask result for item to the activity's showTrackInfo; failures only store error
 * text.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41040_TrackLoadListener implements MetadataTask.LoadListener {
    final Audio41040 outer;
    final AudioItem item;

    Audio41040_TrackLoadListener(final Audio41040 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String error, int status) {
        // Only the invalid-page and connection errors keep their text in lastInvalidPageHtml;
        // other statuses are ignored.
        if (status == MetadataTask.ERROR_INVALID_PAGE || status == MetadataTask.ERROR_CONNECTION) {
            outer.lastInvalidPageHtml = error;
        }
    }
}

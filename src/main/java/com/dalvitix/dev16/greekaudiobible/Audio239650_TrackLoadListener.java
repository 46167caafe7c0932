/*
 * Connects a MetadataTask for one item back to the activity. A successful load hands the parsed
 * stream info to showTrackInfo. An invalid-page or connection error stores the status line in
 * lastInvalidHtml, and every other error code is ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239650_TrackLoadListener implements MetadataTask.LoadListener {

    final Audio239650 activity;
    final AudioItem item;

    Audio239650_TrackLoadListener(final Audio239650 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String trackInfoStatusLine,
                                   final int errorCode) {
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            activity.lastInvalidHtml = trackInfoStatusLine;
        }
    }
}

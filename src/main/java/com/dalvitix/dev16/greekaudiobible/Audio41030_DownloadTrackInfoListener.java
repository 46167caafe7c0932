/*
 * Passes the result of a MetadataTask lookup for one AudioItem to an Audio41030 activity. A
 * successful load goes to showTrackInfo together with the item. An error stores its string
 * argument in lastInvalidPageHtml only for ERROR_INVALID_PAGE or ERROR_CONNECTION, and other codes
 * are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41030_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio41030 activity;
    final AudioItem item;

    Audio41030_DownloadTrackInfoListener(final Audio41030 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String requestUrl, int statusCode) {
        // remember the URL of a request that failed with one of these codes
        if (statusCode == MetadataTask.ERROR_INVALID_PAGE || statusCode == MetadataTask.ERROR_CONNECTION) {
            activity.lastInvalidPageHtml = requestUrl;
        }
    }
}

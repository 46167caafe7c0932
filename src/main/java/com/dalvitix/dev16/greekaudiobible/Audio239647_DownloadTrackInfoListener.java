/*
 * Forwards a MetadataTask's result for one AudioItem to the activity, where success shows the
 * Shoutcast track info.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239647_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239647 activity;
final AudioItem item;

Audio239647_DownloadTrackInfoListener(final Audio239647 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String responseContent, final int statusCode) {
        // Only these two codes save the response body in lastBadHtml. Any other code leaves it
        // unchanged, and nothing else happens.
        if (statusCode == MetadataTask.ERROR_INVALID_PAGE || statusCode == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastBadHtml = responseContent;
        }
    }
}

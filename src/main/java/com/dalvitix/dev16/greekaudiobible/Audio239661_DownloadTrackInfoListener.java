/*
 * Receives the result of a metadata lookup for one audio item. On success it passes the item and
 * its metadata to the activity for display; after a bad page or a connection error it stores the
 * returned HTML on the activity.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239661_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239661 outer;
    final AudioItem item;

    Audio239661_DownloadTrackInfoListener(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        outer.showTrackInfo(item,metadata);
    }

    @Override
    public final void onError(String htmlString, int errorCode) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            outer.lastBadHtml = htmlString;
        }
    }

}

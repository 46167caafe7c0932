/*
 * Passes a metadata task's callbacks for one audio item on to the outer Audio239628: a successful
 * load hands the item and the fetched stream info to showTrackInfo, while an error only records
 * the returned html.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239628_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239628 outer;
    final AudioItem item;

    Audio239628_DownloadTrackInfoListener(final Audio239628 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only the connection and invalid-page codes keep the html; other error codes are dropped.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.outer.lastInvalidHtml = html;
        }
    }
}

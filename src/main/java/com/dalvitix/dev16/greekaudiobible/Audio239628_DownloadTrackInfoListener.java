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
        // Only the -1 and -3 codes keep the html for later use; other error codes are dropped.
        if (code == -3 || code == -1) {
            this.outer.lastInvalidHtml = html;
        }
    }
}

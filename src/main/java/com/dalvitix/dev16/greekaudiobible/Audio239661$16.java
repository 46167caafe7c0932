package com.dalvitix.dev16.greekaudiobible;

final class Audio239661$16 implements Downloader.DownloadListener {
    final Audio239661 outer;
    final AudioItem item;

    Audio239661$16(Audio239661 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadedMetadata metadata) {
        // The metadata is passed to the outer activity together with the item this listener was
        // created for.
        Audio239661.displayTrackMetadata(outer, item,metadata);
    }

    @Override
    public final void onError(String htmlString, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastInvalidHtml = htmlString;
        }
    }

}

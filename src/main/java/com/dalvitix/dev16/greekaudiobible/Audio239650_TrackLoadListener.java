package com.dalvitix.dev16.greekaudiobible;

final class Audio239650_TrackLoadListener implements Downloader.DownloadListener {

    final Audio239650 activity;
    final AudioItem item;

    Audio239650_TrackLoadListener(final Audio239650 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        Audio239650.showTrackInfo(activity, item, shoutcastInfo);
    }

    @Override
    public final void onTrackError(final String trackInfoStatusLine,
                                   final int errorCode) {
        // Only error codes -3 and -1 keep the status line in lastInvalidHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastInvalidHtml = trackInfoStatusLine;
        }
    }
}

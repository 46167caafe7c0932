package com.dalvitix.dev16.greekaudiobible;

final class Audio41037$16 implements Downloader.DownloadListener {
    final Audio41037 audio;
    final AudioItem item;

    Audio41037$16(Audio41037 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onDownloadError(String bodyPreview, int errorCode) {
        // Only error codes -3 and -1 keep the body preview; other codes leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = bodyPreview;
        }
    }
}

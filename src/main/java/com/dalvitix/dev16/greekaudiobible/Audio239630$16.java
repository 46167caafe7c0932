package com.dalvitix.dev16.greekaudiobible;

/**
 * Metadata callback bound to one item; shows loaded metadata for it, or records the URL on error.
 */
final class Audio239630$16 implements MetadataTask.LoadListener {
    final Audio239630 owner;
    final AudioItem item;
    Audio239630$16(Audio239630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded( TrackMetadata2 trackInfo ) {
        owner.showTrackMetadata(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int err) {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if (err == -3
                || err == -1) {
            owner.metadataErrorUrl = url;
        }
    }
}

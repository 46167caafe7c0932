package com.dalvitix.dev16.greekaudiobible;

/**
 * Metadata load callback for one item; only error types -1 and -3 are recorded on the owner.
 */
final class Audio239645$16 implements MetadataTask.LoadListener {

    Audio239645$16(Audio239645 audio239645, AudioItem audioItem) {
        owner = audio239645;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata2) {
        Audio239645.access$2900(owner, item, metadata2);
    }

    @Override
    public final void onError(String filename, int errorType) {
        switch(errorType) {
            default:
                return;

            // Only these two codes store the filename; every other code is ignored.
            case -1:
            case -3:
                owner.metadataErrorFilename = filename;
                break;
        }
    }

    final Audio239645 owner;
    final AudioItem item;
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Reports Shoutcast information for a track and records the url that failed for the two error
 * codes handled.
 */
final class Audio41018_TrackInfoDownloadListener implements MetadataTask.LoadListener {
    /**
     * The owner is kept for the whole request. onError writes into its lastBadInfoUrl field.
     */
    final Audio41018 owner;
    final AudioItem item;

    /**
     * Both values are kept as given. The item goes back with the result, so the dialog describes
     * the track that was asked about.
     */
    Audio41018_TrackInfoDownloadListener(Audio41018 ownerParam, AudioItem itemParam) {
        owner = ownerParam;
        item = itemParam;
    }

    @Override
    final public void onLoaded(ShoutcastInfo inf) {
        owner.showTrackInfo(item, inf);
    }

    @Override
    final public void onError(String url, int error) {
        switch (error) {
            // Other error codes are ignored and leave lastBadInfoUrl unchanged.
            case MetadataTask.ERROR_CONNECTION:
            case MetadataTask.ERROR_INVALID_PAGE:
                // remember the url that could not be read
                owner.lastBadInfoUrl = url;
                break;
        }
    }
}

/*
 * MetadataTask listener for one item: on success it hands the item and the loaded info to the
 * activity's showTrackInfo; on error it only keeps the last meta text.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239663_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final AudioItem item;
    final Audio239663 activity;
    Audio239663_TrackInfoLoadListener(final Audio239663 act, final AudioItem mediaItem) {
        activity = act;
        item = mediaItem;
    }
    @Override
    public final void onLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String lastTrackMetaInfo, int err) {
        // The text is kept only for invalid-page and connection errors; any other error code
        // leaves lastTrackInfoHtml unchanged.
        if (err == MetadataTask.ERROR_INVALID_PAGE || err == MetadataTask.ERROR_CONNECTION) {
            activity.lastTrackInfoHtml = lastTrackMetaInfo;
        }
    }
}

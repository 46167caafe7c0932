/*
 * Receives the result of a MetadataTask for one audio item and hands it to the activity: loaded
 * info is shown, and an invalid page or connection error records the failing URL.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41031_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio41031 activity;
    final AudioItem audioItem;

    Audio41031_DownloadTrackInfoListener(Audio41031 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            activity.lastInvalidInfoHtml = url;
        }
    }
}

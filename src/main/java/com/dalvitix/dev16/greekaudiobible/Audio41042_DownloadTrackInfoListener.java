/*
 * Receives the metadata task's result for one track, showing its info on the activity on success
 * and recording the page URL on invalid-page or connection errors.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_DownloadTrackInfoListener implements MetadataTask.LoadListener {
   Audio41042_DownloadTrackInfoListener(Audio41042 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Other error codes are ignored, so lastBadHtml keeps its earlier value.
        if(code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION)
            audio.lastBadHtml = url;
    }

    final Audio41042 audio;
    final AudioItem item;
}

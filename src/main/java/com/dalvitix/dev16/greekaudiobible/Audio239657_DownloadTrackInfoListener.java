/*
 * Connects a metadata task's callbacks to the activity: a successful load goes to showTrackInfo
 * together with the item it was requested for, while an error only updates the activity's stored
 * error HTML and shows nothing.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_DownloadTrackInfoListener implements MetadataTask.LoadListener
{
    final Audio239657 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    Audio239657_DownloadTrackInfoListener(Audio239657 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errHtml, int errId)
    {
        // Only these error codes keep their message
        if(errId == MetadataTask.ERROR_INVALID_PAGE || errId == MetadataTask.ERROR_CONNECTION) {
            activity.lastTrackInfoHtml = errHtml;
        }
    }
}

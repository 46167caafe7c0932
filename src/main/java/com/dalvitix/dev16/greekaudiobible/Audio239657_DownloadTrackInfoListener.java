package com.dalvitix.dev16.greekaudiobible;

final class Audio239657_DownloadTrackInfoListener implements MetadataTask.LoadListener
{
    final Audio239657 this0;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo trackinfo)
    {
        this0.showTrackInfo(item, trackinfo);
    }

    Audio239657_DownloadTrackInfoListener(Audio239657 audio239657, AudioItem audioitem)
    {
        this0 = audio239657;
        item = audioitem;
    }

    @Override
    public final void onError(String errHtml, int errId)
    {
        // Only these error codes keep their message
        if(errId == -3 || errId == -1) {
            this0.lastTrackInfoHtml = errHtml;
        }
    }
}

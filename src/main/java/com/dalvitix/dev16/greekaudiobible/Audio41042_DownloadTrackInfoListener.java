package com.dalvitix.dev16.greekaudiobible;

final class Audio41042_DownloadTrackInfoListener implements MetadataTask.LoadListener {
   Audio41042_DownloadTrackInfoListener(Audio41042 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackmetadata2)
    {
        audio.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the returned text. Other error codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio41042 audio;
    final AudioItem item;
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Passes loaded track metadata to the activity and records the failing text for some error codes.
 */
final class Audio239659_TrackInfoLoadListener implements MetadataTask.LoadListener {

    final Audio239659 activity;

    private final AudioItem item;

    Audio239659_TrackInfoLoadListener(Audio239659 audio239659, AudioItem audioitem)
    {
        activity = audio239659;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackmetadata2)
    {
        activity.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string as lastBadInfoUrl; all other errors are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadInfoUrl = s;
        }
    }
}

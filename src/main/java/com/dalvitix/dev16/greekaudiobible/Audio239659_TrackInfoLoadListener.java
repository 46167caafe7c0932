/*
 * Passes a loaded ShoutcastInfo, together with the item it was created for, to the activity's
 * showTrackInfo. On an invalid-page or connection error it records the failing URL on the
 * activity.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239659_TrackInfoLoadListener implements MetadataTask.LoadListener {

    final Audio239659 activity;

    private final AudioItem item;

    Audio239659_TrackInfoLoadListener(Audio239659 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the string as lastBadInfoUrl; all other errors are ignored.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION)
        {
            // Each matching error overwrites the field, so it holds only the most recent failing
            // URL.
            activity.lastBadInfoUrl = url;
        }
    }
}

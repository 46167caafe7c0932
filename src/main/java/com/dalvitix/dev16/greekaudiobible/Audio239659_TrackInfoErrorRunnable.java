package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback used on an AssetFileDescriptor error: shows the item's own title and description with
 * the other fields left empty.
 */
final class Audio239659_TrackInfoErrorRunnable implements Runnable {


    final Audio239659 activity;

    private final AudioItem item;

    Audio239659_TrackInfoErrorRunnable(Audio239659 audio239659, AudioItem audioitem)
    {
        activity = audio239659;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the metadata path, prepareTrackInfo runs before the fields are filled in here.
        activity.prepareTrackInfo();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback that shows track info with only title and description, logged as an AssetFileDescriptor
 * error.
 */
final class Audio239642$18 implements Runnable {
    final Audio239642 activity;
    final AudioItem audioItem;

    Audio239642$18(Audio239642 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override final public void run() {
        activity.removeDialog(3);
        Audio239642.access$4500(activity);
        Audio239642.access$4700(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio239642.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

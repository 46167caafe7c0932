package com.dalvitix.dev16.greekaudiobible;

final class Audio239660$18
implements Runnable
{
    final Audio239660 audio;
    final AudioItem audioItem;

    Audio239660$18(Audio239660 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // Buttons are refreshed here before the fields are set, whereas the metadata path
        // refreshes them afterwards.
        audio.refreshTrackInfoButtons();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

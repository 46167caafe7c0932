package com.dalvitix.dev16.greekaudiobible;

final class Audio41028_TrackInfoErrorRunnable implements Runnable {
    final Audio41028 audio;
    final AudioItem item;

    Audio41028_TrackInfoErrorRunnable(Audio41028 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void run() {
        // Shows the track info dialog with only the item's own title and description when reading
        // the file failed.
        audio.removeDialog(3);
        audio.stopLoadingTrackInfo();
        // Released before the fields are filled, unlike the success path, since no metadata is
        // read here.
        audio.releaseMediaMetadata();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setupTrackInfoPausing();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

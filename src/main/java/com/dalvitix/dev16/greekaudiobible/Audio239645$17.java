package com.dalvitix.dev16.greekaudiobible;

final class Audio239645$17 implements MetadataListener {

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear at once.
        owner.removeDialog(3);
        Audio239645.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with blank artist, album and year.
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The comment is always cleared because TrackMetadata supplies none here.
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio239645.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio239645.access$4700(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio239645$17(Audio239645 audio239645, AudioItem audioItem) {
        owner = audio239645;
        item = audioItem;
    }

    final Audio239645 owner;
    final AudioItem item;
}

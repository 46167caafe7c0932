package com.dalvitix.dev16.greekaudiobible;

final class Audio41029$17 implements MetadataListener
{
    final Audio41029 outer;
    final AudioItem item;

    Audio41029$17(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metData)
    {
    	// The progress dialog is closed before the track-info dialog is shown.
    	outer.removeDialog(3);
        Audio41029.access$4500(outer);

        outer.trackTitle = item.title;

        // Null metadata still shows the dialog, with blank artist, album and year fields.
        if (metData != null)
        {
            outer.trackArtist = metData.artist;
            outer.trackAlbum = metData.album;
            outer.trackYear = metData.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackDetails = "";
        outer.trackFileName = item.fileName;
        Audio41029.access$4300(outer);
        // The flag is set before showDialog(2) so that the dialog's setup can see it.
        outer.trackInfoShowing = true;
        Audio41029.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

package com.dalvitix.dev16.greekaudiobible;

final class Audio41029$18 implements Runnable
{
    final Audio41029 outer;
    final AudioItem item;


    Audio41029$18(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        Audio41029.access$4500(outer);
        // This fallback shows only the title and file name when metadata could not be read.
        Audio41029.access$4700(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackDetails = "";
        outer.trackFileName = item.fileName;
        Audio41029.access$4300(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

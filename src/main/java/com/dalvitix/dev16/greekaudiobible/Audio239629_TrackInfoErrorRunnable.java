package com.dalvitix.dev16.greekaudiobible;

final class Audio239629_TrackInfoErrorRunnable implements Runnable
{
  final Audio239629 this$0;
  final AudioItem val$item;

  Audio239629_TrackInfoErrorRunnable(Audio239629 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    // The fallback path with no metadata still shows the info dialog, only with the title and
    // description.
    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

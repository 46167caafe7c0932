package com.dalvitix.dev16.greekaudiobible;

final class Audio239629$18 implements Runnable
{
  final Audio239629 this$0;
  final AudioItem val$item;

  Audio239629$18(Audio239629 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio239629.access$4500(this$0);
    Audio239629.access$4700(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio239629.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    // The fallback path with no metadata still shows the info dialog, only with the title and
    // description.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

package com.dalvitix.dev16.greekaudiobible;

final class Audio41038$18
  implements Runnable
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038$18(Audio41038 paramAudio41038, AudioItem paramAudioItem)
  {
    this.outer = paramAudio41038;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // A fallback that shows the item's own title and description with the metadata fields blanked.
    this.outer.removeDialog(3);
    Audio41038.access$4500(this.outer);
    Audio41038.access$4700(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Blanking keeps values from an earlier track out of the dialog.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio41038.access$4300(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

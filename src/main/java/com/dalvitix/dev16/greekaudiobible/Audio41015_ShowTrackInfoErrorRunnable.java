package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when track metadata can't be read: the dialog shows only the item's own title and
 * description.
 */
final class Audio41015_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio41015 outer;
  final AudioItem item;

  Audio41015_ShowTrackInfoErrorRunnable(Audio41015 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio41015.access$4500(outer);
    // access$4700 is called here before the fields are set, whereas Audio41015_TrackInfoMetadataListener
    // calls it after.
    Audio41015.access$4700(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    Audio41015.access$4300(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

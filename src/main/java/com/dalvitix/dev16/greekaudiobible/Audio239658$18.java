package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback for a failed file descriptor read: shows track info with only the item's title and
 * description.
 */
final class Audio239658$18
  implements Runnable
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658$18(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
	this.outer.removeDialog(3);
	Audio239658.access$4500(this.outer);
	// Called before the fields are set here, whereas the metadata path calls it after setting
	// them.
	Audio239658.access$4700(this.outer);
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    Audio239658.access$4300(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog once metadata is ready, using empty strings when none was found.
 */
final class Audio239658$17
  implements MetadataListener
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658$17(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataReady(TrackMetadata meta)
  {
	// Dialog 3 is removed before dialog 2 is shown with the new track fields.
	this.outer.removeDialog(3);
	Audio239658.access$4500(this.outer);
    this.outer.trackInfoTitle = item.title;
    if (meta != null)
    {
      this.outer.trackInfoArtist = meta.artist;
      this.outer.trackInfoAlbum = meta.album;
      this.outer.trackInfoYear = meta.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Cleared on every call so an earlier value is never shown with this item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    Audio239658.access$4300(this.outer);
    this.outer.showingTrackInfo = true;
    Audio239658.access$4700(this.outer);
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}

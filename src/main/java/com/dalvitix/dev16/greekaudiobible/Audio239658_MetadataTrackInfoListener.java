/*
 * Metadata callback that fills the activity's trackInfo fields for its AudioItem, with blank
 * artist, album and year when no metadata came back. It then clears the pending task and item,
 * sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239658_MetadataTrackInfoListener
  implements MetadataListener
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658_MetadataTrackInfoListener(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata meta)
  {
	this.outer.removeDialog(3);
	this.outer.trackInfoTask = null;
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
    // On this path the Shoutcast field is always blank and the scroll position starts again at 0.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}

/*
 * Runnable for a failed metadata read: title and description come from the item, while artist,
 * album, year and Shoutcast are left blank. The pending task and item are cleared before dialog 3
 * is swapped for dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239658_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio239658 outer;
  final AudioItem item;

  Audio239658_TrackInfoErrorRunnable(Audio239658 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
	this.outer.removeDialog(3);
	this.outer.trackInfoTask = null;
	this.outer.pendingItem = null;
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

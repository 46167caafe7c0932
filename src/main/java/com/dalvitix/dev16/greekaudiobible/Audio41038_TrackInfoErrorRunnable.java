/*
 * Fallback run when track info cannot be read: it fills the activity's track-info fields with only
 * the item's title and description, clears the pending task and item, and swaps dialog 3 for
 * dialog 2. This matches the metadata listener's null-metadata case except for the logged label.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41038_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038_TrackInfoErrorRunnable(Audio41038 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.gettingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // Blanked rather than left unset so fields from a previously shown track do not appear.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

/*
 * Handles the failure case when reading one item's track info: it removes dialog 3 and clears both
 * the task and the pending track. It then shows dialog 2 with only the item's title and
 * description, leaves the other fields blank, and logs the error to analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239662_TrackInfoErrorRunnable implements Runnable
{
  final Audio239662 audio;
  final AudioItem item;

  Audio239662_TrackInfoErrorRunnable(Audio239662 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);

    this.audio.trackInfoTask = null;
    this.audio.pendingTrack = null;

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll position is reset so the dialog does not reopen at a position left over from an
    // earlier track.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);

    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

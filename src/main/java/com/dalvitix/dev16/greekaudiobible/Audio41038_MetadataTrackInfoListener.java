/*
 * When media metadata finishes loading, copies the item and its metadata into the activity's
 * track-info fields, clears the pending task and item, then swaps dialog 3 for dialog 2 and logs
 * the event. The fields must be set before showDialog(2) so the dialog reads the new values.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41038_MetadataTrackInfoListener
  implements MetadataListener
{
  final Audio41038 outer;
  final AudioItem item;

  Audio41038_MetadataTrackInfoListener(Audio41038 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Reset to 0 so each new track's info starts unscrolled.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackInfoItem = null;
    this.outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}

/*
 * Plays the same role as the metadata listener for the other activity. On load it clears that
 * activity's lookup task and item, fills its track-info fields from the item and the metadata, and
 * replaces the loading dialog with the info dialog.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239629_FileInfoLoader implements MetadataListener
{
  final Audio239629 activity;
  final AudioItem item;

  Audio239629_FileInfoLoader(Audio239629 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    activity.removeDialog(Audio239629.DIALOG_TRACK_INFO_LOADING);
    // Both pending references are nulled before the result is shown.
    activity.trackInfoTask = null; activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // Null metadata falls back to empty strings for artist, album and year, while title and
    // description come from the item either way.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio239629.DIALOG_TRACK_INFO);
    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}

/*
 * Handles media metadata loaded for one audio item by filling the track-info fields of the owning
 * Audio239662 and showing dialog 2. It first removes dialog 3 and clears the running task. Title
 * and description always come from the item, while artist, album and year come from the metadata.
 * The event is then logged to analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239662_MetadataTrackInfoListener implements MetadataListener
{
  final Audio239662 audio;
  final AudioItem item;

  Audio239662_MetadataTrackInfoListener(Audio239662 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackInfo)
  {
    this.audio.removeDialog(3);

    this.audio.trackInfoTask = null;

    this.audio.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from an earlier track never carry
    // over; the shoutcast field is always blank on this path.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // The pending track is cleared only after the fields are filled in, and before the dialog appears.
    this.audio.pendingTrack = null;
    this.audio.showDialog(2);

    Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
  }
}

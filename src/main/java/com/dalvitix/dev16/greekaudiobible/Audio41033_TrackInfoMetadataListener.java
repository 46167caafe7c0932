/*
 * Takes a track's metadata and shows it in the owner's info dialog: it dismisses dialog 3, clears
 * infoTask, fills the track-info fields from the item and the metadata, marks info as showing,
 * clears pendingItem, opens dialog 2 and logs the source.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41033_TrackInfoMetadataListener
 implements MetadataListener
{

 final Audio41033 owner;
 final AudioItem          item;

 Audio41033_TrackInfoMetadataListener(final Audio41033 p_Owner,
                           final AudioItem        p_Item)
 {
  owner = p_Owner;
  item  = p_Item;
 }

 @Override
 public final void onMetadataLoaded(final TrackMetadata p_Metadata)
 {
  owner.removeDialog(3);

  owner.infoTask = null;

  owner.trackInfoTitle = item.title;

  // A null result still opens the dialog, with artist, album and year left empty and the title and
  // description taken from the item.
  if (p_Metadata != null)
  {
   owner.trackInfoArtist = p_Metadata.artist;
   owner.trackInfoAlbum = p_Metadata.album;
   owner.trackInfoYear = p_Metadata.year;
  }
  else
  {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
  }

  owner.trackInfoShoutcast = "";

  owner.trackInfoDescription = item.description;

  owner.trackInfoScrollY = 0;

  owner.showingTrackInfo = true;

  // Here the pending item is cleared after the fields are set; in Audio41033_TrackInfoErrorRunnable
  // it is cleared before them.
  owner.pendingItem = null;
  owner.showDialog(2);

  Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
 }
}

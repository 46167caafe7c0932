/*
 * Shows track info without metadata: it dismisses dialog 3, clears the owner's infoTask and
 * pendingItem, sets title and description from the item with empty artist, album, year and
 * Shoutcast fields, resets the scroll, shows dialog 2 and logs an AssetFileDescriptor error.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41033_TrackInfoErrorRunnable
 implements Runnable
{
 final Audio41033 owner;
 final AudioItem          item;

 Audio41033_TrackInfoErrorRunnable(final Audio41033 p_Owner,
                               final AudioItem        p_Item)
 {
  owner = p_Owner;
  item  = p_Item;
 }

 @Override
 public final void run()
 {
  owner.removeDialog(3);
  owner.infoTask = null;
  owner.pendingItem = null;

  owner.trackInfoTitle  = item.title;
  owner.trackInfoArtist = "";
  owner.trackInfoAlbum  = "";
  owner.trackInfoYear   = "";

  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;

  owner.trackInfoScrollY = 0;
  owner.showingTrackInfo = true;
  owner.showDialog(2);
  Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
}

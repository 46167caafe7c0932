/*
 * Fallback used when a track's metadata can't be read: it closes the loading dialog and shows the
 * track info dialog with only the item's title and description, leaves the other fields blank, and
 * logs the event.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239655_ErrorRunnable implements Runnable {
    final Audio239655 owner;
    final AudioItem item;

    Audio239655_ErrorRunnable(Audio239655 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(Audio239655.DIALOG_TRACK_INFO_LOADING);
      this.owner.trackInfoTask = null;
      // The pending item is cleared before the fields are filled here, unlike in the metadata listener.
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The scroll is reset so the dialog opens at the top instead of where a previous track's
      // text was scrolled.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio239655.DIALOG_TRACK_INFO);
      Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

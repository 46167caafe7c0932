/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info is unavailable, leaving
 * all other owner state as it was.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41033_TrackInfoFailureRunnable
 implements Runnable
{
 final Audio41033 owner;

 Audio41033_TrackInfoFailureRunnable(final Audio41033 p_Owner)
 {
  owner = p_Owner;
 }

 @Override
 public final void run()
 {
  owner.removeDialog(3);
  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}

/*
 * Runnable that removes dialog 3 from Audio239654 and shows a long toast saying the track info
 * could not be had.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239654_ToastTask implements Runnable {
 private final Audio239654 audio;
 
 Audio239654_ToastTask(Audio239654 audio)
 {
  this.audio = audio;
 }
 
 @Override
 public final void run()
 {
  audio.removeDialog(3);
  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}

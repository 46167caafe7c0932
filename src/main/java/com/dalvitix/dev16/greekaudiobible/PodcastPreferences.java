/*
 * Reads the player type from the app's "<package>_preferences" file, falling back to STREAM when
 * nothing is stored or the stored name is no PlayerType constant.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's playback preferences, kept in the app's default shared preferences. */
public class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		try {
			return PlayerType.valueOf(sp.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}

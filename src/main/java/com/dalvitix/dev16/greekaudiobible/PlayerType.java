package com.dalvitix.dev16.greekaudiobible;

/** How the screens play a track: streamed by the in-app player. */
public enum PlayerType {
	/**
	 * This is the only value, so every screen plays through the in-app stream player.
	 */
	STREAM
}

package com.dalvitix.dev16.greekaudiobible;

/** What a playlist manager is doing, or how its last request ended. */
public enum PlaylistStatus {
	/**
	 * The state before any request. The other values pair each of load, expand and save with its
	 * outcomes.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

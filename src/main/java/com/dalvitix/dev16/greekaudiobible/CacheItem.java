package com.dalvitix.dev16.greekaudiobible;

/** An entry of the offline cache: a remote track, its local copy and what is being done with it. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, STREAMING, PLAYING, PAUSED, STOPPED, DOWNLOADED }

	public String uri;
	/** The name of the local copy in the cache folder ("" until there is one). */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** Where playback of the track last stopped, in milliseconds. */
	public int position;

	/**
	 * fileName stays "" and state NONE until a caller sets them; position starts at 0.
	 */
	public CacheItem(final String uri) {
		this.uri = uri;
	}
}

package com.dalvitix.dev16.greekaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track a screen's track_types array names (by the lower-case name). */
	public enum Type {
		ASSET, FILE, STREAM, EXPANDABLE;

		public boolean isLiveStream() { return this == STREAM; }

		/** The type named by a track_types entry; an unknown or empty name is a bundled asset. */
		static Type of(final String name) {
			for (Type type : values()) {
				// Case and surrounding spaces are ignored: " Stream " gives STREAM, and null gives
				// ASSET.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) return type;
			}
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item with no track, for callers that need a non-null item to compare with. */
	public static AudioItem empty() {
		// All fields are null: hasSource is false, and it counts as the same as any other empty
		// item.
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() { return type == Type.ASSET; }

	/** A file or stream on a server (what can be shared, cached or downloaded). */
	public boolean isRemote() { return type == Type.FILE || type == Type.STREAM; }

	public boolean hasSource() { return uri != null && type != null; }

	/** The same track: same kind and same uri. */
	public boolean isSameAs(final AudioItem other) {
		// Title, description, artist, album and year play no part in the comparison.
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The fields are written in this order and createFromParcel reads them back in the same
		// order; the two must change together.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type == null ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			String type = in.readString();
			// The type travels by its enum name; null stays null.
			item.type = type == null ? null : Type.valueOf(type);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) { return new AudioItem[size]; }
	};
}

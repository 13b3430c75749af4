package com.lannotra.suara.air.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or (before expansion) a
 * podcast feed. The uri of an asset is relative to the playlist's folder.
 */
class AudioItem implements Parcelable {

	/** Where a track comes from, as told by its track-type word and its file name. */
	enum SourceType {
		ASSET, REMOTE, LIVE_STREAM, PODCAST;

		/** True for endless Shoutcast/Icecast streams. */
		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Its uri is null, so isSameTrack is false for it either way, even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(SourceType.ASSET, null, null, null);

	String title, description, uri, artist, album, year;
	SourceType sourceType;

	AudioItem(SourceType sourceType, String uri, String title, String description) {
		this.sourceType = sourceType;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** The shared "no item" sentinel; it is the same track as no other item. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when the uri is a public http(s) link that can go into a share text. */
	boolean hasShareableUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True when the track is fetched over the network (a remote file, a stream or a feed). */
	boolean isRemote() {
		// PODCAST and LIVE_STREAM items count as remote too, not only REMOTE.
		return sourceType != SourceType.ASSET;
	}

	/** True when the uri is a path under assets/, relative to Playlist.folder. */
	boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	/** Same track means the same uri; the empty item matches nothing. */
	boolean isSameTrack(AudioItem other) {
		// Two items whose uris are both null are never the same track.
		return other != null && uri != null && uri.equals(other.uri);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null on either side gives false.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR reads the fields back in exactly this order. sourceType must be non-null and is
		// stored by name, so renaming a constant breaks reading.
		out.writeString(sourceType.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order: type,
			// uri, title, description.
			AudioItem item = new AudioItem(SourceType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

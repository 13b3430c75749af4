package com.lannotra.suara.air.mp3.offline;

/**
 * The figures of a live stream's Shoutcast/Icecast status page. streamStatus != 0 means the
 * stream is online.
 */
class TrackMetadata {

	/**
	 * Shared by every caller of empty(), so writing its fields would change what all of them see.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/** The one shared "no metadata" instance; callers compare with it by identity. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The title now playing on the stream, never null. */
	String getSongTitle() {
		// songTitle is a package field that callers can set to null, so the getter maps null to
		// "".
		return (songTitle != null) ? songTitle : "";
	}
}

package com.lannotra.suara.air.mp3.offline;

/**
 * The ID3-style tags of a file; a tag the file lacks is null.
 */
class TrackInfo {
	String artist;
	String album;
	/**
	 * Kept as the tag's text, not parsed as a number.
	 */
	String year;
}

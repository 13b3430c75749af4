package com.lannotra.suara.air.mp3.offline;

/** The kind of player a podcast track is played with. */
enum PlayerType {
	/**
	 * STREAM is the only value.
	 */
	STREAM
}

package com.lannotra.suara.air.mp3.offline;

import android.content.Context;

/** Podcast playback settings. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** Podcast episodes are streamed by the AudioService's MediaPlayer. */
	static PlayerType getPlayerType(Context context) {
		// The context is not read; every call gives STREAM.
		return PlayerType.STREAM;
	}
}

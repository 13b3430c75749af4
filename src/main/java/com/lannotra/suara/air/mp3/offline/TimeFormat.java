package com.lannotra.suara.air.mp3.offline;

import java.util.Locale;

/**
 * Formats a playback position.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on; format(0) is "0:00". */
	static String format(int millis) {
		// Truncates to whole seconds: 59,999 ms gives "0:59", and 3,725,000 ms gives "1:02:05".
		final int seconds = millis / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

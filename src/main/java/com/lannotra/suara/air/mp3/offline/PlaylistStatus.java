package com.lannotra.suara.air.mp3.offline;

/**
 * Status of a playlist manager's latest job. It is persisted by name() and read back with
 * valueOf, so the constant names must not change.
 */
enum PlaylistStatus {
	/**
	 * Stored values match by name, so constants may be added or reordered.
	 */
	UNKNOWN,
	LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
	EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED,
	SAVING, SAVED, ERROR_SAVING
}

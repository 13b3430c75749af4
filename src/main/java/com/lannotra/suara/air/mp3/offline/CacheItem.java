package com.lannotra.suara.air.mp3.offline;

/** The cache record of one remote URI: its state, whether its file is saved, the file's path and a stored playback position. */
class CacheItem {

	/** READY means idle in AudioCacheService (nothing in progress); NONE is the screens' reset value. */
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** True when the file is in the cache. */
	boolean saved;

	/** The stored local path; resolve it with AudioCacheService.getFilePath. */
	String filePath = "";

	CacheState state = CacheState.NONE;

	/** The stored playback position (ms). */
	int progress;

	/** A record for a URI the cache does not track. */
	static CacheItem createEmpty() {
		return new CacheItem();
	}
}

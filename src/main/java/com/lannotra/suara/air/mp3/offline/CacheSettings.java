package com.lannotra.suara.air.mp3.offline;

/** The download cache's switches. The screens keep a switch of their own, which is off. */
final class CacheSettings {

	/** The global caching switch: when off, AudioCacheService neither downloads nor deletes. */
	static boolean isCachingEnabled() {
		// Both switches always return true here.
		return true;
	}

	/** Whether downloads left QUEUED by an earlier run are started again when a screen syncs its list. */
	static boolean isAutoDownloadEnabled() {
		return true;
	}
}

package com.lannotra.suara.air.mp3.offline;

/** A listener of the audio cache. It declares nothing itself; its callback is nested. */
interface AudioCacheListener {

	/** Told of every status change of a cache entry. */
	interface StatusListener {
		/**
		 * fromUri is the map key passed to AudioCacheMap.setStatus.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}

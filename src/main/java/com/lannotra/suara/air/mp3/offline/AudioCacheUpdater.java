package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download (KEY, stored at PATH) as saved and DOWNLOADED in the cache index file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one, and saves that file. It
 * broadcasts (local, category DEFAULT) SAVED or ERROR with the request's extras. Started with
 * startForegroundService, so it goes foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.example.suara.air.mp3.offline.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This uses the saver's id and notification, so the saver and the updater share one
		// foreground notification.
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result;
		try {
			// the map in memory if there is one, else the file, else a new map
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists()
						? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
			}
			// The three changes are made in memory and then reach the file in a single write.
			map.setSaved(key, true);
			map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		// All of the request's extras (filename, KEY, PATH) are echoed, so a receiver can match
		// the result to its request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}

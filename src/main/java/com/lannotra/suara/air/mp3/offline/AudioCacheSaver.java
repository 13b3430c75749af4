package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to the cache index file FILENAME in the app's
 * files folder and broadcasts (local, category DEFAULT) SAVED, CANCELLED when there is no map to
 * save, or ERROR, each with FILENAME. Started with startForegroundService, so it goes foreground.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Extras and broadcast actions are built from this prefix, so senders and receivers must use
	 * the same string.
	 */
	private static final String PREFIX = "com.example.suara.air.mp3.offline.";

	/** The foreground notification id of the saver and the updater (not the download notification's). */
	static final int NOTIFICATION_ID = 4701;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon. Calling it
		// here, before the intent is queued, means it happens before any work starts.
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		// With no map nothing is written, and an existing index file is left as it was.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(PREFIX + "extra.FILENAME", filename));
	}

	/** Writes a cache index file in the format AudioCacheLoader.read reads. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		// MODE_PRIVATE truncates any existing file, so the file ends up holding only this map's
		// JSON.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			// The whole map is written as one UTF-8 JSON text, so AudioCacheLoader must read it
			// back the same way.
			out.write(map.toJson().toString().getBytes("UTF-8"));
		}
	}

	/** The foreground notification, on AudioCacheService's "audio_cache" channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}
}

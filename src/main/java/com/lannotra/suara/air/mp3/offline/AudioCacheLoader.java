package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME from the app's files folder and hands the map over through
 * AudioCacheService.putCacheMap before it broadcasts LOADED. Every result broadcast (local, category
 * DEFAULT) echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Extra and action names all start with this prefix; senders and receivers must spell it the
	 * same.
	 */
	private static final String PREFIX = "com.example.suara.air.mp3.offline.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			// A failed read or parse never reaches putCacheMap, so the service's map is left as it
			// was.
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		// Sent on every outcome, so each request gets exactly one reply, e.g. the action ending
		// "broadcast.ERROR".
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/** Reads a cache index file written by AudioCacheSaver.write. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		try (InputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The bytes are gathered whole and decoded once, so a UTF-8 character split across two
			// reads stays intact.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
		}
	}
}

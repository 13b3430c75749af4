package com.lannotra.suara.air.mp3.offline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The in-memory index of one cache file: a CacheItem per remote URI. Every method is safe to call
 * from any thread; the status listener is called outside the lock.
 */
class AudioCacheMap {

	/** Told when the map deleted a cached file. */
	interface DeleteCallback {
		void onDeleted(String key, String path, boolean isDeleted);
	}

	/** A shared empty map; AudioCacheService replaces it with a map of its own. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheListener.StatusListener statusListener;
	DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(DeleteCallback callback) {
		deleteCallback = callback;
	}

	/** Copies the entries of other into this map, replacing the entries of the same keys. */
	void mergeFrom(AudioCacheMap other) {
		// Copies are made under other's lock and added under this one, never holding both, so two
		// maps merging into each other cannot deadlock.
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = entry.getValue();
				// Fresh items, so the two maps never share a CacheItem and later changes stay
				// apart.
				CacheItem copy = CacheItem.createEmpty();
				copy.saved = item.saved;
				copy.filePath = item.filePath;
				copy.state = item.state;
				copy.progress = item.progress;
				copies.put(entry.getKey(), copy);
			}
		}
		synchronized (this) {
			// Keys found only in this map are kept.
			items.putAll(copies);
		}
	}

	/** True when the entry is marked saved; the disk is not looked at. */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The stored path, "" when there is none. */
	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item == null || item.filePath == null ? "" : item.filePath;
	}

	synchronized void setPath(String key, String path) {
		entry(key).filePath = path;
	}

	/** The file a download of key is written to: the key's hash and last path segment, in getDirectory(). */
	String buildPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		name = Integer.toHexString(key.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
		// The folder is not created here.
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The folder of downloaded audio: "audio_cache" in the app's files folder. The map is made without
	 * a Context (AudioCacheService builds one in a field initialiser), so the folder comes from the
	 * process's Application, which ActivityThread.currentApplication() returns.
	 */
	String getDirectory() {
		Context application;
		try {
			application = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			// A failed lookup becomes unchecked, so buildPath declares no checked exception.
			throw new IllegalStateException(e);
		}
		return new File(application.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** Sets the state, adding the entry when it is missing, and tells the status listener. */
	void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		// Read once, so the listener tested for null is the one called, even if the field changes
		// meanwhile.
		AudioCacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			// Outside the lock, so the listener may already see a later state, and a call back
			// into the map cannot deadlock against it.
			listener.onStatusChanged(key, state);
		}
	}

	/** The state, or null for a key the map does not track. */
	synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item == null ? null : item.state;
	}

	synchronized void setSaved(String key, boolean saved) {
		entry(key).saved = saved;
	}

	/** Stores the playback position (ms). */
	synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** The entry, or an empty item for a key the map does not track. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is not stored: writes to it are lost and contains(key) stays false.
		return item == null ? CacheItem.createEmpty() : item;
	}

	/** The map in the format of the cache index files: one object per key. */
	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// JSONObject.put with a null value drops the key, so an entry without a path has no
			// "filePath" field.
			json.put(entry.getKey(), new JSONObject()
					.put("state", item.state.name())
					.put("saved", item.saved)
					.put("filePath", item.filePath)
					.put("progress", item.progress));
		}
		return json;
	}

	/** A map read back from toJson()'s format. */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		// No delete callback; the map has no other owner yet, so entry() runs without the lock.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject object = json.getJSONObject(key);
			CacheItem item = map.entry(key);
			// An unknown state name throws IllegalArgumentException, not JSONException.
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.saved = object.getBoolean("saved");
			// A missing "filePath" reads back as "", matching toJson dropping a null path.
			item.filePath = object.optString("filePath");
			item.progress = object.getInt("progress");
		}
		return map;
	}

	/** The entry of key, added when missing. Callers hold the lock or have the map to themselves. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.createEmpty();
			items.put(key, item);
		}
		return item;
	}
}

package com.lannotra.suara.air.mp3.offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered track list with a current index, a shuffle order, a repeat mode and the player
 * state. Built from a screen's four string arrays (PlaylistExpander), expanded in the background
 * when a track is a podcast feed, and saved as JSON (PlaylistLoader).
 * <p>
 * Track-type words: "audio" (an asset, or a remote file when the name starts with http:// or
 * https://), "stream" (a live stream URL) and "podcast" (a feed URL, expandable).
 */
class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * AUTOMATIC is the only value.
	 */
	enum LoadMode { AUTOMATIC }

	/** Why the list moves on: the user asked, or the current track ended. */
	enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * Any other type word, "audio" included, is decided by the file name in sourceTypeOf.
	 */
	private static final String TYPE_STREAM = "stream";
	private static final String TYPE_PODCAST = "podcast";

	String id;
	String name;
	/** Asset sub-folder of the asset tracks ("" or null = none). */
	String folder;
	/** The screen that shows this list; AudioService's notification opens it. */
	String activityClassName;
	String description, category, author, language, baseDirectory, owner, region, version, website, source, tracks;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * AudioService.setState keeps this in step. It is not saved, so a loaded list starts as
	 * Stopped.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;
	/** Item indices in shuffled play order; made on demand while shuffleMode is SHUFFLE. */
	private List<Integer> order;

	/** True when any track type is an expandable source (a podcast feed). */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Only the types array is read; a single "podcast" anywhere makes the result true.
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (TYPE_PODCAST.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** Debug hook; nothing to check. */
	static void checkState() {
	}

	int size() {
		return items.size();
	}

	/** Same identity: the ids match. */
	boolean isSameAs(Playlist other) {
		// Two lists whose ids are both null count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Same id, same tracks in the same order and the same current index. */
	boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist that = (Playlist) other;
		if (that.currentIndex != currentIndex || that.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Tracks are compared by uri, so an item with a null uri makes a list unequal even to
			// a copy of itself.
			if (!AudioItem.areSameTrack(items.get(i), that.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	boolean isSameInstance(Playlist other) {
		return this == other;
	}

	void setCurrentIndex(int index) {
		// The index is not checked; an out-of-range index makes getCurrentItem return null.
		currentIndex = index;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int indexOf(AudioItem item) {
		// AudioItem does not override equals, so this finds only the same instance.
		return items.indexOf(item);
	}

	int indexOfUrl(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins; a null uri matches an item with a null uri.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts with the current track. */
	void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf removes by value, not by position. Example: with current 2, [3, 2,
			// 0, 1] becomes [2, 3, 0, 1].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// The order is rebuilt only when the item count changes. Replacing items with the same
			// count keeps the old order.
			if (order == null || order.size() != items.size()) {
				shuffle();
			}
			return order;
		}
		// In sequential mode a fresh 0..size-1 list is built on each call.
		List<Integer> sequence = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the track before the current one in play order; before the first it goes to the
	 * last under ALL_TRACKS and stays on the first otherwise.
	 */
	void previous() {
		if (items.isEmpty()) {
			return;
		}
		List<Integer> played = playOrder();
		// With no current track, indexOf gives -1, so the position is -2 and it falls back to 0
		// below.
		int position = played.indexOf(currentIndex) - 1;
		if (position < 0) {
			// It wraps to the last track only under ALL_TRACKS with a current track; otherwise it
			// stays on the first in play order.
			position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? played.size() - 1 : 0;
		}
		currentIndex = played.get(position);
	}

	/**
	 * Moves to the next track in play order. A track that ended under ONE_TRACK is played again;
	 * after the last track it goes to the first under ALL_TRACKS. Returns false (and stays) when
	 * there is no next track.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK applies only to a track that ended; a manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> played = playOrder();
		// Example: a current index of -1 gives position 0, the first track in play order.
		int position = played.indexOf(currentIndex) + 1;
		if (position >= played.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = played.get(position);
		return true;
	}

	private static AudioItem.SourceType sourceTypeOf(String type, String file) {
		if (TYPE_STREAM.equals(type)) {
			return AudioItem.SourceType.LIVE_STREAM;
		}
		if (TYPE_PODCAST.equals(type)) {
			return AudioItem.SourceType.PODCAST;
		}
		// The prefix test is case-sensitive, and a null file throws here. Everything else is an
		// asset.
		return (file.startsWith("http://") || file.startsWith("https://")) ? AudioItem.SourceType.REMOTE : AudioItem.SourceType.ASSET;
	}

	/**
	 * Builds a Playlist from the four parallel arrays of a screen, and, on the playlist manager's
	 * worker thread, expands its podcast feeds into tracks. cancel() may come from the main thread.
	 */
	static class PlaylistExpander {
		/** Becomes Playlist.id. */
		String path;
		String activityClassName;
		LoadMode loadMode;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String description, category, author, language, baseDirectory, owner, region, version, website, source, tracks;

		private String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * It stays true until setTracks starts. It is volatile because the main thread reads these
		 * flags while the worker writes them.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Not volatile: it is set and read by build() on the worker thread.
		 */
		private boolean failed;

		/**
		 * The context is ignored, and path and name stay null.
		 */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds the tracks of the string arrays as they are (a feed is not fetched here). */
		PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The titles, descriptions and types arrays must be at least as long as files, or this
			// throws. A podcast stays a single PODCAST item here.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(sourceTypeOf(types[i], files[i]), files[i], titles[i], descriptions[i]));
			}
			return this;
		}

		/**
		 * Adds the tracks, replacing each podcast feed by its items that have an audio enclosure.
		 * Blocks on the network; stops early when cancelled, and a feed that cannot be read or
		 * parsed makes build() return null.
		 */
		PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Pending is cleared before running is set, so no reader sees both as true.
			pending = false;
			running = true;
			try {
				// Cancellation is checked between tracks; the tracks added so far stay, but
				// build() returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.SourceType type = sourceTypeOf(types[i], files[i]);
					if (type == AudioItem.SourceType.PODCAST) {
						addFeedItems(files[i]);
					} else {
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads an RSS feed: each item with an audio/* enclosure becomes a remote track. */
		private void addFeedItems(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			// An HTTP error status throws IOException here, which fails the whole expansion.
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				boolean inItem = false;
				String title = null, description = null, enclosure = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName is null for text events; the equals calls below handle that.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// Fields are reset at each item so nothing carries over from the
							// previous one.
							title = description = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							// nextText leaves the parser on the title's END_TAG, and the loop's
							// next() goes on from there.
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							String type = parser.getAttributeValue(null, "type");
							if (type != null && type.startsWith("audio/")) {
								enclosure = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// Items without an audio enclosure are dropped. A null title makes
						// AudioService show the uri.
						if (enclosure != null) {
							items.add(new AudioItem(AudioItem.SourceType.REMOTE, enclosure, title, description));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The list, with id = path; null when expanding failed or was cancelled. */
		Playlist build() {
			// A cancel that arrives after setTracks has finished still makes this return null.
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = name;
			playlist.activityClassName = activityClassName;
			// Null modes keep the defaults, OFF and SEQUENTIAL.
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.language = language;
			playlist.baseDirectory = baseDirectory;
			playlist.owner = owner;
			playlist.region = region;
			playlist.version = version;
			playlist.website = website;
			playlist.source = source;
			playlist.tracks = tracks;
			// The folder is not set here, so it stays null and asset uris resolve from the assets
			// root.
			playlist.items.addAll(items);
			return playlist;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Saves a Playlist to a private file as JSON, and loads one back with the time it was saved.
	 * The state may be set to CANCELLED from the main thread.
	 */
	static class PlaylistLoader {
		enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile State state = State.IDLE;
		/** Epoch ms of the loaded file's save. */
		long lastModified;

		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist toSave) {
			this.playlist = toSave;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		private void setState(State newState) {
			// CANCELLED sticks: once set, no later state replaces it.
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		void load(Context context, String filename) throws IOException {
			setState(State.LOADING);
			// A missing file throws FileNotFoundException here, and the finally sets FAILED.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without lastModified throws JSONException, which is rethrown as
				// IOException.
				lastModified = json.getLong("lastModified");
				setState(State.DONE);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				// Still LOADING here means something threw, so the state becomes FAILED. DONE and
				// CANCELLED stay.
				setState(isLoading() ? State.FAILED : state);
			}
		}

		void save(Context context, String filename) throws IOException {
			setState(State.SAVING);
			try {
				JSONObject out = new JSONObject();
				// This is set on the loader before writing, so it changes even when the write
				// fails.
				lastModified = System.currentTimeMillis();
				out.put("lastModified", lastModified);
				// org.json drops a key whose value is null, so createPlaylist's null fallbacks
				// give null back.
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("activityClassName", playlist.activityClassName);
				out.put("description", playlist.description);
				out.put("category", playlist.category);
				out.put("author", playlist.author);
				out.put("language", playlist.language);
				out.put("baseDirectory", playlist.baseDirectory);
				out.put("owner", playlist.owner);
				out.put("region", playlist.region);
				out.put("version", playlist.version);
				out.put("website", playlist.website);
				out.put("source", playlist.source);
				out.put("tracks", playlist.tracks);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				// The shuffle order is not saved; a loaded SHUFFLE list makes a new one.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("type", item.sourceType.name()).put("uri", item.uri)
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("items", items);
				// MODE_PRIVATE replaces the whole file.
				try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes("UTF-8"));
				}
				setState(State.DONE);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				setState(isSaving() ? State.FAILED : state);
			}
		}

		/** The Playlist of the loaded file. */
		Playlist createPlaylist(Context context) {
			// Precondition: load() succeeded; otherwise json is null and this throws.
			Playlist loaded = new Playlist();
			loaded.id = json.optString("id", null);
			loaded.name = json.optString("name", null);
			loaded.folder = json.optString("folder", null);
			loaded.activityClassName = json.optString("activityClassName", null);
			loaded.description = json.optString("description", null);
			loaded.category = json.optString("category", null);
			loaded.author = json.optString("author", null);
			loaded.language = json.optString("language", null);
			loaded.baseDirectory = json.optString("baseDirectory", null);
			loaded.owner = json.optString("owner", null);
			loaded.region = json.optString("region", null);
			loaded.version = json.optString("version", null);
			loaded.website = json.optString("website", null);
			loaded.source = json.optString("source", null);
			loaded.tracks = json.optString("tracks", null);
			// An unknown mode name throws IllegalArgumentException.
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.currentIndex = json.optInt("currentIndex", -1);
			JSONArray items = json.optJSONArray("items");
			// A missing items array gives an empty list.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject object = items.optJSONObject(i);
				// Each entry must be an object with a valid type. A missing type becomes "", and
				// valueOf throws.
				AudioItem item = new AudioItem(AudioItem.SourceType.valueOf(object.optString("type")), object.optString("uri", null),
						object.optString("title", null), object.optString("description", null));
				item.artist = object.optString("artist", null);
				item.album = object.optString("album", null);
				item.year = object.optString("year", null);
				loaded.items.add(item);
			}
			return loaded;
		}
	}
}

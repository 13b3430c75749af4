/*
 * Runs playlist manager services' onHandleIntent directly on the test thread, so each job has
 * finished before the next line runs. A local receiver collects their broadcasts, which
 * broadcasts() turns into text such as "PLAYLIST_NOT_LOADED:STALE". For EXPAND, small subclasses
 * swap in Resources whose array ids 1 to 4 return fake files, titles, descriptions and types. The
 * file list points at a podcast feed served by a local HttpServer. A "/missing" path returns 404,
 * and a "/slow" path holds its reply on two latches so a CANCEL can arrive while the download is
 * under way. The feed has one audio enclosure and one PDF enclosure.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The managers' jobs as the screens drive them: SAVE, LOAD, EXPAND of a podcast feed, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Common prefix of the extra keys the managers read and write; the result status travels under
	 * this prefix plus "STATUS".
	 */
	private static final String EXTRA = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.";
	/**
	 * Only the audio/mpeg enclosure is expected to become a track; the PDF item is left out, as
	 * the size-2 assertion shows.
	 */
	private static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Notes</title><enclosure url=\"http://127.0.0.1/notes.pdf\" type=\"application/pdf\"/></item>"
			+ "</channel></rss>";

	/** The track arrays the fake resources hand out; index 1 is the podcast feed. */
	static String[] files;

	/** Managers whose resources are the fake arrays (ids 1 to 4). */
	public static class M44 extends Audio494044_PlaylistManager {
		/**
		 * Routes the manager's own array lookups through the fake arrays, so the ids 1 to 4 in an
		 * EXPAND intent resolve.
		 */
		@Override
		public Resources getResources() {
			return arrays(super.getResources());
		}
	}

	public static class M08 extends Audio493508_PlaylistManager {
		@Override
		public Resources getResources() {
			return arrays(super.getResources());
		}
	}

	public static class M06 extends Audio493506_PlaylistManager {
		@Override
		public Resources getResources() {
			return arrays(super.getResources());
		}
	}

	/**
	 * This Resources constructor is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	static Resources arrays(Resources base) {
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Id 1 gives the current files, 2 the titles, 3 the descriptions and 4 the track
				// types; any other id falls through to the real resources.
				return id == 1 ? files : id == 2 ? new String[] {"Asset", "Feed"}
						: id == 3 ? new String[] {"An asset", "A feed"} : id == 4 ? new String[] {"audio", "podcast"} : super.getStringArray(id);
			}
		};
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Released when a "/slow" request arrives, telling the cancel test the expansion is in flight.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds the "/slow" reply until the test releases it, or until 10 seconds pass.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from that port below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow")) {
				requested.countDown();
				try {
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = FEED.getBytes("UTF-8");
			// "/missing" gets status 404 with the same body, which the manager must treat as a
			// failed read.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Listens for the five result broadcasts under the given manager's prefix.
	 */
	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The broadcasts so far, as "NAME" or "ERROR:STATUS", and clears them. */
	private String broadcasts() {
		// Delivers any queued local broadcasts before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder names = new StringBuilder();
		for (Intent intent : received) {
			String action = intent.getAction();
			// Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" becomes
			// "PLAYLIST_SAVED".
			names.append(action.substring(action.lastIndexOf('.') + 1));
			if (intent.hasExtra(EXTRA + "STATUS")) {
				names.append(':').append(intent.getStringExtra(EXTRA + "STATUS"));
			}
			names.append(' ');
		}
		received.clear();
		return names.toString().trim();
	}

	/**
	 * Uses ids 1 to 4, the ones the fake Resources answer, and asks for the expansion to be saved
	 * to expanded.json.
	 */
	private static Intent expand(String prefix) {
		return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty seed list a screen hands over before EXPAND. */
	private Playlist seed() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The expansion keeps this id, and a later load keeps this activity class name.
		expander.path = "Test/playlist_1";
		expander.activityClassName = "com.lannotra.suara.air.mp3.offline.Audio494044";
		return expander.build();
	}

	@Test
	public void savedPlaylistLoadsBackUntilItIsOlderThanTheMaximumAge() throws Exception {
		String prefix = Audio494050_PlaylistManager.getActionPrefix();
		listen(prefix);
		// This manager is not subclassed, because its real resources already hold the tracks.
		Audio494050_PlaylistManager manager = Robolectric.setupService(Audio494050_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio494050_track_files,
				R.array.Audio494050_track_titles, R.array.Audio494050_track_descriptions, R.array.Audio494050_track_types);
		expander.path = "Audio494050/playlist_test";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.build();
		// Index 2 is "Sea cave", which must survive the save and load round trip.
		saved.setCurrentIndex(2);
		Audio494050_PlaylistManager.setCurrentPlaylist(saved);

		manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
		manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
		assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", broadcasts());
		Playlist loaded = Audio494050_PlaylistManager.getCurrentPlaylist();
		// The load builds a new object whose content equals the saved one.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isEqualTo(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Sea cave", loaded.getCurrentItem().title);
		assertTrue(loaded.getCurrentItem().isAsset());

		// The 20 ms sleep makes the saved file older than the 10 ms maximum age below, so that
		// load reports STALE; the absent file reports NOT_FOUND.
		Thread.sleep(20);
		manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts());
	}

	@Test
	public void expandTurnsTheFeedItemsWithAudioIntoTracks() {
		String prefix = Audio494044_PlaylistManager.getActionPrefix();
		listen(prefix);
		// An asset plus the feed: the expected result is two tracks, the asset and "Ep 1".
		files = new String[] {"audio494044_fountain.wav", base + "/feed"};
		M44 manager = Robolectric.setupService(M44.class);
		Audio494044_PlaylistManager.setCurrentPlaylist(seed());

		manager.onHandleIntent(expand(prefix));
		// SAVE_AFTER_EXPANDING adds the saved broadcast after the expanded one.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
		Playlist expanded = Audio494044_PlaylistManager.getCurrentPlaylist();
		assertEquals("Test/playlist_1", expanded.id);
		assertEquals(2, expanded.size());
		assertEquals(AudioItem.SourceType.ASSET, expanded.getItem(0).sourceType);
		AudioItem episode = expanded.getItem(1);
		// The episode takes the item's title and description and its enclosure URL, and is typed
		// REMOTE.
		assertEquals("Ep 1 First http://127.0.0.1/ep1.mp3 REMOTE",
				episode.title + " " + episode.description + " " + episode.uri + " " + episode.sourceType);

		// the saved expansion loads back with the screen of its base list
		manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "expanded.json"));
		assertEquals("PLAYLIST_LOADED", broadcasts());
		assertEquals("com.lannotra.suara.air.mp3.offline.Audio494044", Audio494044_PlaylistManager.getCurrentPlaylist().activityClassName);

		// the descriptions are optional
		files = new String[] {"audio494044_fountain.wav"};
		Audio494044_PlaylistManager.setCurrentPlaylist(seed());
		Intent noDescriptions = expand(prefix);
		noDescriptions.removeExtra(EXTRA + "DESCRIPTIONS_RES_ID");
		manager.onHandleIntent(noDescriptions);
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
		assertEquals(null, Audio494044_PlaylistManager.getCurrentPlaylist().getItem(0).description);
	}

	@Test
	public void feedThatCannotBeReadIsAnExpandError() {
		String prefix = Audio493508_PlaylistManager.getActionPrefix();
		listen(prefix);
		// The feed URL answers 404, so EXPAND ends in a single error broadcast with status
		// ERROR_EXPANDING.
		files = new String[] {"a.wav", base + "/missing"};
		M08 manager = Robolectric.setupService(M08.class);
		Audio493508_PlaylistManager.setCurrentPlaylist(seed());

		manager.onHandleIntent(expand(prefix));
		assertEquals("ERROR:ERROR_EXPANDING", broadcasts());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		String prefix = Audio493506_PlaylistManager.getActionPrefix();
		listen(prefix);
		files = new String[] {"a.wav", base + "/slow"};
		M06 manager = Robolectric.setupService(M06.class);
		Audio493506_PlaylistManager.setCurrentPlaylist(seed());

		// The expansion blocks on the slow reply, so it runs on its own thread while this thread
		// waits for the request to arrive.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand(prefix)));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// CANCEL goes through onStartCommand, not onHandleIntent, so it reaches the manager while
		// the worker is still inside its job.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
		answer.countDown();
		worker.join(10000);
		// Only the cancel error is broadcast, with no expanded or saved message after it.
		assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts());
	}
}

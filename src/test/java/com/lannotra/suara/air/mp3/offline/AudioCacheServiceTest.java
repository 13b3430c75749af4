/*
 * Runs AudioCacheService under Robolectric against a local HttpServer, and records the last local
 * broadcast it sends. Tests start the service with action intents, or call its methods directly.
 * The workers it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) are
 * taken one by one from the application's started-service queue with next(). run() starts them and
 * polls until they stop themselves, idling the main looper so that their results and broadcasts
 * are delivered.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven as a caller starts or binds it; its workers run as Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action, extra and broadcast name used with the service here.
	 */
	private static final String EX = "com.example.suara.air.mp3.offline.";
	/**
	 * A full reply is this block sent twice, so a downloaded file is 2000 zero bytes.
	 */
	private static final byte[] PART = new byte[1000];

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioCacheService> acs;
	private HttpServer server;
	/**
	 * Accept header of the latest request the server answered.
	 */
	private String accept;
	/**
	 * Holds only the suffix after "AudioCache.broadcast.", for example "DOWNLOADED".
	 */
	private String lastBroadcast;
	// run by /slow.mp3 between the two halves of the file
	private Runnable midStream;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lastBroadcast = intent.getAction().substring((EX + "AudioCache.broadcast.").length());
		}
	};

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port; url() reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg"));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8"));
		// Same body as /song.mp3; the name marks the path the cancel test uses with midStream.
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg"));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(EX + "AudioCache.broadcast." + action);
		}
		// With CATEGORY_DEFAULT listed, the filter matches broadcasts that carry that category as
		// well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// Only created; each test then starts it through command or its own intent.
		acs = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		acs.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	private void reply(HttpExchange exchange, String contentType) throws IOException {
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().add("Content-Type", contentType);
		// Declares the full 2000-byte length before any body is sent.
		exchange.sendResponseHeaders(200, 2 * PART.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(PART);
			// The flush puts the first half on the wire, so the client is mid-download when
			// midStream runs.
			out.flush();
			if (midStream != null) {
				midStream.run();
			}
			out.write(PART);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService service() {
		return acs.get();
	}

	private void command(String action, String extra, String value) {
		// Every command uses start id 1.
		acs.withIntent(new Intent(EX + "AudioCache.action." + action).putExtra(EX + "extra." + extra, value))
				.startCommand(0, 1);
	}

	/** The next service the app started, which must be of class cls. */
	private Intent next(Class<?> cls) {
		// Each call removes one entry from the queue, so tests also call next just to drop starts
		// they do not run.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the next started service as Android would and waits until it stops itself. */
	private <T extends Service> T run(Class<T> cls) throws InterruptedException {
		return run(Robolectric.buildService(cls, next(cls)).create());
	}

	private <T extends Service> T run(ServiceController<T> controller) throws InterruptedException {
		controller.startCommand(0, 1);
		await(() -> shadowOf(controller.get()).isStoppedBySelf());
		return controller.get();
	}

	/** Runs the main looper (broadcasts, AsyncTask results) until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// done is sampled before the idle, so the looper runs once more after done holds and
			// delivers what the last step posted.
			boolean isDone = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if (isDone) {
				return;
			}
			// Fails the test after 10 seconds of polling.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void downloadStoresTheFileThenAnswersFromTheCache() throws Exception {
		String uri = url("/song.mp3");
		// Fired when the download completes with AUTOPLAY set; it shows up as the started service
		// with action test.PLAY.
		PendingIntent play = PendingIntent.getService(app, 0, new Intent("test.PLAY", null, app, AudioCacheService.class),
				PendingIntent.FLAG_IMMUTABLE);
		acs.withIntent(new Intent(EX + "AudioCache.action.DOWNLOAD").putExtra(EX + "extra.FROM_URI", uri)
				.putExtra(EX + "extra.AUTOPLAY", true).putExtra(EX + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
		// Still QUEUED, because the downloader has only been queued, not run.
		assertEquals(CacheItem.CacheState.QUEUED, service().getCacheItem(uri).state);
		run(FileDownloader.class);

		CacheItem item = service().getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(service().isCached(uri));
		assertArrayEquals(new byte[2 * PART.length], Files.readAllBytes(new File(item.filePath).toPath()));
		assertEquals("audio/*", accept);
		assertEquals("DOWNLOADED", lastBroadcast);
		assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service()).isForegroundStopped());

		// The uri is now cached, so the request only broadcasts ALREADY_IN_CACHE.
		command("DOWNLOAD", "FROM_URI", uri);
		assertEquals("ALREADY_IN_CACHE", lastBroadcast);
		assertNull(shadowOf(app).getNextStartedService());
		// nothing was launched, so the service leaves the foreground again
		assertTrue(shadowOf(service()).isForegroundStopped());

		// nor for a request that names no file
		command("DOWNLOAD", "FROM_URI", "");
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		String uri = url("/page.mp3");
		command("DOWNLOAD", "FROM_URI", uri);
		run(FileDownloader.class);

		assertEquals(CacheItem.CacheState.ERROR, service().getCacheItem(uri).state);
		assertFalse(service().isCached(uri));
		assertEquals("ERROR", lastBroadcast);
		// A failed download leaves no file in the cache directory.
		assertEquals(0, new File(service().cacheMap.getDirectory()).list().length);
	}

	@Test
	public void cancelledDownloadEndsInCancelled() throws Exception {
		String uri = url("/slow.mp3");
		command("DOWNLOAD", "FROM_URI", uri);
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create();
		service().cancelDownload(uri);
		// cancelDownload reaches the downloader as another FileDownloader start.
		Intent cancel = next(FileDownloader.class);
		// the cancel reaches the downloader while the file is coming in
		midStream = () -> downloader.get().onStartCommand(cancel, 0, 2);
		run(downloader);

		assertEquals(CacheItem.CacheState.CANCELLED, service().getCacheItem(uri).state);
		assertFalse(service().isCached(uri));
		assertEquals(0, new File(service().cacheMap.getDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = url("/song.mp3");
		File file = new File(app.getFilesDir(), "song.mp3");
		// The file is placed and registered as cached by hand, with no download.
		Files.write(file.toPath(), PART);
		service().cacheMap.setPath(uri, file.getPath());
		service().setSaved(uri, true);
		command("DELETE", "FROM_URI", uri);
		await(() -> "DELETED".equals(lastBroadcast));

		assertFalse(file.exists());
		assertFalse(service().isCached(uri));
		// After the delete the entry stays tracked, but in the READY state.
		assertEquals(CacheItem.CacheState.READY, service().getCacheItem(uri).state);
	}

	@Test
	public void saveCacheThenLoadCacheRestoresTheIndex() throws Exception {
		String uri = url("/song.mp3");
		// Switching the cache queues an AudioCacheLoader start, which next drops unrun.
		service().switchCache("save.dat");
		// the first load finds no file yet
		next(AudioCacheLoader.class);
		service().setSaved(uri, true);
		service().setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		service().setProgress(uri, 1234);
		command("SAVE_CACHE", "FILENAME", "save.dat");
		AudioCacheSaver saver = run(AudioCacheSaver.class);
		// The saver runs in the foreground under AudioCacheSaver.NOTIFICATION_ID.
		assertEquals(AudioCacheSaver.NOTIFICATION_ID, shadowOf(saver).getLastForegroundNotificationId());
		assertEquals("SAVED", lastBroadcast);

		// a new service in a process that holds no maps: a caller asks for the file, then makes it current
		acs.destroy();
		// Clears the process-wide map for save.dat, so the new service must read the file back.
		AudioCacheService.putCacheMap("save.dat", null);
		acs = Robolectric.buildService(AudioCacheService.class).create();
		command("LOAD_CACHE", "FILENAME", "save.dat");
		service().switchCache("save.dat");
		// run takes the first queued AudioCacheLoader start and waits for it to stop.
		run(AudioCacheLoader.class);

		CacheItem item = service().getCacheItem(uri);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(1234, item.progress);
		assertEquals("LOADED", lastBroadcast);
	}

	@Test
	public void downloadFinishedForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		String uri = url("/song.mp3");
		service().switchCache("first.dat");
		next(AudioCacheLoader.class);
		command("DOWNLOAD", "FROM_URI", uri);
		// The download start is held back until the current cache file has been switched.
		Intent download = next(FileDownloader.class);
		// switching saves first.dat and loads second.dat
		service().switchCache("second.dat");
		next(AudioCacheSaver.class);
		next(AudioCacheLoader.class);
		run(Robolectric.buildService(FileDownloader.class, download).create());
		// The finished download belongs to first.dat, which is no longer current, so an
		// AudioCacheUpdater writes it into that file under the saver's notification id.
		AudioCacheUpdater updater = run(AudioCacheUpdater.class);

		assertEquals(AudioCacheSaver.NOTIFICATION_ID, shadowOf(updater).getLastForegroundNotificationId());
		CacheItem item = AudioCacheLoader.read(app, "first.dat").getItem(uri);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// second.dat, now current, does not track the uri.
		assertFalse(service().isTracked(uri));
		assertEquals("DOWNLOADED", lastBroadcast);
	}
}

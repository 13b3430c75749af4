/*
 * Runs RemoteTrackInfoTask against a local HttpServer that serves a status page at /7.html, beside
 * the stream URL handed to the task. The callbacks append to calls in order, and onLoaded also
 * keeps the metadata. load polls, idling the main looper so the task's results are delivered, and
 * stops once metadata has arrived. The tests check that the comma-separated figures are read in
 * order, that the title keeps its commas and decodes "&amp;", and that an unreachable server
 * yields error -1 followed by the shared empty metadata.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status page of a stream served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrackInfoTaskTest {

	private HttpServer server;
	private final List<String> calls = new ArrayList<>();
	private TrackMetadata loaded;

	/** Serves the page as 7.html and returns the stream URL beside it. */
	private String serve(String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html is served; the task must find the page from this stream URL.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void load(String streamUrl) throws Exception {
		new RemoteTrackInfoTask(new RemoteTrackInfoTask.LoadCallback() {
			@Override
			public void onLoaded(TrackMetadata metadata) {
				calls.add("loaded");
				loaded = metadata;
			}

			@Override
			public void onError(String html, int statusCode) {
				// Recorded as the status code and the text passed in; with no server this is "-1 "
				// followed by the stream URL.
				calls.add(statusCode + " " + html);
			}
		}).execute(streamUrl);
		// Waits at most 500 rounds of 10 ms; an onError alone does not end the wait, only a set
		// result does.
		for (int i = 0; i < 500 && loaded == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void goodPageFillsTheFigures() throws Exception {
		load(serve("<html><body>12,1,40,100,9,128,Rain, Thunder &amp; Sea</body></html>"));
		assertEquals(Arrays.asList("loaded"), calls);
		assertEquals(12, loaded.currentListeners);
		assertEquals(1, loaded.streamStatus);
		assertEquals(40, loaded.peakListeners);
		assertEquals(100, loaded.maxListeners);
		assertEquals(9, loaded.uniqueListeners);
		assertEquals(128, loaded.bitrate);
		assertEquals("Rain, Thunder & Sea", loaded.getSongTitle());
	}

	@Test
	public void noServerGivesMinus1ThenEmpty() throws Exception {
		final String url = serve("");
		// Stopping the server before the load leaves nothing listening on the port.
		server.stop(0);
		load(url);
		assertEquals(Arrays.asList("-1 " + url, "loaded"), calls);
		assertSame(TrackMetadata.empty(), loaded);
	}
}

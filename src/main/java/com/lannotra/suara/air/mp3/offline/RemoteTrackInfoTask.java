package com.lannotra.suara.air.mp3.offline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (Shoutcast's 7.html at the server root) in the background.
 * Its body holds "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle". On failure the callback first gets onError(streamUrl, code): -1 when the
 * page cannot be read, -3 when it does not parse, else the HTTP status. It always ends with
 * onLoaded, given TrackMetadata.empty() on failure, since the screens close their progress
 * dialog there. Both run on the main thread.
 */
class RemoteTrackInfoTask extends AsyncLoader<String, TrackMetadata> {

	interface LoadCallback {
		void onLoaded(TrackMetadata metadata);

		void onError(String streamUrl, int statusCode);
	}

	static final int ERROR_CONNECTION = -1;
	static final int ERROR_BAD_PAGE = -3;

	private final LoadCallback callback;
	private String streamUrl;
	/**
	 * Stays 0 on success; any other value makes onPostExecute call onError before onLoaded.
	 */
	private int errorCode;

	RemoteTrackInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUrls) {
		streamUrl = streamUrls[0];
		final String page;
		try {
			final URL stream = new URL(streamUrl);
			// Resolving "/7.html" keeps the stream's scheme, host and port but replaces its path,
			// so a stream on port 8000 under /live reads /7.html on port 8000.
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast serves the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				final int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					// HTTP statuses are positive, so they never clash with the negative error
					// codes.
					errorCode = status;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		final TrackMetadata metadata = parse(page);
		if (metadata == null) {
			errorCode = ERROR_BAD_PAGE;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (errorCode != 0) {
			callback.onError(streamUrl, errorCode);
		}
		callback.onLoaded(metadata != null ? metadata : TrackMetadata.empty());
	}

	/** The figures of a status page, or null when it does not hold them. */
	static TrackMetadata parse(String page) {
		// Html.fromHtml drops the page's markup and leaves only the comma list.
		final String body = Html.fromHtml(page).toString().trim();
		// The song title is last and may itself hold commas.
		final String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		final TrackMetadata metadata = new TrackMetadata();
		try {
			// One non-number in the first six fields rejects the whole page; there is no partial
			// result.
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	private static String read(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The whole body is buffered and decoded as UTF-8, whatever the response declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

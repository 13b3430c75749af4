package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one file per request, in the order of the requests: an HTTP GET of FROM_URI into
 * TO_PATH. Each result broadcast (local, category DEFAULT) carries the request's extras.
 * A CANCEL request is taken in onStartCommand, so it reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService {

	/**
	 * Every extra and action is built from this prefix, which the requesting side must use as
	 * well.
	 */
	private static final String PREFIX = "com.example.suara.air.mp3.offline.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
	private static final String PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
	private static final String CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
	private static final String ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	// the time of the latest cancel request by URI; a download requested up to then is cancelled
	private final Map<String, Long> cancelTimes = new HashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			synchronized (cancelTimes) {
				// The cancel is stored on the main thread, so it lands while the worker is busy. A
				// missing TIMESTAMP counts as 0.
				cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
			}
		}
		// the cancel is queued too, so the service stops only after the queue is done
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// already taken in onStartCommand
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));

		// an existing file is kept unless the request allows overwriting it
		if (toFile.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send(result(DOWNLOADED, intent));
			return;
		}
		send(result(DOWNLOADING, intent));

		// written beside the target first, so TO_PATH only ever holds a whole file
		File partFile = new File(toFile.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Every code other than 200, including 206, is turned into ERROR.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// an unacceptable answer, such as an HTML error page, is refused
			String mimeType = connection.getContentType();
			ArrayList<String> badMimeTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (mimeType != null && badMimeTypes != null) {
				// Example: "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared
				// without regard to case.
				mimeType = mimeType.split(";")[0].trim();
				for (String badMimeType : badMimeTypes) {
					if (badMimeType.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable MIME type " + mimeType);
					}
				}
			}

			// 0 when the length is unknown
			long total = Math.max(connection.getContentLengthLong(), 0);
			long progress = 0;
			long lastProgressTime = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// This is checked before each write, so a cancel stops within one 16 KB
					// buffer. Example: a cancel at 100 stops requests stamped 100 or earlier,
					// while a request stamped 150 still runs. Entries are never removed.
					if (isCancelled(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0))) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progress += count;

					// at most two progress reports a second
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk is always reported.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						send(result(PROGRESS, intent)
								.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				// A cancelled download leaves neither the part file nor a new TO_PATH.
				partFile.delete();
				send(result(CANCELLED, intent));
			} else if (partFile.renameTo(toFile)) {
				send(result(DOWNLOADED, intent));
			} else {
				throw new IOException("Unable to write " + toFile);
			}
		} catch (IOException e) {
			partFile.delete();
			// The message may be null.
			send(result(ERROR, intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		synchronized (cancelTimes) {
			Long cancelTime = cancelTimes.get(fromUri);
			// A URI that was never cancelled has no entry and is not cancelled.
			return cancelTime != null && cancelTime >= timestamp;
		}
	}

	/** A result broadcast that echoes the request's extras. */
	private static Intent result(String action, Intent request) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

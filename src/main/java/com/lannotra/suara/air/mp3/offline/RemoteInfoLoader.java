package com.lannotra.suara.air.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a remote file in the background, and hands them (or null)
 * to the callback on the main thread.
 */
class RemoteInfoLoader extends AsyncLoader<String, TrackInfo> {

	private final MetadataCallback callback;

	RemoteInfoLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This form of setDataSource opens a network URL; the empty map sends no extra request
			// headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetInfoLoader.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Released on every path, success included.
			AssetInfoLoader.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}

package com.lannotra.suara.air.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset in the background, and hands them (or null) to
 * the callback on the main thread.
 */
class AssetInfoLoader extends AsyncLoader<AssetFileDescriptor, TrackInfo> {

	private final MetadataCallback callback;

	AssetInfoLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// The tags are read already.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}

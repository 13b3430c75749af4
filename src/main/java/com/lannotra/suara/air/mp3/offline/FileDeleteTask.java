package com.lannotra.suara.air.mp3.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background, then reports on the main thread whether it was deleted. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onComplete(boolean isDeleted);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		// This runs on the main thread.
		callback.onComplete(isDeleted);
	}
}

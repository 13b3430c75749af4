/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the extras, and addToMediaStore opens the source through open, copies it and makes the
 * MediaStore entry. The returned content Uri is then set as the default for the type. Any
 * IOException or RuntimeException on that path turns the single result broadcast into ERROR. The
 * copy is written through MediaStore on Android Q and later, and as a plain file on older
 * releases.
 */
package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to shared
 * storage, adds it to MediaStore, makes it the default of RINGTONE_TYPE (a RingtoneManager.TYPE_*)
 * and broadcasts RINGTONE_SET, or ERROR when any step fails. An asset track is read from
 * AUDIO_FOLDER, a remote one from its URL.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the track becomes the ringtone.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as success and is switched only by the catch, so each intent sends exactly one
		// broadcast.
		String action = BROADCAST_RINGTONE_SET;
		try {
			final Uri uri = addToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// A missing AUDIO_ITEM extra fails as a NullPointerException in addToMediaStore and
			// lands here as well.
			action = BROADCAST_ERROR;
		}
		final Intent result = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, since a filter matches only when
		// it holds every category of the intent.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the type's shared folder and returns its MediaStore entry. */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// The file name is what follows the last '/': "tones/bell.mp3" gives "bell.mp3", and a uri
		// with no '/' is kept whole, because -1 + 1 is 0.
		final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		// Null for an unknown extension; the MIME_TYPE value below then falls back to audio/mpeg.
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Every type other than alarm or notification goes to the Ringtones folder.
		final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true for an alarm, notification or ringtone type, and
		// the entry is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		final ContentResolver resolver = getContentResolver();
		// Opened before the try, so a failing open leaves nothing to close and no MediaStore entry
		// behind.
		final InputStream in = open(item, folder);
		final Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file, and the track is written through it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// When insert returns null nothing is written, and the check after the finally
				// turns that into an IOException.
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is not checked; if the folder is missing, the FileOutputStream
				// below throws instead.
				dir.mkdirs();
				final File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The file is written first and then registered by its DATA path, the reverse of
				// the Q branch.
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		} finally {
			// Closes the input on every path; copy closes the output itself.
			in.close();
		}
		// Makes a failed insert an IOException, so onHandleIntent broadcasts ERROR.
		if (uri == null) {
			throw new IOException("MediaStore did not add " + name);
		}
		return uri;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "audio" and uri "bell.mp3" give the asset path "audio/bell.mp3"; a null or
			// empty folder reads from the assets root.
			final String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the output is closed here; the caller owns the input.
			out.close();
		}
	}
}

/*
 * Runs the ringtone service's intent handler on the first track of an asset playlist. A test
 * content provider is registered under the "media" authority, records the inserted row and returns
 * row id 7. The test captures the bytes the service writes to that row and collects the local
 * broadcast actions it sends. It then checks the default ringtone URI, the IS_RINGTONE flag and
 * that the written bytes equal the asset. Once the main looper is idled, it also checks that
 * exactly one broadcast, the success action, arrived.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An asset track becomes the default ringtone, through a stand-in MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Keeps the one inserted row's values. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test method can read what the service inserted; it holds the last insert's
		 * values and is null before any insert.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// The id 7 must match the row URI the test registers its output stream for, or the
			// service's writes would not land in the captured buffer.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri) {
			// Answers from the last inserted row's MIME type, so it relies on an insert having
			// happened first.
			return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setsTheDefaultRingtoneAndBroadcasts() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// "media" is the MediaStore authority, so the resolver routes the service's MediaStore
		// calls to MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Any stream opened for writing on the row URI goes into this in-memory buffer, which is
		// later compared with the asset.
		shadowOf(context.getContentResolver()).registerOutputStream(row, written);
		final List<String> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// LocalBroadcastManager matches only when every category of the intent is in the filter,
		// so this admits broadcasts carrying the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);

		final AudioItem item = new Playlist.PlaylistExpander("Audio494050/test", "test").fromResources(context, R.array.Audio494050_track_files,
				R.array.Audio494050_track_titles, R.array.Audio494050_track_descriptions, R.array.Audio494050_track_types).build().getItem(0);
		final Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Calls the handler directly after create, so the work runs at once on the test thread
		// without starting the service.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(Boolean.TRUE, MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		try (InputStream asset = context.getAssets().open(item.uri)) {
			assertArrayEquals(asset.readAllBytes(), written.toByteArray());
		}
		// LocalBroadcastManager delivers through a handler on the main looper, so the list stays
		// empty until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), received);
	}
}

package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows bound from the playlist, the current one marked, click and long press passed on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void bindsRowsMarksCurrentAndPassesOnClicks() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Playlist playlist = new Playlist.PlaylistExpander("Audio494050/test", "test").fromResources(activity, R.array.Audio494050_track_files,
				R.array.Audio494050_track_titles, R.array.Audio494050_track_descriptions, R.array.Audio494050_track_types).build();
		playlist.setCurrentIndex(1);
		final List<String> events = new ArrayList<>();
		final PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> events.add("click " + position),
				(menu, position) -> events.add("menu " + position), playlist, R.layout.audio_list_row_audio494050);
		final RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		final View first = list.getChildAt(0);
		final View second = list.getChildAt(1);
		assertEquals("Rain on the roof", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("A fast stream in the mountains", ((TextView) second.findViewById(R.id.description)).getText().toString());
		assertFalse(first.isActivated());
		assertTrue(second.isActivated());
		assertSame(playlist.getItem(1), adapter.getItem(1));

		first.performClick();
		second.performLongClick();
		assertEquals(Arrays.asList("click 0", "menu 1"), events);
	}
}

/*
 * Opens MainActivity and checks that its list, the first child of the content view, has one row
 * per SCREENS entry, each showing the string resource from column 1. A click on each row must
 * start the activity class in column 0.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher lists each screen by its title, and a tap starts that screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensAndATapStartsOne() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(MainActivity.SCREENS.length, list.getCount());
		for (int i = 0; i < MainActivity.SCREENS.length; i++) {
			assertEquals(main.getString((Integer) MainActivity.SCREENS[i][1]), list.getItemAtPosition(i));
			// Each click is checked before the next one, so each getNextStartedActivity call reads
			// the intent started by that click.
			list.performItemClick(null, i, i);
			assertEquals(((Class<?>) MainActivity.SCREENS[i][0]).getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

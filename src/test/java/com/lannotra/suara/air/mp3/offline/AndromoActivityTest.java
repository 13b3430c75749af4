/*
 * Drives AndromoActivity through a Screen subclass whose parent list is the single class name in
 * parentName. The test names a class that does not exist, builds the screen, and checks that the
 * parent is unreachable and that Up neither is handled nor finishes the screen.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The base screen: a parent that the app does not hold is not reachable, and Up does nothing. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/**
	 * Static because Robolectric creates Screen itself; it must be set before buildActivity.
	 */
	static String parentName;

	public static class Screen extends AndromoActivity {
		TextView content;

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return new String[] {parentName};
		}

		@Override
		protected void setContentView() {
			content = new TextView(this);
			setContentView(content);
		}
	}

	@Test
	public void unknownParentIsNotReachable() {
		parentName = "com.lannotra.suara.air.mp3.offline.NoSuchScreen";
		final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertFalse(screen.isParentReachable());
		// android.R.id.home is the Up button's item id.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertFalse(screen.isFinishing());
	}
}

package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The base screen: its content view hook, Up to the parent and the ParentChecker. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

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
	public void upStartsTheParentAndFinishes() {
		parentName = MainActivity.class.getName();
		final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertNotNull(screen.content.getParent());
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unknownParentIsNotReachable() {
		parentName = "com.lannotra.suara.air.mp3.offline.NoSuchScreen";
		final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertFalse(screen.isParentReachable());
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertFalse(screen.isFinishing());
	}
}

package android.support.v4.view;

import android.view.MenuItem;

import com.lannotra.suara.air.mp3.offline.R;

/**
 * Stand-in for the support library's menu item helper, whose shrunk name the screens call and
 * which no registry serves: it shows and hides a refresh spinner in place of a menu item.
 */
public final class g {

	/** Stops the refresh indicator. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/** Starts the refresh indicator: an indeterminate spinner in place of the item. */
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}
}

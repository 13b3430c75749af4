package com.lannotra.suara.air.mp3.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and leaves the ad container
 * empty, so the screens run as they would with no ad to show.
 */
final class AdManager {

	private AdManager() {
	}

	/** Would load a banner into the container (which may be null); shows none. */
	static void loadBanner(Activity activity, LinearLayout container) {
	}

	/** Would resume the ads after the screen restarts; there are none. */
	static void resume() {
	}
}

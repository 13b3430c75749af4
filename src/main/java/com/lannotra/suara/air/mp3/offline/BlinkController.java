package com.lannotra.suara.air.mp3.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * While started, runs the toggle on the main thread every 500 ms; the screens use it to blink the
 * current time while paused.
 */
class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			// The tick reposts itself, so it runs until stop() removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable toggle) {
		this.toggle = toggle;
	}

	void start() {
		// Removing first keeps a repeated start() from running two ticks at double the rate.
		handler.removeCallbacks(tick);
		// The first toggle comes after 500 ms, not at once.
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}

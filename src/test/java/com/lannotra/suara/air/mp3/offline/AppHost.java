package com.lannotra.suara.air.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of Android for the app under Robolectric: it starts the launcher from the
 * manifest, binds the screens to one AudioService and runs each service the app starts.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	private int startId;

	AppHost() {
		// Robolectric's MediaPlayer needs to know each source: every track lasts 2 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		audio = Robolectric.setupService(AudioService.class);
		// Every bindService to AudioService gets this one instance's binder, so all screens and
		// the test share one player.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/** Starts the launcher that the manifest names, as a tap on the app's icon does. */
	ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
	}

	/** Taps the launcher's row titled as the screen and starts the screen that the tap asks for. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		Activity launcher = launcher().get();
		CharSequence title = app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0)
				.loadLabel(app.getPackageManager());
		// Takes the launcher's list as the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			// Every row with the screen's title is clicked; the controller below is built from the
			// first start that was queued.
			if (title.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen,
				shadowOf(launcher).getNextStartedActivity()).setup();
		// Runs the services the screen started while it was set up.
		run();
		return controller;
	}

	/** Runs the services the app started since the last call, then what they posted. */
	void run() {
		idle();
		// Idles after each service, so anything that service posts, including new service starts,
		// is picked up by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Delivered to the bound instance instead of a new one, so playback state stays in
				// one service; each start gets a fresh startId.
				audio.onStartCommand(intent, 0, ++startId);
				continue;
			}
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
				// Waits up to 10 s for the worker to stop itself, idling the main looper so that
				// its posted results run; after the timeout the loop moves on without failing.
				for (long end = System.currentTimeMillis() + 10000; !shadowOf(worker.get()).isStoppedBySelf()
						&& System.currentTimeMillis() < end; ) {
					Thread.sleep(10);
					idle();
				}
			} catch (ReflectiveOperationException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

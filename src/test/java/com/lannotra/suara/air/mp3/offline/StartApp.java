package com.lannotra.suara.air.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host (README: the start command): the launcher that the
 * manifest names, then each screen it lists, where the first track is tapped. It prints what each
 * screen shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Activity launcher = host.launcher().get();
		show(launcher, "launcher");
		// The launcher's list must be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			// A null view is passed, with the row index as both position and id.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(launcher).getNextStartedActivity();
			// The screen is built from the started intent, so its extras reach it.
			Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			host.run();
			RecyclerView recycler = screen.findViewById(R.id.recycler);
			recycler.getChildAt(0).performClick();
			host.run();
			System.out.println("AudioService: " + host.audio.getState() + " " + host.audio.getNowPlayingText());
			// The short class name starts with "." inside the package, so ".Audio493506" becomes
			// "Audio493506".
			show(screen, started.getComponent().getShortClassName().substring(1));
		}
	}

	/** Prints the texts the screen shows, top to bottom, and saves its picture. */
	private static void show(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getTitle());
		print(root);
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out. NATIVE graphics mode makes the drawing real.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// target/ must exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (picture: target/" + name + ".png)");
	}

	private static void print(View view) {
		// Hidden views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text fall back to their content description.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("   [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

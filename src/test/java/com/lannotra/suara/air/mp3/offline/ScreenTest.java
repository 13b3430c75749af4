/*
 * Runs each of four screens, named by activity class together with their expected track titles,
 * through the same tests; the constructor resolves the class by name in this package. Before each
 * test AppHost opens the screen through a controller. host.run or AppHost.idle follows each action
 * before its assertions are made. Helpers lay out the RecyclerView to reach rows, pick a
 * long-press menu entry by its label, and poll for the track-info dialog. Stream tests serve a
 * status page from a local HttpServer and inject a one-track list through the screen's playlist
 * manager by reflection, followed by a PLAYLIST_LOADED broadcast.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each screen's jobs, with the screen started from the launcher and its services run as Android would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{"Audio493506", new String[] {"Rain", "River", "Waterfall"}},
			{"Audio493508", new String[] {"Ocean waves", "Creek"}},
			{"Audio494044", new String[] {"Dripping water", "Fountain", "Lake shore"}},
			{"Audio494050", new String[] {"Rain on the roof", "Mountain stream", "Sea cave"}},
		});
	}

	private final String name;
	private final List<String> titles;
	private final Class<? extends Activity> screenClass;
	private AppHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private HttpServer server;

	public ScreenTest(String name, String[] titles) throws ClassNotFoundException {
		this.name = name;
		this.titles = Arrays.asList(titles);
		// asSubclass fails at once if the named class is not an Activity.
		this.screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
	}

	@Before
	public void start() throws Exception {
		host = new AppHost();
		controller = host.open(screenClass);
		screen = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private View row(int index) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Measures and lays the list out at 480 by 800 so rows exist; findViewByPosition returns
		// null for a row that was not laid out.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler.getLayoutManager().findViewByPosition(index);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	/** Long-presses a row and picks the entry of its context menu with that label. */
	private void contextMenu(int index, String label) {
		assertTrue(row(index).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their string form; a label not in the menu ends in the
			// AssertionError below.
			if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no " + label + " in the context menu");
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private Dialog waitForDialog(String title) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, idling each time, because the dialog appears
		// only after the track info has loaded.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			AppHost.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView text = dialog == null ? null : dialog.findViewById(R.id.title_text);
			// The dialog must be showing and its title must start with the track title.
			if (text != null && dialog.isShowing() && text.getText().toString().startsWith(title)) {
				return dialog;
			}
		}
		throw new AssertionError("no track info dialog for " + title);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheTracksOfTheScreen() {
		for (int i = 0; i < titles.size(); i++) {
			assertEquals(titles.get(i), ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		// The screen's title must equal the label the package manager resolves for its own intent.
		assertEquals(screen.getTitle(), screen.getPackageManager().resolveActivity(screen.getIntent(), 0).loadLabel(screen.getPackageManager()));
	}

	@Test
	public void tapPlaysAndTheControlsDriveTheService() {
		row(1).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertEquals(titles.get(1), host.audio.getCurrentItem().title);
		// Only the tapped row is marked as activated.
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		// Prev from track 1 goes to track 0 while paused; the next that follows returns to track 1
		// and leaves the service Playing.
		click(R.id.prev);
		assertEquals(titles.get(0), host.audio.getCurrentItem().title);
		click(R.id.next);
		assertEquals(titles.get(1), host.audio.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());

		// The screen is opened afresh, and the next toggles start from the kept modes: shuffle
		// goes on to off, and repeat goes from the current song to all songs.
		screen = host.open(screenClass).get();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
	}

	@Test
	public void autoPlayTrackPlaysOnceAndNotAgainOnRotation() {
		// Built directly with AutoPlayTrack 1, so the screen starts index 1 itself.
		controller = Robolectric.buildActivity(screenClass, new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		host.run();
		assertEquals(titles.get(1), host.audio.getCurrentItem().title);

		row(0).performClick();
		host.run();
		// After the tap on row 0 and a recreate, row 0 is still the current track, so the extra is
		// not acted on a second time.
		screen = controller.recreate().get();
		host.run();
		assertEquals(titles.get(0), host.audio.getCurrentItem().title);
	}

	@Test
	public void trackInfoShowsTheDialogAndSurvivesRotation() throws Exception {
		contextMenu(1, "Track info");
		Dialog dialog = waitForDialog(titles.get(1));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());

		// The dialog is expected again after the screen is recreated, with its description still
		// filled.
		screen = controller.recreate().get();
		dialog = waitForDialog(titles.get(1));
		assertTrue(((TextView) dialog.findViewById(R.id.description_text)).getText().length() > 0);
	}

	@Test
	public void setAsRingtoneGoesThroughThePermissionStepsAndSetsTheDefault() {
		// Storage is mounted and a fake media provider is registered, and writes to row 7 go into
		// a byte buffer. The ringtone is expected to end up pointing at that row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
		shadowOf(screen.getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		// Write-settings access starts out refused, so the screen must send the user to the system
		// settings page first.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

		contextMenu(0, "Set as ringtone");
		// button1 is the dialog's positive button.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
		AppHost.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Access is granted before the settings result comes back, and the screen then asks for
		// storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is passed to the screen by hand, as the system would after the permission
		// prompt.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();

		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareSendsTheTextOfTheTrack() {
		contextMenu(1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The long-press share uses the pressed row; the menu share below uses the track that is
		// playing.
		assertEquals("Listening to " + titles.get(1), share.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + titles.get(0), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoWithNoPendingTrackEndsInAToast() {
		// With no track chosen beforehand, asking for this dialog only shows a toast.
		screen.showDialog(3);
		AppHost.idle();
		assertEquals("Unable to get track info", toast());
	}

	/** Serves a stream's status page and hands the screen a list holding that stream. */
	private void loadStreamList(String page) throws Exception {
		// The status page is served at /7.html, beside the "/stream" file that the list holds.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		loadList("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "stream");
	}

	/** Hands the screen a one-track list, as its playlist manager does after a load. */
	private void loadList(String file, String type) throws Exception {
		// For "Audio493506" the id is "Audio493506/playlist_928164_622955_493506", as substring(5)
		// keeps the digits.
		Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_928164_622955_" + name.substring(5), name)
				.setTracks(new String[] {file}, new String[] {"Rain FM"}, new String[] {"Rain all day"}, new String[] {type}).build();
		// Calls the screen's own manager class by name, so the same code works for each of the
		// four screens.
		Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
				.invoke(null, playlist);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.lannotra.suara.air.mp3.offline."
				+ name + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.run();
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackAlone() throws Exception {
		// An asset that cannot be opened still gives a dialog holding the title and description.
		loadList("missing.wav", "audio");
		contextMenu(0, "Track info");
		assertEquals("Rain all day", text(waitForDialog("Rain FM"), R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatusPageAndCannotBeARingtone() throws Exception {
		// Figures in order: 12 listeners, status 1, peak 30, max 100, 8 unique, bitrate 128, then
		// the title; status 1 reads as online.
		loadStreamList("<html><body>12,1,30,100,8,128,Rain FM live</body></html>");
		contextMenu(0, "Track info");
		String status = text(waitForDialog("Rain FM"), R.id.shoutcast_text);
		assertTrue(status, status.contains("Stream is online") && status.contains("12 listeners (8 unique)")
				&& status.contains("Peak listeners: 30") && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));

		// Permission and mounted storage are both in place, so the refusal toast can only come
		// from the track being a stream.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextMenu(0, "Set as ringtone");
		assertEquals("A live stream cannot be set as ringtone", toast());
	}

	@Test
	public void badStatusPageIsRecorded() throws Exception {
		loadStreamList("not a status page");
		contextMenu(0, "Track info");
		waitForDialog("Rain FM");
		// The recorded value is a URL whose port must be the local server's port.
		assertEquals(server.getAddress().getPort(), Uri.parse((String) screenClass.getDeclaredField("lastBadHtml").get(screen)).getPort());
	}

	@Test
	public void seekBarShowsPositionAndLengthAndSeeksAndTheTimeBlinksWhilePaused() {
		row(0).performClick();
		host.run();
		// After a second of playing, the player reports 2000 ms for this track, shown as "0:02"
		// with the bar's maximum at 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertEquals(2000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);

		// Simulates a user drag to 500, which must move the service's position to 500.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		AppHost.idle();
		assertEquals(500, host.audio.getCurrentPosition());

		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// Samples every 500 ms for 2 seconds while paused; both visibilities must appear,
			// showing the time blinks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.toString(), seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After play resumes the time stays visible.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void optionsMenuSetsTheModesStopsAndFindsNoCurrentTrack() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", toast());

		// The menu turns shuffle on and repeat to a single song, so the indicators then toggle to
		// off and to all songs.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());

		row(0).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
	}

	@Test
	public void upGoesToTheLauncher() {
		// Up starts MainActivity and finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

/*
 * Drives AudioService under Robolectric by handing it command intents through onStartCommand, and
 * records each state or error broadcast as a word. Each test then compares the space-joined
 * sequence of words. setUp makes the shadow media player report every source as 1000 ms long,
 * registers the receiver and only then creates the service. The helpers install a three-track
 * remote playlist and send one command at a time, draining the main looper after each so its
 * broadcasts arrive before the next assertion. The track-end tests advance the looper clock by
 * 1100 ms, just past the 1000 ms length.
 */
package com.lannotra.suara.air.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** AudioService driven by the intents the screens send, with 1-second tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Duration 1000 ms and preparation delay 0, so a prepare completes on the next looper idle
		// rather than after a wait.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// State broadcasts carry EXTRA_STATE; anything else is recorded as "ERROR " plus
				// its message, giving sequences such as "Stopped ERROR Unable to play t1".
				events.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
						: "ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
		service = Robolectric.setupService(AudioService.class);
	}

	/** Three remote tracks t0..t2 (the shadow player needs no server). */
	private Playlist remote(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/remote", "Remote");
		expander.repeatMode = repeat;
		expander.shuffleMode = shuffle;
		String[] files = {"http://127.0.0.1/0.mp3", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3"};
		Playlist playlist = expander.setTracks(files, new String[] {"t0", "t1", "t2"}, new String[3],
				new String[] {"audio", "audio", "audio"}).build();
		// The test keeps this same object and changes its index and modes directly; later steps
		// show the service acting on those changes.
		service.setPlaylist(playlist);
		return playlist;
	}

	private void send(String action, int trackIndex) {
		// Commands that need no track are sent with index -1; the looper is drained so the posted
		// prepare and the broadcasts have run on return.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears the list after joining, so each assertion sees only the events since the previous
	 * call.
	 */
	private String events() {
		String all = String.join(" ", events);
		events.clear();
		return all;
	}

	@Test
	public void playsAnAssetTrackPausesResumesAndStops() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio494050_track_files,
				R.array.Audio494050_track_titles, R.array.Audio494050_track_descriptions, R.array.Audio494050_track_types);
		expander.path = "Audio494050/playlist_test";
		expander.activityClassName = "com.lannotra.suara.air.mp3.offline.Audio494050";
		Playlist playlist = expander.build();
		service.setPlaylist(playlist);

		// Index 1 of this resource list is "Mountain stream".
		send(service.getPlayAction(), 1);
		assertEquals("Preparing Playing", events());
		assertEquals("Mountain stream", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The foreground notification's tap intent opens the activity class stored on the playlist
		// and marks itself as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.lannotra.suara.air.mp3.offline.Audio494050", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		// Play on the paused current track gives "Playing" with no "Preparing", so it resumes
		// instead of reloading.
		send(service.getPlayAction(), 1);
		send(service.getStopAction(), -1);
		assertEquals("Paused Playing Stopped", events());
		// After stop the service holds no track and reports position -1.
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void endOfTrackMovesOnByTheRepeatMode() {
		// With ONE_TRACK the end of track 1 leaves the index at 1 and prepares the same track
		// again, hence the second "Preparing Playing".
		Playlist playlist = remote(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Preparing Playing Preparing Playing", events());

		// ALL_TRACKS on the last track (index 2) wraps round to t0 when the track ends.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("t0", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		// The play's own "Preparing Playing" is discarded, so only what the track end causes is
		// checked.
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// With repeat OFF the end of the last track stops playback and leaves the index at 2.
		assertEquals("Stopped", events());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowTheShuffleOrder() {
		Playlist playlist = remote(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		send(service.getPlayAction(), 1);
		List<Integer> visited = new ArrayList<>();
		visited.add(playlist.getCurrentIndex());
		for (int i = 0; i < 3; i++) {
			send(service.getNextAction(), -1);
			visited.add(playlist.getCurrentIndex());
		}
		// every track once, starting with the chosen one; no next after the last without repeat
		assertEquals(1, (int) visited.get(0));
		assertEquals(3, new HashSet<>(visited.subList(0, 3)).size());
		// A fourth next from the last shuffled track leaves the index where it was.
		assertEquals(visited.get(2), visited.get(3));
		send(service.getPreviousAction(), -1);
		// Previous steps back along the same shuffled order, to the second visited track.
		assertEquals(visited.get(1), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(service.isPlaying());

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 0);
		// In sequential mode with ALL_TRACKS, previous from index 0 wraps to t2 and next from t2
		// wraps to t0.
		send(service.getPreviousAction(), -1);
		assertEquals("t2", service.getCurrentItem().title);
		send(service.getNextAction(), -1);
		assertEquals("t0", service.getCurrentItem().title);
	}

	@Test
	public void sourceThatCannotPlayIsReportedAsError() {
		// The shadow player throws this IOException when this source is set, so play of t1 ends in
		// Stopped followed by an error broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/1.mp3"), new IOException("unreadable"));
		remote(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		send(service.getPlayAction(), 1);
		assertEquals("Stopped ERROR Unable to play t1", events());
		assertTrue(service.isStopped());
	}
}

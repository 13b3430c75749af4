package com.lannotra.suara.air.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The media-player service, started and bound by the screens. It plays the current item of the
 * Playlist it owns (shared with the screen that handed it over), moves on by the list's shuffle
 * and repeat modes when a track ends, reports through local broadcasts and keeps a now-playing
 * notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * This is also the package path, so PREFIX + "MainActivity" in buildNotification names this
	 * package's launcher.
	 */
	private static final String PREFIX = "com.lannotra.suara.air.mp3.offline.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Screen of each playlist id, from the base lists the managers expand: the expanded list keeps
	 * the id but not the screen.
	 */
	private static final Map<String, String> activityClassNames = Collections.synchronizedMap(new HashMap<String, String>());

	/** Position (ms) the next prepared track starts at. */
	int startPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	/** The screen of the list the current item came from. */
	private String activityClassName;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoResume;
	private LocalBroadcastManager broadcaster;

	/** Called by the managers on their worker thread with a list read from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		// A screen is filled in only when the saved file had none.
		if (playlist.activityClassName == null) {
			playlist.activityClassName = activityClassNames.get(playlist.id);
		}
	}

	/** Called by the managers on their worker thread with the base list of an expansion. */
	static void onPlaylistExpanded(Playlist basePlaylist) {
		// Only non-null screens are recorded, so a later base list without one never erases an
		// entry.
		if (basePlaylist.activityClassName != null) {
			activityClassNames.put(basePlaylist.id, basePlaylist.activityClassName);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (ACTION_PLAY.equals(action) && playlist != null) {
			// -1 asks for the current track, or the first one when there is none
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (index < 0) {
				// Example: a current index of -1 (none) becomes 0, the first track.
				index = Math.max(playlist.getCurrentIndex(), 0);
			}
			// A paused player is resumed only if the list still holds the same track at that
			// index. Otherwise the track is reloaded from startPosition.
			if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
					&& AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
				resume();
			} else {
				playlist.setCurrentIndex(index);
				play();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause while Preparing is ignored; the track starts once it is prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
				// The notification stays, but the service leaves the foreground, so the
				// notification can be dismissed.
				stopForeground(false);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// A manual next ignores ONE_TRACK. At the end of the list without ALL_TRACKS nothing
			// happens, and the current track keeps playing.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play();
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Plays the playlist's current item from startPosition. */
	private void play() {
		AudioItem item = playlist.getCurrentItem();
		// With no item, the current player is left as it is.
		if (item == null) {
			return;
		}
		// The old player is released first, so at most one MediaPlayer exists at a time.
		release();
		currentItem = item;
		// The list's own screen comes first, else the screen recorded by id from its base list.
		activityClassName = playlist.activityClassName != null ? playlist.activityClassName : activityClassNames.get(playlist.id);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "music" and uri "a.mp3" give "music/a.mp3". An empty or null
				// folder uses the uri as it is.
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				// openFd works only for assets stored uncompressed; any other asset throws an
				// IOException and the track fails.
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Playback starts in onPrepared, not here.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		// onPrepared is delivered later through the looper, so Preparing is reported before
		// Playing.
		setState(PlaybackState.Preparing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** Ends playback; with auto-resume on, the next play starts where this one stopped. */
	private void stop() {
		// getCurrentPosition is -1 unless a track is Playing or Paused. A stop while preparing
		// keeps the earlier startPosition.
		if (autoResume && getCurrentPosition() > 0) {
			startPosition = getCurrentPosition();
		}
		release();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Stops, then reports the track that cannot be played (after Stopped, so the message stays). */
	private void fail() {
		// The player is released before stop(), so getCurrentPosition is -1 and the failed track's
		// position is not kept as startPosition.
		release();
		stop();
		// This is sent after stop() has broadcast Stopped, so a receiver sees the error last.
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + getNowPlayingText()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			// The start position is used once; the next track starts from its beginning.
			startPosition = 0;
		}
		resume();
	}

	/** At the end of a track, moves on by the playlist's shuffle and repeat modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With ONE_TRACK, next returns true without moving, so play() restarts the same track.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true means MediaPlayer does not also call onCompletion, so the list does not
		// move on.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the playlist, so screens sharing that instance see it.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void broadcast(Intent intent) {
		// Receivers filter on CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** The now-playing notification; a tap opens the playlist's screen. */
	private Notification buildNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists with this id does not replace it, so calling
			// this on every build is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent().setClassName(getPackageName(), activityClassName != null ? activityClassName : PREFIX + "MainActivity")
				.putExtra("fromNotification", true);
		return builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(currentItem.description)
				.setOngoing(state == PlaybackState.Playing || state == PlaybackState.Preparing)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	PlaybackState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	private boolean isPrepared() {
		// A player in Preparing does not count; its position and duration are not available yet.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** Position in ms, or -1 when no prepared track. */
	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Length in ms, or -1 when no prepared track. */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStreaming() {
		// hasTrack is true as soon as a player exists, including while Preparing.
		return hasTrack() && currentItem.sourceType.isLiveStream();
	}

	boolean hasTrack() {
		return player != null;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The current track's title, or the "no track" text. */
	String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// An item with an empty or null title is shown by its uri.
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Seeks the loaded track, or sets where the next one starts. */
	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		} else {
			// A seek while Preparing or stopped is applied in onPrepared instead.
			startPosition = millis;
		}
	}
}

/*
 * Shows a list of audio tracks with player controls and keeps it in step with two bound services:
 * AudioService plays the tracks and AudioCacheService tracks downloaded copies. An expandable list
 * is loaded or expanded by Audio493508_PlaylistManager in a service, and the result comes back as
 * a local broadcast to PlaylistManagerReceiver. Any other list is built directly from the resource
 * arrays in onCreate. onStart binds the player and registers the receivers, and onStop saves the
 * list, cancels background work, unbinds and unregisters them. Playback events reach the screen
 * through AudioServiceReceiver and refreshPlaybackUi. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the list and the service.
 */
package com.lannotra.suara.air.mp3.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player button and its own item-click and
 * context-menu listener for the adapter, so all user input is handled by the methods of this
 * class.
 */
public class Audio493508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener
{
	private static boolean logEnabled = true;

	/** Helper for determining if required parent activity is reachable */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Asks the shared static checker whether the parent activity under the key "material" can be
	 * reached from this screen.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio493508.sParentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The names of the parent classes come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Analytics report this screen under its localized title and under the fixed type "Audio".
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493508_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	/** The accent color associated with this activity */
	int accentColor = 0xFFFFFFFF;
	/** The receiver for the audio service */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, like the other receivers, so
	 * null means it is not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the playlist manager's load, not-loaded, expand, save and error broadcasts, from
	 * onStart until onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/** Delivers the broadcasts of the services to the receivers above */
	private LocalBroadcastManager broadcastManager;
	/** Used to sync the cache states of the playlist items in the background */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before the task runs, because both the background pass and onPostExecute
		 * read the playlist, the services and the views through it.
		 */
		Audio493508 activity;
		
		/**
		 * Runs on the main thread. The list is redrawn only when the pass reported a change and
		 * the task was not cancelled, so a task cancelled in onStop leaves the views alone.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean. It is false when the playlist or the cache
			// service was missing, or when nothing changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed.booleanValue())
			{
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Compares each playlist item's cache record with the files on disk and with the player's
		 * state, and returns whether any record changed. With the player bound it also sets the
		 * playing, streaming, paused or stopped states. Without the player it checks only the
		 * saved and downloaded files.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean result = new Boolean(false);
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean changed = false;
				// Both settings are read once, so every item in this pass is judged against the
				// same values.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					AudioItem playItem = null;

					// Play states can belong to one of these items only when the service is
					// playing this same list. isSameAs makes that decision, and the result also
					// gates the playback update at the end of the loop.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isCurrentPlaylist)
					{
						// Get the currently playing item; we'll need it for the comparisons below
						playItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service is playing another list, a placeholder item is used for
						// the comparison instead. The playback update below is skipped anyway,
						// because isCurrentPlaylist is false.
						playItem = AudioItem.empty();
					}

					// The size is read once. Cancellation is checked on each pass through the
					// loop, so cancel(true) from onStop ends the walk early.
					int maxIndex = activity.playlist.size();
					for (int i = 0; i < maxIndex; i++)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameTrack(playItem);

							// Only items the cache service already tracks have their records
							// checked. Untracked items still reach the playback update below.
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								
								// A saved item loses its saved flag when its file is missing.
								// While caching is off, valid stays false, so every saved item is
								// unsaved. Example: caching disabled and three saved items give
								// three setSaved(false) calls and a change.
								if (ci.saved)
								{
									boolean valid = false;
									if (cachingEnabled)
									{
										valid = activity.cachedFileExists(ci.filePath);
									}
									
									if (valid == false)
									{
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item that is not yet saved becomes saved if its
									// file exists and is reset to NONE if it does not. Either way
									// the record has changed.
									boolean valid = false;
									if (cachingEnabled)
									{
										valid = activity.cachedFileExists(ci.filePath);
									}

									if (valid)
									{
										activity.cacheService.setSaved(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState cacheState = ci.state;
								// Queued items are sent to download only when auto-download is on,
								// and only for remote sources that are not live streams, because a
								// live stream has no finite file to cache.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote())
									{
										if (!item.sourceType.isLiveStream())
										{
											activity.cacheService.download(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// These states are stale for any item that is not the current track
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										// A playing or streaming state left on an item that is not
										// the current track is reset to STOPPED, so the row no
										// longer carries a play state that belongs elsewhere.
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Handle playback state changes
							if (isCurrentPlaylist && isCurrentTrack)
							{
								// Playing takes priority over paused, and streaming playback gets
								// its own state. If the service is neither playing nor paused, the
								// current track's state is left as it is.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound player there is nothing to compare play states against, so
					// only the saved and downloaded checks run.
					int maxIndex = activity.playlist.size();
					for (int i = 0; i < maxIndex; i++)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem ci = activity.cacheService.getCacheItem(uri);

								if (ci.saved)
								{
									boolean valid = false;
									if (cachingEnabled)
									{
										valid = activity.cachedFileExists(ci.filePath);
									}
									
									if (valid == false)
									{
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean valid = false;
									if (cachingEnabled)
									{
										valid = activity.cachedFileExists(ci.filePath);
									}

									if (valid)
									{
										activity.cacheService.setSaved(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				
				result = new Boolean(changed);
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * Cancelled with interruption and cleared in onStop, so no background pass outlives the
	 * screen's visible period.
	 */
	private Audio493508.CacheSyncTask syncTask;

	/** Menu items that we need to operate on multiple places */
	private android.view.MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
	 * then shows the spinner. The flag is kept across recreation in the saved state.
	 */
	private boolean startProgressOnReady;
	/**
	 * True for expandable lists. It decides whether onCreateOptionsMenu keeps the refresh item or
	 * removes it.
	 */
	private boolean needRefresh;
	/**
	 * Whether the list comes from the playlist manager rather than being built directly from the
	 * resource arrays. It also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/** Track info dialog state */
	boolean showingTrackInfo;
	
	/**
	 * Scroll offset of the info dialog. It is saved in onSaveInstanceState, restored into the
	 * ScrollView when a description is shown, and reset to 0 for newly loaded info.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts for the info dialog. onPrepareDialog hides a section whose text is null or empty. All
	 * of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog's load is
	 * pending, and finding it in the saved state tells onCreate that a fetch was in progress.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	AsyncLoader trackInfoTask;
	
	// Track info source that was rejected last; it is not fetched again
	volatile String lastBadHtml = null;

	/**
	 * Colors for the player controls. Both start as a partly transparent white and are recomputed
	 * by applyToolbarColors.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Used for inactive shuffle and repeat icons, while textColor marks an active mode.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * The last toolbar color from the palette, also painted as the player bar's background.
	 */
	private int toolbarSwatchColor;
	
	/**
	 * One storage-permission request code per sound type. onRequestPermissionsResult maps each
	 * code back to a RingtoneManager type.
	 */
	private static final int RC_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int RC_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int RC_STORAGE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int RC_SETTINGS_PERMISSION = 50;
	/**
	 * The pending sound request: a request code and a playlist index, both -1 when none is
	 * pending. They live in fields because the permission answer arrives in a later callback. Each
	 * finishing path sets both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * A single reused Toast, so rapid mode changes replace the shown text instead of queuing a new
	 * toast each time.
	 */
	private Toast toast = null;

	// The audio service and its connection state
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that is still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, takes the service from the binder, syncs the UI, settles which list the service
	 * holds, then starts a track requested by the intent or a pending first-track request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Load the correct info on the currently-playing song
			refreshPlaybackUi();
			// If playback was paused then get the blink controller started
			if (audioService != null && isPlayingPlaylist())
			{
				// A paused service sends no progress, so the current-time display is made to blink
				// to show the pause.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			// If the service is already running in the background, give it our playlist.
			if (playlist != null && audioService != null)
			{
				// A service with no list, or an empty one, takes ours. A service already holding
				// an equal list hands its own instance back, so the activity, the adapter and the
				// service share one object and its current index.
				Playlist boundList = audioService.getPlaylist();
				if (boundList == null || boundList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(boundList) == true)
				{
					playlist = boundList;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(boundList);
					}
				}
				
				// A track index from the launching intent is played once the service exists, then
				// set to -1 to mark it used. Example: AutoPlayTrack 3 plays the fourth item, and
				// autoPlayIndex becomes -1.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrackAt(0);
					playFirstPending = false;
				}
			}
			
			// Set the shuffle / repeat icons to the current modes
			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Set when the cache connection completes. While it is null, the download and delete actions
	 * start AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, switchCache runs before loadAndMerge, so this screen's own cache file is merged
	 * after the shared cache file has been selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio493508_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/** The current playlist */
	private Playlist playlist;
	
	/**
	 * Track requested by the launching intent, or -1 when there is none. Whichever of
	 * refreshAdapter and the service connection can play it first uses it up.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Request to start track 0 once both the list and the service are ready. onCreate resets it to
	 * false.
	 */
	private boolean playFirstPending = false;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging = false;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheListener pendingLoad;

	/** Blinks the current time display while playback is paused */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		// Each call flips the current-time view between visible and invisible, so repeated calls
		// from BlinkController make it blink. Nothing happens until the view has been looked up.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (Audio493508.this.blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio493508.this.blinkVisible = !Audio493508.this.blinkVisible;
			}
		}
	});
	/**
	 * The visibility to apply on the next blink step. It is toggled after each step.
	 */
	private boolean blinkVisible = false;

	/** Runs and updates the progress bar until playback stops */
	private Runnable progressRunnable = new Runnable()
	{
		// Updates the bar and the time once, then reposts itself one second later while the
		// service is playing. The loop therefore ends by itself when playback stops or when the
		// seek bar field has been cleared.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 means the service knows no position. The bar then receives -1 as its
					// progress, and the time shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// If playback is still active, keep going with the updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/** Posts the track info results to the main thread */
	private final Handler handler = new Handler();

	/**
	 * Cached views, looked up on first use by the setters. onStop clears titleView and seekBar so
	 * that the next update looks them up again.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * The text last written by setTrackTitle, also saved in the instance state. It is compared
	 * with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;

	/* Receives intents from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Events from a list other than ours are dropped first. The rest update the title, the
		 * buttons, the seek bar and the time display for each broadcast action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore any events that came from a different playlist
			if (isPlayingPlaylist() == false) {
				return;
			}

			// Each playback state sets the buttons and the time display. After the switch, the
			// whole list is rebound so each row reflects the new state.
			if ("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.STATE");
				intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for null or unknown names.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// A new track is loading: show its title and the pause button, stop any blinking,
				// and reset the bar and the time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// refreshPlaybackUi reads the duration and position and restarts the one-second
				// progress loop when the service is playing.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopTimeBlink();
					break;

				// Paused keeps the position on screen but starts the blink.
				case Paused:
					updatePlayButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				// The seek bar may have been cleared in onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopTimeBlink();
					// The title is blanked unless it already shows the no_track text.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)	{ 
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Refresh the visible items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions pushed by the service move the bar without waiting for the next step
				// of the progress loop.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else if ("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. While the service is stopped, any other
				// text is blanked unless the title already shows no_track, just as in the Stopped
				// case.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)	{ 
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.lannotra.suara.air.mp3.offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.lannotra.suara.air.mp3.offline.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String errorMsg = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Load and expand results both replace the list with the manager's current one, carry over the
	 * saved modes, hand it to the service, and refresh the list and the icons.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the list is replaced. The service counts as ours if it holds
				// no list, or a list equal to the old one, and only then does it receive the new
				// list.
				boolean isPlaylistBound = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));

				// The loaded playlist doesn't carry the modes kept in the preferences; copy them in here
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through static state. A null result leaves the
				// current list and views untouched.
				Playlist newPlaylist = Audio493508_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshAdapter();

					refreshModeIcons();
					
					savePlaylistToFile();
					
					if (isPlaylistBound == true)
					{
						// Bind the new playlist object to the service that is running
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if ("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list was loaded, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as for a load, except that no save is sent from here, since the
				// expand request already asked the manager to save, and the spinner is hidden at
				// the end.
				boolean isPlaylistBound = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio493508_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					
					refreshAdapter();

					refreshModeIcons();
					
					if (isPlaylistBound == true)
					{
						// Bind the new playlist object to the service that is running
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Hidden even when the manager returned no list, so the spinner does not stay on
				// after an expand.
				hideRefreshing();
			}
			else if ("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No processing at the moment
			}
			else if ("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expand error is acted on here: it stops the refresh spinner that
					// expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Feature switches for the context menu. While its flag is set, each entry is added in
	 * onCreateContextMenu and acted on in onContextItemSelected.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the options menu keeps share as an always-visible toolbar action or removes
	 * it.
	 */
	private boolean showShareAction = true;

	/**
	 * Wires up the controls and the list, restores the saved dialog and title state, then either
	 * builds the list in place or starts or waits for the playlist manager. Services and receivers
	 * are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio493508_activity_title);

		// Set up the player page
		ViewStub playerPage = (ViewStub) findViewById(R.id.music_controls);
		if (playerPage != null) {
			playerPage.setLayoutResource(R.layout.music_controls);
			playerPage.setInflatedId(View.NO_ID);	// so that the page doesn't take on the stub's ID
			View pageView = playerPage.inflate();
			// If inflating gives no view, the stub is hidden.
			if (pageView == null) {
				playerPage.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are looked up once here and kept for updatePlayButtons, which switches
		// which of the two is visible.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// The other controls also go to onClick, which dispatches on the view id.
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the recycler for showing the list of tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that the list's own size does not change when the
		// adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Opaque white also serves as the marker for an accent color that has not been set yet.
		if (accentColor == 0xFFFFFFFF) {
			accentColor = AudioColors.getAccentColor(this);
		}
		
		// Set when the saved state holds an item whose info was being fetched. A dialog being
		// restored makes the load below accept a list of any age.
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is written to the title view at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A track to play right away may be passed in the intent
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A value of 0 or more is played once the service and
			// the playlist are both ready. A recreated screen has already had its track.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// While the manager is already loading or expanding, the screen waits for its broadcast
		// instead of starting a second run.
		boolean isExpanderWorking = Audio493508_PlaylistManager.isLoadingOrExpanding(this);
		
		if (isExpanderWorking == false)
		{
			// Whether the list counts as expandable depends on the track types and files arrays.
			// Such lists come from the manager, and others are built here on the main thread.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493508_track_types, R.array.Audio493508_track_files);
			if (playlistExpandable == true)
			{
				needRefresh = true;

				// Passed as the largest accepted age of a saved list: 86400000 ms is 24 hours.
				long maxAge = 86400000;
				
				// A track info dialog is being restored, so accept a playlist of any age
				if (showingTrackInfo || showTrackInfo) {
					maxAge = 0;
				}
				
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the main audio list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built with the saved shuffle and repeat modes, so a new list starts in the
				// user's last modes.
				expander.path = "Audio493508/playlist_928164_622955_493508";
				expander = expander.fromResources(
						this,
						R.array.Audio493508_track_files,
						R.array.Audio493508_track_titles,
						R.array.Audio493508_track_descriptions,
						R.array.Audio493508_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				// refreshAdapter shows the list at once. On a new instance audioService is still
				// null here, so an autoplay track waits for the service connection.
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a first start the expandable flag was not restored, so it is worked out here. A
			// recreated screen keeps its saved flags.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio493508_track_types, R.array.Audio493508_track_files);
			}
			if (Audio493508_PlaylistManager.isExpanding(this) == true)
			{
				// The manager will send us a broadcast when it is done
				showRefreshing();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// displayRotation stays -1 if the window manager returns no display.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Opaque white means there is no palette text color yet, so the theme's toolbar colors are
		// applied.
		applyToolbarColors(0xFFFFFFFF);
	}

	/**
	 * Takes textColor from the palette, or from the toolbar theme when given opaque white. It then
	 * derives tintColor from the theme and paints every player control. Example: a black palette
	 * text color gives black play, pause and time views, while shuffle and repeat take the theme's
	 * tint of black.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if (swatchTextColor == 0xFFFFFFFF) {
			// No text color from the palette; see what the theme says...
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.textColor = swatchTextColor;
		}
		this.tintColor = this.textColor;

		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			// SRC_IN recolors the icon's opaque pixels with the given color and keeps its shape.
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tview;
		tview = (TextView) findViewById(R.id.track_title);
		if (tview != null) {
			tview.setTextColor(this.textColor);
		}
		tview = (TextView) findViewById(R.id.time_current);
		if (tview != null) {
			tview.setTextColor(this.textColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start out in the tint color. updateShuffleIcon and updateRepeatIcon
		// later switch an active mode to textColor.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		tview = (TextView) findViewById(R.id.time_total);
		if (tview != null) {
			tview.setTextColor(this.textColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Opaque white counts as no swatch: the player bar's background is left alone, but the text
	 * colors are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int toolbarTextColor)
	{
		if (rgbColor != 0xFFFFFFFF) {
			// Toolbar was colored: color the player controls too
			toolbarSwatchColor = rgbColor;
			LinearLayout playerContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (playerContainer != null) {
				playerContainer.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Lowercasing the joined string gives "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio" + "_event").toLowerCase();
	}	
	
	/**
	 * Holds -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Binds the player service unless it is already bound or binding, registers the three local
	 * receivers, and refreshes the player UI. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// player type 0 travel in the bind intent.
			Intent intent = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
			
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, so they are not registered twice for one visible
		// period.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Get the UI up to date
		refreshPlaybackUi();
	}

	/**
	 * On return from the background, an expandable list is refreshed from the manager. An expanded
	 * status triggers another expand, and a saved status reloads the file with the 24-hour age
	 * limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio493508_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
    }

	/**
	 * Saves the list position and the current track on every pause, through savePlaybackState.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// No cleanup here; that goes in onStop()
		savePlaybackState();
		// Reset on each pause. onRetainCustomNonConfigurationInstance sets it again during a
		// teardown caused by a configuration change.
		this.configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves the list, cancels the sync task, unbinds the player, and unregisters the receivers, so
	 * no service or broadcast callback reaches a screen that is not visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the list unless the manager is still busy with it
		if (this.playlistExpandable)
		{
			// Skipped while the manager is still saving or expanding, so this save does not
			// overlap the manager's work.
			if (Audio493508_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}
		// Release our components so that nothing will call back to us
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound || this.serviceBinding)
		{
			// unbindService is also called for a bind still in progress, which drops the pending
			// connection.
			this.unbindService(serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the cached views makes the next update look them up again.
		this.titleView = null;

		this.seekBar = null;

		hideRefreshing();
	}

	/**
	 * Cancels a pending info fetch and drops the item and service references before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the current teardown comes from a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the dialog, title and refresh flags under the keys onCreate reads. The scroll offset
	 * is written only while the info dialog shows, otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (this.trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
		state.putBoolean("NeedRefreshAction", this.needRefresh);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		state.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Seeds the manager with a list that carries the path, the modes and the class name but no
	 * resource arrays. It then asks the manager's service to fill the list from the arrays and
	 * save it. The spinner stays on until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent(
				"com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio493508_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio493508.this);
		expander.path = "Audio493508/playlist_928164_622955_493508";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		// Get the current repeat / shuffle modes; we'll supply these when creating the new playlist
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// The seed list is placed in the manager's static slot before the request is sent.
		Audio493508_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493508_track_files);
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493508_track_titles);
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493508_track_descriptions);
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493508_track_types);
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio493508_playlist.json");
		// Asks the manager to write Audio493508_playlist.json when done, the same file that
		// loadPlaylist and savePlaylistToFile name.
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshing();
	}

	/**
	 * Creates the adapter on first use or swaps in the current list, scrolls to the saved
	 * position, then, with the service bound, plays a pending autoplay track or first-track
	 * request.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493508));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Try to reset the position into the list
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from savePlaybackState and is 0 when it was never saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An autoplay track starts only if the service is stopped, or paused on another list,
			// so a track already playing here is not restarted. The request is used up either way.
			if (autoPlayIndex >= 0) {
				boolean isPlaylistBound = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylistBound)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (!playFirstPending) {
				// With no pending request, the method returns and playFirstPending stays false.
				return;
			}
			else {
				boolean isPlaylistBound = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylistBound)) {
					playTrackAt(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's current index, then asks the service to play that index through a start
	 * intent. Nothing is sent if the adapter has no item there or the service is not connected.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (this.playlist != null) {
			// The index moves even if nothing ends up playing.
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing to play if the adapter has no item at this index
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// Set the playlist in the service
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The intent is built from the service's own play action and class.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", trackIndex);
			this.startService(serviceIntent);
			
			// Dropping titleView makes the next title update look it up again.
			titleView = null;
			// When the connection was lost, the service is bound again with the same play intent.
			// Otherwise the UI is refreshed at once.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
		
	}
	
	// Gets the activity's main preferences
	private SharedPreferences getAudioPrefs() {
		// The modes live in this named preference file, apart from this activity's own
		// preferences, which hold the list position and the track.
		return getSharedPreferences("com.lannotra.suara.air.mp3.offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this list, updates the icon, stores it under
	 * REPEAT_MODE, and shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}		
		
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Sets the mode on this list and on the service's list, shuffling each when shuffle is turned
	 * on, then updates the icon and stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		
		Playlist serviceList = null;
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds this very object, it was already shuffled just above, and
				// shuffling it again would reorder it a second time.
				boolean wasShuffled = this.playlist != null && serviceList.isSameInstance(this.playlist);
				if (wasShuffled == false)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences sp = getAudioPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}		

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	/**
	 * The stored preference wins and defaults to OFF. valueOf never returns null and throws on an
	 * unknown stored name, so the fallbacks to the list and the service are reached only if the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return mode; 
	}
	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default and the stored key PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return mode; 
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and, when there is a list, its player
	 * state and current index in this activity's preferences. Runs on pause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
		
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
		
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its share icon.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Only expandable lists keep the refresh item. A spinner requested before the menu existed
		// is shown now.
		if (this.needRefresh == true) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressOnReady) {
				showRefreshing();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the stored modes each time the menu opens. SEQUENTIAL
	 * maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on. ONE_TRACK and
	 * ALL_TRACKS map to their own items, and every other repeat mode to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem;
		SubMenu modeMenu;
		MenuItem item;

		modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = modeMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
	
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
							
				item = modeMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		
		switch (item.getItemId())
		{
		// The position is saved before the list is rebuilt, so refreshAdapter can scroll back to
		// it.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Prefers the service's now-playing text plus the playing item's link. Without a track it
		// uses the list's current item, and with no text at all it uses a generic label from
		// AudioColors.
		case R.id.share:
		{
			String text = "";
			
			if (audioService != null && audioService.hasTrack()) {
				// Use the service-provided title
				String streamTitle = audioService.getNowPlayingText();
				if (streamTitle != null && streamTitle.length() > 0) {
					if (streamTitle.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, streamTitle);
					}
				}
				// Append the item's link if it has one
				AudioItem playingItem = audioService.getCurrentItem();
				// Example: now-playing text X and a shareable item give listening_to(X), a space,
				// then the item's URI.
				if (playingItem != null && playingItem.hasShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildNowPlayingText(currentItem);
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AudioColors.getShareLabel(this, accentColor)); 
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			
			handled = true;
			break;
		}
		
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// Repeat choices are handled only when a list exists. Without one, the item falls through
		// to the base class.
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private View trackInfoView;

	/**
	 * True only when the service is connected and holds a list that isSameAs this one. Receivers
	 * and controls use it to tell whether service events concern this screen.
	 */
	private boolean isPlayingPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			if (this.playlist.isSameAs(this.audioService.getPlaylist()) == true) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
	 * the item id carries the track index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int itemNumber)
	{
		// Only show a context menu for a valid item of an existing playlist
		if (this.playlist != null && this.playlist.isValidIndex(itemNumber)) {
			AudioItem audioItem = this.playlist.getItem(itemNumber);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists. Otherwise the header falls back
				// to a generic title.
				contextMenu.add(6, itemNumber, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled) {
				if (isPhoneDevice()) {
					// Only show if we should and if the device is a phone
					contextMenu.add(1, itemNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, itemNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, itemNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.shareMenuEnabled) {
				contextMenu.add(4, itemNumber, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and uses the item id as the track index. Unknown groups go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() != -1) {
			boolean itemHandled = true;
			int itemId = menuItem.getItemId();

			switch (menuItem.getGroupId())
			{
			// For ringtone / notification / alarm, the group IDs are identical to the RC_* request codes
			case 1:
				if (this.ringtoneMenuEnabled) {
					// From API 23, write-settings access must first be granted in the system
					// settings. The request keeps the code and the index for onActivityResult.
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(RC_STORAGE_PERMISSION_RINGTONE, itemId);
					} else {
						this.requestWriteSettings(RC_STORAGE_PERMISSION_RINGTONE, itemId);
					}
				}
				break;

			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(RC_STORAGE_PERMISSION_NOTIFICATION, itemId);
					} else {
						this.requestWriteSettings(RC_STORAGE_PERMISSION_NOTIFICATION, itemId);
					}
				}
				break;

			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(RC_STORAGE_PERMISSION_ALARM, itemId);
					} else {
						this.requestWriteSettings(RC_STORAGE_PERMISSION_ALARM, itemId);
					}
				}
				break;

			case 4:
				// Share
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AudioColors.getShareLabel(this, accentColor)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Wraps a play intent and a playlist-load intent in PendingIntents and gives them to
			// the cache download with autoplay on. Fresh request codes from NotificationIds keep
			// each PendingIntent distinct from earlier ones built from equal intents.
			case 11:
				// Download to cache, then play
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null
							&& item.isRemote()
							&& item.sourceType.isLiveStream() == false)
					{
						int playRequestCode = NotificationIds.next();
						
						Intent playIntent = null;
						
						Playlist siblingList = this.playlist;
						int trackIndex = itemId;
						String trackTitle = item.title;
						
						playIntent = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

						if (siblingList != null) {
							playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_ID", siblingList.id);
						}
						playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio493508_PlaylistManager.getActionPrefix());
						if (trackTitle != null && trackTitle.isEmpty() == false) {
							playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TITLE", trackTitle);
						}
							
						Intent playlistMgrIntent = Audio493508_PlaylistManager.createLoadIntent(this, "Audio493508_playlist.json");
						playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistMgrIntent, 0));

						PendingIntent onPlayPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

						if (onPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, onPlayPendingIntent);
							} else {
								// Without a connected cache service, the download is started by
								// intent, which creates the service if needed.
								Intent cacheIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY_INTENT", onPlayPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}						
					}
				}
				break;
				
			case 12:
				// Download to cache without playing
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null
							&& item.isRemote()
							&& item.sourceType.isLiveStream() == false)
					{
						if (cacheService != null)
						{
							cacheService.download(item.uri);
						}
						else
						{
							// The service isn't running; start it with the download request
							Intent cacheIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Clear bookmark
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						// Progress 0 clears the stored playback position for that URI.
						cacheService.setProgress(item.uri, 0);
					}
				}
				break;

			case 14:
				this.playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				this.playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (this.audioService != null && this.playlist != null)
				{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service holds.
					boolean isThisItemPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					isThisItemPlaying = isThisItemPlaying && this.playlist.isCurrentIndex(itemId);
					if (isThisItemPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				// Stop
				if (this.audioService != null && this.playlist != null)
				{
					boolean isThisItemPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					isThisItemPlaying = isThisItemPlaying && this.playlist.isCurrentIndex(itemId);
					if (isThisItemPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// A playing track is also seeked to 0. For any other track only the cache's stored
			// progress is reset. In both cases the list is redrawn when something was reset.
			case 18:
			{
				// Reset the position to the start
				if (this.playlist == null || this.audioService == null) {
					break;
				}
				boolean progressReset = false;

				boolean isThisItemPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());

				isThisItemPlaying = isThisItemPlaying && this.playlist.isCurrentIndex(itemId);
				if (isThisItemPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					audioService.seekTo(0);	// just reset the position

					if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUrl(itemId), 0);
					}
					progressReset = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(this.playlist.getUrl(itemId), 0);
					progressReset = true;
				}

				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case 19:
				// Delete from cache
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Stores the item, then opens the progress dialog. onPrepareDialog for id 3 starts the
			// loader for trackInfoItem.
			case 6:
				// Track info
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null)
					{
						item.sourceType.isLiveStream();

						this.trackInfoItem = item;
						this.showDialog(3);
					}
				}
				break;

			default:
				itemHandled = false;
				break;
			}

			if (itemHandled == true) {
				return true;
			} else {
				return super.onContextItemSelected(menuItem);
			}
		}
		return super.onContextItemSelected(menuItem);
		
	}

	/**
	 * Remembers the request, then either sets the sound at once, when storage writing is granted,
	 * or asks for the permission. The answer arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = itemIndex;

		boolean canWriteStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!canWriteStorage)
		{
			// When the system says a rationale is due, an explanation dialog comes first. OK
			// requests the permission with the remembered code, and Cancel or dismissing clears
			// the pending request.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale)
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio493508.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				this.showPermissionDialog(message, positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With storage permission granted, the sound is set right away and the pending request
			// is cleared.
			switch (requestCode)
			{
			case RC_STORAGE_PERMISSION_RINGTONE:
				this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_STORAGE_PERMISSION_NOTIFICATION:
				this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_STORAGE_PERMISSION_ALARM:
				this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A grant is applied with the index remembered before the request, and a denial or an empty
	 * result does nothing. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RC_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RC_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RC_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Shows an explanation. OK opens the system screen for this package's write-settings access,
	 * and the return from it is handled in onActivityResult under RC_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = itemIndex;
		
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lannotra.suara.air.mp3.offline"));
					startActivityForResult(intent, RC_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// No action
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				// No action
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		this.showPermissionDialog(message, positiveListener, cancelListener);
	}

	/**
	 * @return true if the app may write the system settings
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 writing settings needs no runtime grant, so it is reported as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called by the track info loader task.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		// The dialog work is posted to the main-thread handler, so it runs on the UI thread
		// whichever thread calls in. removeDialog discards the progress dialog, so it is created
		// fresh the next time.
		if (this.handler != null)
		{
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio493508.this.removeDialog(3);

					Audio493508.this.applyTrackInfo(item, metadata);
					
					Audio493508.this.trackInfoScrollY = 0;
					Audio493508.this.showingTrackInfo = true;
					// Dialog 2 is filled from the fields that applyTrackInfo has just set.
					Audio493508.this.showDialog(2);
					Audio493508.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * @return true if this differs from the last rejected source
	 */
	private boolean isNewHtml(String streamUrl)
	{
		// Example: lastBadHtml "a" and URL "a" give false, a different URL gives true, and a null
		// URL gives false.
		return (streamUrl != null) ? !streamUrl.equals(this.lastBadHtml) : false;
	}

	/**
	 * @return true if the cache service has an existing local file for this path
	 */
	private boolean cachedFileExists(String path)
	{
		// A null or empty path, or a missing cache service, counts as no file. The path is
		// resolved through the cache service before the check.
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands the new playlist to the service, keeping the current track if the service is playing it.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// With a service list present, the new list takes the service's playback state. If the
		// service list differs from ours but isSameAs the new one, the new list also takes the
		// index of the track actually playing. The service then receives the new list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// Callers pass this.playlist, which they have just replaced, so this compares the
				// service's list with the new list.
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service list's index is trusted only if its item is the track the
					// service reports as playing. Otherwise that track is searched for in the new
					// list, first by item and then by URL. Example: service index 2 with the
					// playing item now at 5 gives 5.
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Id 2 is the track info dialog, and id 3 is the progress dialog shown while info loads. Both
	 * OK and cancel on the info dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
	            // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
	            // reach its children.
	            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	            		.setCancelable(true)
	    				.setView(trackInfoView)
	    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
	                    		Audio493508.this.showingTrackInfo = false;
							}
	                	})
	    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
	                    		Audio493508.this.showingTrackInfo = false;
							}
	                	})
	    				.create();
	            break;
			
	        case 3:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(this.getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling stops the loader and discards the dialog, so the next request starts
	            // over.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio493508.this.trackInfoTask != null) {
							Audio493508.this.trackInfoTask.cancel(true);
							Audio493508.this.trackInfoTask = null;
							Audio493508.this.trackInfoItem = null;
							Audio493508.this.removeDialog(3);
						}
					}
	            });            
	            break;
	            
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing. For id 2 it fills the info views from the fields, and for id 3 it
	 * starts the loader that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Skipped unless the info is meant to be visible and its view exists.
			if (this.showingTrackInfo == false || this.trackInfoView == null) {
				return;
			}
			
			TextView tView;

			tView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (tView != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
				{
					tView.setText(this.trackInfoTitle);
				}
				else
				{
					tView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			
			// Artist
			
			View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistUnderlineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, line and text are hidden or shown together, so an empty
			// field leaves no stray heading.
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistUnderlineView != null) {
					artistUnderlineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistUnderlineView != null) {
					artistUnderlineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}

			// Album
			
			View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
			View albumUnderlineView = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumUnderlineView != null) {
					albumUnderlineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumUnderlineView != null) {
					albumUnderlineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}

			// Year
			
			View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
			View yearUnderlineView = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearUnderlineView != null) {
					yearUnderlineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearUnderlineView != null) {
					yearUnderlineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}

			// Shoutcast
		
			View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastUnderlineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastUnderlineView != null) {
					shoutcastUnderlineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastUnderlineView != null) {
					shoutcastUnderlineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
		
			// Description
			
			View descrHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
			View descrUnderlineView = this.trackInfoView.findViewById(R.id.description_line);
			TextView descrTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
				if (descrHeadingView != null) {
					descrHeadingView.setVisibility(View.GONE);
				}
				if (descrUnderlineView != null) {
					descrUnderlineView.setVisibility(View.GONE);
				}
				if (descrTextView != null) {
					descrTextView.setVisibility(View.GONE);
				}
			} else {
				if (descrHeadingView != null) {
					descrHeadingView.setVisibility(View.VISIBLE);
				}
				if (descrUnderlineView != null) {
					descrUnderlineView.setVisibility(View.VISIBLE);
				}
				if (descrTextView != null) {
					descrTextView.setText(this.trackInfoDescription);
					descrTextView.setVisibility(View.VISIBLE);
					
					// The saved offset is applied by posting, so the scroll happens after the new
					// text has been laid out.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio493508.this.trackInfoScrollY);
							}
						});
					}
					
				}
			}
		}
		else if (id == 3)
		{
			if (this.trackInfoItem != null)
			{
				final AudioItem item = this.trackInfoItem;

				// A live stream is queried remotely unless its URL is the last rejected one. In
				// that case empty metadata is shown right away.
				if (item.sourceType.isLiveStream() == true)
				{
					boolean isNewHtml = this.isNewHtml(item.uri);
					if (isNewHtml == true)
					{
						this.trackInfoItem = item;

						Audio493508TrackLoadCallback listener = new Audio493508TrackLoadCallback(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// Even when called from here, it posts its work, so the dialog swap runs
						// after this prepare returns.
						onTrackInfoLoaded(item, TrackMetadata.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					
					Audio493508MetadataUpdateCallback listener = new Audio493508MetadataUpdateCallback(this, item);
					
					// Bundled assets are read through an AssetFileDescriptor, and any other source
					// is fetched by URI.
					if (item.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(listener);
						this.trackInfoTask = task;

						// Assets may sit in a subfolder of the playlist
						String uri = item.uri;
						String subPath = playlist.folder;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
						if (subPath != null && !"".equals(subPath)) {
							uri = subPath + "/" + uri;
						}

						AssetFileDescriptor assetFd = null;
						try
						{
							assetFd = getAssets().openFd(uri);
							task.execute(assetFd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a task
							// carrying the item is posted to the handler.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Audio493508ShowTrackInfoTask(this, item));
							}
						}
					} else {
						RemoteInfoLoader task = new RemoteInfoLoader(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to fetch for, a task built from this activity alone is posted
				// instead.
				if (this.handler != null)
				{
					this.handler.post(new Audio493508UnableToGetInfoTask(this));
				}
			}
		}
	}

	/**
	 * On return from the write-settings screen, access is checked again. If it was granted and a
	 * request is still pending, the flow continues with the storage permission step, and otherwise
	 * the request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case RC_SETTINGS_PERMISSION:
			{
				boolean granted = this.canWriteSettings(); 
				if (granted) {
					if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1)	{
						this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionItemIndex);
					}
				} else {
					this.permissionRequestCode = -1;
					this.permissionItemIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a TelephonyManager, the device is treated as a phone.
	 */
	private boolean isPhoneDevice()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Checks storage, the list, the index and the item's type, then hands the item, the folder and
	 * the sound type to SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setAsRingtone(int itemIndex, int type)
	{
		String externalState = Environment.getExternalStorageState();
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalState);
		if (storageAvailable)
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex))
				{
					item = this.playlist.getItem(itemIndex);
				}
				
				if (item != null)
				{
					if (item.sourceType.isLiveStream() == false)
					{
						// Notification and alarm sounds are allowed on any device, but a ringtone
						// needs telephony.
						if (this.isPhoneDevice() == true || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} 
						else
						{
							// No phone, can't set ringtone
							Toast.makeText(
									Audio493508.this,
									getString(R.string.unable_to_set_ringtone_on_wifi),
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Can't set live stream as ringtone
						String otherTypeName = getRingtoneTypeName(type);
						Toast.makeText(
								Audio493508.this,
								Audio493508.this.getString(R.string.unable_to_set_live_stream, otherTypeName),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio493508.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio493508.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage not found
			String otherTypeName = getRingtoneTypeName(type);
			Toast.makeText(Audio493508.this, getString(R.string.unable_to_set_no_external_storage, otherTypeName), Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds "listening to" text from the title plus any artist, album and year, with the link
	 * added after them. For example, title "Song", artist "A" and year "2001" give "Song (A,
	 * 2001)". With no title the URI is used, and with neither the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String streamTitle = item.title;
			if (streamTitle != null && streamTitle.length() > 0) {
				// If there is a title, also append any of the other three fields that are present
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					streamTitle += " (";
					if (hasArtist) {
						streamTitle += artist;
						if (hasAlbum) {
							streamTitle += ", " + album;
						}
						if (hasYear) {
							streamTitle += ", " + year;
						}
					} else if (hasAlbum) {
						streamTitle += album;
						if (hasYear) {
							streamTitle += ", " + year;
						}
					} else if (hasYear) {
						streamTitle += year;
					}
					streamTitle += ")";
				}
				
				// Append the item's link if it has one
				if (item.hasShareableUrl()) {
					if (streamTitle.length() > 0) {
						streamTitle += " ";
					}
					streamTitle += item.uri;
				}
				
				text = streamTitle;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}

		// The format is applied only to non-empty text, so callers can test for length 0 to mean
		// nothing is known.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		
		return text;
	}

	/**
	 * Prev and next go to the service when it is playing this list. Otherwise they only move this
	 * list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.prev)
		{
			if (this.isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			this.playlist.previous();
			// refreshes the adapter being shown
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			this.playlist.next(Playlist.AdvanceReason.MANUAL);
			// refreshes the adapter being shown
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Set the playlist to play
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The list's current index is played, or 0 when there is no list.
				intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", this.playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes and shows a toast naming the new one.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}
	
	/**
	 * Before the menu item exists, the request is remembered, and onCreateOptionsMenu honors it.
	 */
	private void showRefreshing() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_progress);
			this.startProgressOnReady = false;
		} else {
			this.startProgressOnReady = true;
		}
	}
	void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		this.startProgressOnReady = false;
	}

	/**
	 * Syncs the seek bar, the times, the title and the buttons with the service when it is playing
	 * this list, and otherwise resets them to the idle state. Each call installs a fresh seek
	 * listener.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title is written only when no title view is cached, nothing is
				// stored, or the stored text is no_track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) { 
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTimeText(TimeFormat.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek. The setProgress calls in this class also reach this
					// listener, but with fromUser false.
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingPlaylist() == true) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			updatePlayButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved list file with the given maximum age. The outcome comes
	 * back through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent(
				"com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.LOAD",
				null,
				this,
				Audio493508_PlaylistManager.class);
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio493508_playlist.json");
		playlistIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * This list is placed in the manager's static slot before the save request is sent.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent(
				"com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.SAVE",
				null,
				this,
				Audio493508_PlaylistManager.class);
		intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio493508_playlist.json");
		Audio493508_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when playing is true and the
	 * service holds this list.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean streamPlaying = playing && isPlayingPlaylist();
		
		ImageButton button = this.playButton;
		if (button == null) {
			button = (ImageButton) findViewById(R.id.play);
			this.playButton = button;
		}
		if (button != null) {
			if (streamPlaying == false) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}

		button = this.pauseButton;
		if (button == null) {
			button = (ImageButton) findViewById(R.id.pause);
			this.pauseButton = button;
		}
		if (button != null) {
			if (streamPlaying == false) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable in the tint color. SHUFFLE keeps the drawable and
	 * switches to textColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					// Only the tint changes
					shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK gets its own drawable in textColor. ALL_TRACKS uses the plain drawable and ends
	 * with textColor, because the later setColorFilter call replaces the earlier one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Empty text is ignored. The shared toast's text is replaced and shown again.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Each setter caches its view on first lookup and writes nothing if the view is not in the
	 * layout.
	 */
	private void setTotalTimeText(String timeText) {
		TextView textView = this.timeTotalView;
		if (textView == null) {
			textView = (TextView) findViewById(R.id.time_total);
			this.timeTotalView = textView;
		}
		if (textView != null) {
			textView.setText(timeText);
		}
	}
	private void setCurrentTimeText(String timeText) {
		TextView textView = this.timeCurrentView;
		if (textView == null) {
			textView = (TextView) findViewById(R.id.time_current);
			this.timeCurrentView = textView;
		}
		if (textView != null) {
			textView.setText(timeText);
		}
	}
	/**
	 * statusText is recorded even when no title view is found, so saved state and later
	 * comparisons still see the text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		TextView textView = this.titleView;
		if (textView == null) {
			textView = (TextView) findViewById(R.id.track_title);
			this.titleView = textView;
		}
		if (textView != null) {
			textView.setText(text);
		}
	}
	/**
	 * Leaves the time visible after stopping, since the blink may have stopped on its hidden step.
	 */
	void stopTimeBlink() {
		if (blinkController == null || timeCurrentView == null) {
			return;
		}
		
		blinkController.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	/** New track info opens at the top; onPrepareDialog(2) fills the views from the fields. */
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Without metadata, whether null or identical to TrackMetadata.empty(), the title is the
	 * item's own and the stream section is cleared. With metadata, the song title follows a blank
	 * line. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata == null || metadata == TrackMetadata.empty()) {
    		this.trackInfoTitle = item.title;
    		this.trackInfoShoutcast = "";
		} else {

			String lineSep = System.getProperty("line.separator");
			
	    	String title = metadata.getSongTitle();
	    	if (title.length() > 0) {
	    		this.trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
	    	} else {
	    		this.trackInfoTitle = item.title;
	    	}

	    	StringBuilder sb = new StringBuilder();
	    	// Lists stream status, current and unique listeners, peak, maximum and bitrate, one
	    	// per line. A streamStatus of 0 shows as offline, and any other value as online.
	    	sb
	    		.append(getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
	    		.append(lineSep)
    			.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
	    		.append(lineSep)
    			.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
    			.append(lineSep)
    			.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
    			.append(lineSep)
    			.append(getString(R.string.metadata_bitrate, metadata.bitrate));
	    	this.trackInfoShoutcast = sb.toString();
		}

    	this.trackInfoArtist = "";
    	this.trackInfoAlbum = "";
    	this.trackInfoYear = "";
    	
    	this.trackInfoDescription = item.description;
	}
}

package com.lannotra.suara.air.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that loads, expands and saves Playlists in the background.
 * <p>
 * You specify the operation and its file via the Intent that invokes this Service.
 */
public class Audio494044_PlaylistManager extends IntentService {

	/**
	 * Prefix of all "action" constants (used for Intents) in Audio494044 
	 * that relate to PlaylistManager.
	 */
	private static final String ACTION_PREFIX = 
		"com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.";

	/**
	 * Prefix of all "extra" constants (used for Intents) that relate to
	 * PlaylistManager.
	 */
	private static final String EXTRA_PREFIX =
		"com.lannotra.suara.air.mp3.offline.PlaylistManager.";

	/** Action broadcast when a Playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Action broadcast when a Playlist is not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Action broadcast when a Playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Action broadcast when a Playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action broadcast when an operation fails or is cancelled.
	 */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Action to load a Playlist.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MS
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand the current Playlist.
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action to save the current {@link Playlist} to a file.
	 * @see #EXTRA_FILENAME
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel an ongoing LOAD or EXPAND operation.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The maximum age, in milliseconds, of the Playlist if it is to
	 * be considered FRESH rather than STALE.
	 * @see PlaylistStatus
	 */
	public static final String EXTRA_MAX_AGE_MS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The resource id of an array of strings to use
	 * as the source files for an EXPAND operation.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * The resource id of an array of strings to use
	 * as the titles the files in an EXPAND operation.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * The resource id of an array of strings (at the same position
	 * as corresponding files in EXTRA_FILES) to use for
	 * the description of each file in an EXPAND operation.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource id of an array of strings (at the same position
	 * as corresponding files in EXTRA_FILES) to use for
	 * the type of track to use for each file in an EXPAND operation.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The name of a file to load in a LOAD operation, or a filename
	 * to save in a SAVE operation.
	 */
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Flag whether an EXPAND operation should save the {@link Playlist} in an
	 * expanded form to a file after an EXPAND operation has completed.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A broadcasted Intent passes a status String (the name of one of the 
	 * {@link PlaylistStatus} enums).
	 */
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * A broadcasted Intent passes the {@link Playlist#id} field
	 * of the most recently loaded or expanded Playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
	/**
	 * Set in onCreate, so broadcasts are only sent after the service has been created.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The most recently loaded {@link Playlist}.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructs a new Audio494044_PlaylistManager service.
	 */
	public Audio494044_PlaylistManager() {
		super("Audio494044_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is cancelled only when the status is not SAVING, so a save
		// started by this service is left to finish.
		if (status != PlaylistStatus.SAVING &&
				loader != null && 
				((loader.isLoading()) || 
				 (loader.isSaving())))
		{
			// cancel the loader unless a save is under way
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// Cancels an expansion that is running or still pending when the service is torn down.
		if (expander != null &&
				(expander.isRunning() ||
				 expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, not in onHandleIntent, because the worker thread is busy with
		// the running intent and would only see CANCEL after it finished. The flag is never reset
		// on this instance, so later LOADs on it also report as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// Still queues the intent, so a CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms). A value of zero or below turns the staleness
			// check off.
			final long maxAgeMS =
				intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000l);
			
			if (filename != null && !"".equals(filename)) {
				Playlist playlist =
					loadPlaylist(filename, maxAgeMS);

				// The cancel check runs after loadPlaylist returns, so a cancelled load broadcasts
				// ERROR even when a Playlist was read.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// successful load; broadcast to any listeners that it succeeded:
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentToBroadcast);
					}
				}
				else {
					// unsuccessful load; broadcast to any listeners that it's not loaded:
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is the one loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentToBroadcast);
				}
			}
			else {
				// A null or empty filename fails at once, without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Takes a local copy because the static field can be replaced by another load while
			// expanding.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for id 0, so the optional descriptions are skipped then.
			final int filesId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so savePlaylist rejects it later with
			// ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			
			// The cancel flag is checked before expanding; if it is set, no expander is created.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				
				// we'll need a Resources object to expand the Playlist
				Resources resources = getResources();
				if (resources != null) {
					expander =
						new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = descriptionsId != 0 ? resources.getStringArray(descriptionsId) : new String[files.length];
						String[] trackTypes = resources.getStringArray(trackTypesId);

						expander.source =
							playlist.source;
						expander.description =
							playlist.description;
						expander.owner =
							playlist.owner;
						expander.tracks =
							playlist.tracks;

						expandedPlaylist =
							expander.setTracks(files, titles, descriptions, trackTypes)
							.build();
					} // if (expander != null)
				}
			} // if (playlist != null)
			
			// The expander field can still hold an expander from an earlier intent, and a
			// cancelled one there makes this branch report the expansion as cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				// successful expansion:
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the original playlist, not the expanded one.
				AudioService.onPlaylistExpanded(playlist);

				if (expandedPlaylist != null) {
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded Playlist replaces the current one before the broadcast, so
					// listeners that read getCurrentPlaylist see the new one.
					currentPlaylist = expandedPlaylist;
					intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(intentToBroadcast);
				}

				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// this action is only to get onStartCommand called,
			// for it to check flags and carry out any cancellations
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		// Replacing the field lets onStartCommand and onDestroy cancel this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The time is taken before the load, so the file's age is measured from the start
				// of loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() &&
						!loader.hasFailed())
				{
					// if the max age is >0 and more than that many ms
					// have passed since it was saved, the Playlist
					// is considered stale:
					final long afterSavedMS = now - loader.lastModified;
					
					// A negative age means the saved time is in the future, and that is treated as
					// stale too. Example: maxAgeMS 86400000 and saved 90000000 ms ago gives STALE.
					if (maxAgeMS > 0l &&
					    (afterSavedMS < 0l ||
					     afterSavedMS > maxAgeMS))
					{
						// A stale file leaves the playlist null, so the caller broadcasts
						// NOT_LOADED with STATUS set to STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist =
							loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || 
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Sets SAVING again because this is also reached from EXPAND, and onDestroy checks for
		// SAVING to leave the save running.
		setStatus(PlaylistStatus.SAVING);
		
		loader =
			new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intentToBroadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Also written to shared preferences so other components can read the status through getStatus
	 * without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp =
				getSharedPreferences(
						"com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager",
						MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", 
						status.name());
				// Uses commit, which writes synchronously, so a reader right after this call sees
				// the new value.
				spe.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp =
				context.getSharedPreferences(
						"com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager",
						MODE_PRIVATE);
		if (sp != null &&
				sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String userFilename) {
		Intent intent =
				new Intent(
						Audio494044_PlaylistManager.ACTION_LOAD, null,
						context, Audio494044_PlaylistManager.class);
		intent.putExtra(Audio494044_PlaylistManager.EXTRA_FILENAME, userFilename);
		// A max age of 0 turns the staleness check off, so a file the user picks always loads
		// however old it is.
		intent.putExtra(Audio494044_PlaylistManager.EXTRA_MAX_AGE_MS, 0l);
		
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Always carries the current status; the filename and playlist id are added only when they
		// are not null.
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intentToBroadcast);
	}
	
	/**
	 * Gets the prefix for all action constants for this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

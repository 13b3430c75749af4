/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from string-array resources, and
 * SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks. The static current playlist is the state these
 * actions share: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each step records its
 * status in a volatile field and in shared preferences, so other components can query it through
 * the static helpers. Results go out as local broadcasts.
 */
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
 * Background service that loads, expands and saves the current playlist.
 * Results are reported through local broadcasts and the last status is
 * kept in the shared preferences.
 */   
public class Audio494050_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.lannotra.suara.air.mp3.offline.Audio494050.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "PlaylistManager";
	/**
	 * Extra keys are built from this prefix, which differs from the one used for actions and
	 * preferences.
	 */
	private static final String EXTRA_PREFIX = "com.lannotra.suara.air.mp3.offline.PlaylistManager.";
	/**
	 * Key under which setStatus stores the status enum name.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Default maximum age for LOAD when the intent has no age extra: 1000 * 60 * 60 * 24 =
	 * 86,400,000 ms.
	 */
	private static final long	ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander		expander;
	
	private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it, so later LOAD or EXPAND intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean				cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance. IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcastManager;	

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	public Audio494050_PlaylistManager() {
		super("Audio494050_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set in onCreate because it needs the service Context. Every broadcast helper relies on
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Loading is not cancelled while the status is SAVING, so a save that is in progress can
		// finish writing its file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) ) {
			// cancel loading
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}		
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel expansion in progress
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
            // onStartCommand runs before the intent is queued, so a cancel reaches the loader and
            // expander while the worker is still busy with an earlier intent. The intent is then
            // still passed to super and queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService may deliver a null intent when it is restarted.
		if (intent == null) {
			return;
		}
		
        final String action = intent.getAction();
        
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																ONE_DAY_MILLISECS);
       
			Playlist playlist;
			
	        if (filename == null || "".equals(filename)) {
	        	// Broadcast an error.
				setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        }
	        else {	
	        	// Try to load the playlist from the file passed as parameter and broadcast:
	        	// PLAYLIST_LOADED if it's not expired,
	        	// PLAYLIST_NOT_LOADED if expired, missing or unreadable,
	        	// or ERROR if cancelled.
	        	playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	
	        	// Cancellation is checked only after loading returns, and any one of the three
	        	// flags is enough. A loader that was cancelled mid-load returns null with the
	        	// status still LOADING, so this branch sets the final status.
	        	if (cancelled || (loader != null && loader.isCancelled()) ||
	        			(expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else if (playlist != null) {	        			        	
	        		// Broadcast event: playlist loaded.
		        	if (playlist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		
				        // remember the loaded playlist as the current one
				        setCurrentPlaylist(playlist);

		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(broadcastIntent);
		        	}	        	
	        	}
	        	else {	        		
	        		// Broadcast event: playlist not loaded.
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The status extra tells receivers why nothing was loaded, for example STALE,
	        		// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
	        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        }
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
	        // Reads the shared static field once, so every later step works on the same object
	        // even if another thread replaces it.
	        Playlist current = currentPlaylist;
	        if (current == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        	return;
	        }

	        String playlistId = current.id;

	        // All ids but the optional descriptions must be supplied. The default 0 is not a valid
	        // resource id, and getStringArray throws Resources.NotFoundException for it.
	        int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);   

	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // A null filename also passes this test; savePlaylist then rejects it, sets
	        // ERROR_SAVING and broadcasts an error.
	        boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	        Playlist playlist;
	        
        	// The cancel flag is checked here, before expansion starts. A cancel that arrives
        	// during expansion is seen through expander.isCancelled below.
        	if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, current.id);	 
        		return;
        	}	        
	        else if (current != null) {
	            Resources resources = getResources();
	    		if (resources != null) {
	
	    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(current.id, current.name);
	    			// Kept in the field so that onStartCommand and onDestroy can cancel this
	    			// expansion.
	    			this.expander = expander;
	    			if (expander != null) {
	    				String[] tracks = resources.getStringArray(tracksResId);
	    				String[] titles = resources.getStringArray(titlesResId);
	    				// Descriptions are optional. With id 0, an array of nulls the same length
	    				// as tracks keeps the arrays aligned.
	    				String[] descriptions = descriptionsResId != 0 ? resources.getStringArray(descriptionsResId) : new String[tracks.length];
	    				String[] trackTypes = resources.getStringArray(trackTypesResId);
	    		        expander.description = current.description;
	    		        expander.category = current.category;
	    				expander.author = current.author;
	    				expander.language = current.language;
	                    playlist = expander.setTracks(tracks, titles, descriptions, trackTypes).build();    		            
	    			}
	    			else {
	    				playlist = null;
	    			}
	    		}
	        	else {
	        		playlist = null;
	        	}
	        }
	        else {
	        	playlist = null;
	        }
        	
	        // An expander cancelled during build is reported as cancelled even when a playlist
	        // came back.
	        if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);	        		
        	
        	}
        	else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Playlist expanded !
				AudioService.onPlaylistExpanded(current);

				// Broadcast event: playlist expanded.
	        	if (playlist != null) {
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        		// the expanded playlist becomes the current one
	        		setCurrentPlaylist(playlist);
	        	
	        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(broadcastIntent);
	        	}	        		

	        	// Saving reuses savePlaylist, which sends its own SAVED or ERROR broadcast after
	        	// the EXPANDED one.
	        	if (saveAfter) {
	        		savePlaylist(playlist, filename);
	        	}
			}
        	else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);			
            }
		}
		
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
	        Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

	        // Saves whatever LOAD or EXPAND last made current.
	        playlist = currentPlaylist;
	        if (playlist != null) {
	        	savePlaylist(playlist, filename);
	        }
	        else {
				setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
	        }
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// already handled in onStartCommand
		}
		
	}
	
	
	/**
	 * Returns the loaded playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in status. The time is taken before load, so age is measured from when loading began.
	 * Example: maxAgeMillis 86,400,000 and a file modified two hours earlier gives millis
	 * 7,200,000, which is FRESH. A maxAgeMillis of zero or less accepts any age, and a negative
	 * millis (modified time ahead of now) is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Replaces the shared loader field so the cancel paths can reach this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (! (loader.isCancelled() || loader.hasFailed())) {
					
					long millis = now - loader.lastModified ;

					if (maxAgeMillis <= 0 || (millis >= 0 && millis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify the playlist to the service
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					// Neither branch runs when the loader was only cancelled, so the status stays
					// as it was and the caller reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// no previous playlist file in local storage
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	

	/**
	 * Success returns early after the SAVED broadcast. A null playlist, an empty or null filename,
	 * or an IOException all fall through to the shared ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is built around the playlist to write. Because the status is SAVING,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcastIntent);
	    		
	    		return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	

	/**
	 * The field is updated first so that broadcasts sent next carry the new status. commit writes
	 * synchronously, so a getStatus call made right after sees the value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Works from any ContextWrapper and reads the persisted value, so it reports the last status
     * even when no service instance is running. It returns UNKNOWN when nothing was ever stored.
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
    			status = PlaylistStatus.valueOf(
    								preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Lets callers avoid queuing work while a load or an expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file that can be read loads
     * as FRESH.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audio494050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * The status extra is always present. Filename and playlist id are added only when they are
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
	
	/**
	 * Public so that callers can build intents for the service; each value is ACTION_PREFIX plus
	 * "action." and a name.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast actions are private. Receivers can match them as getActionPrefix() plus
	 * "broadcast." and the event name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Exposes the shared prefix of the action and broadcast names for code outside this class.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

/*
 * A background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, reporting each outcome through local
 * broadcasts. Work intents run one at a time on the worker thread in onHandleIntent, while
 * onStartCommand handles a cancel request at once on the main thread by flagging the active loader
 * and expander. The last loaded or expanded playlist is kept in a static field shared with other
 * classes. Each status change is written to shared preferences, so getStatus and its helpers can
 * read it from any context.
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

public class Audio493508_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ constant below starts with this prefix, which getActionPrefix returns; the
     * EXTRA_ keys use a different prefix and do not match it.
     */
    private static final String ACTION_BASE = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.";
    public static final String ACTION_BROADCAST_ERROR = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.lannotra.suara.air.mp3.offline.Audio493508.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a service instance. A successful load or expand writes it, expand
     * uses it as its base, and a plain save writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by a cancel intent on the main thread, and read by the worker thread;
     * volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander are volatile because the worker thread assigns them, while
     * onStartCommand and onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory copy of the last status; broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio493508_PlaylistManager() {
        super("Audio493508_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while status is
        // SAVING, so destroying the service does not stop a save that is already under way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled only if it exists and is still pending or running.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one by one, so a cancel waiting in the queue would
        // only be seen after the running load or expand had finished; checking here, before
        // queuing, stops the running job at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes to super and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            String filename;
            long maxAgeMillis;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms, one day. createLoadIntent passes 0,
                // which loadPlaylist treats as no limit.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns, so a cancel ends in
                    // CANCELLED_LOADING and an error broadcast even if a playlist was built.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                        return;
                    } else {
                        // A null result that was not cancelled is reported as not loaded, carrying
                        // the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current shared playlist; if none is set, it falls through to
                // ERROR_EXPANDING with no playlist id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Resource ids default to 0; getStringArray throws for an id that does not
                    // exist, so callers must supply all but the optional descriptions.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A save is requested only when EXTRA_SAVE_AFTER_EXPANDING is true and the
                    // filename is not empty. A null filename with the flag set still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that has already arrived stops expansion before any resources are
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist == null) {
                        playlist = null;
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expander takes the base playlist's id and name; its directory,
                            // owner, language and region are copied over below.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                // Without a descriptions resource, a new array of files.length
                                // null entries is used, so its length matches the file list.
                                descriptions = descriptionsResId != 0 ? resources.getStringArray(descriptionsResId) : new String[files.length];
                                trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.baseDirectory = basePlaylist.baseDirectory;
                                playlistExpander.owner = basePlaylist.owner;
                                playlistExpander.language = basePlaylist.language;
                                playlistExpander.region = basePlaylist.region;
                                playlist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // A cancel that reached the expander while it was building overrides the
                    // result and ends as CANCELLED_EXPANDING with the base id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the base playlist, not the expanded one,
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on this worker thread after the broadcast, so status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        // A null build result, including the case with no resources, ends as
                        // ERROR_EXPANDING with the base id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A plain save writes the current shared playlist; savePlaylist reports
                // ERROR_SAVING if none is set or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The time is read before loading, so the load's own duration does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            this.loader.load(this, filename);
            // A cancelled load returns null without changing status; onHandleIntent then sees the
            // cancel and reports CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With the one-day default, a file saved two hours earlier has an age of 7,200,000,
            // which is within 86,400,000, so it is FRESH. One saved 25 hours earlier is STALE and
            // no playlist is built. A negative age also counts as STALE unless maxAgeMillis is 0
            // or less.
            long age = now - this.loader.lastModified;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService.onPlaylistLoaded is called only for a fresh playlist.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING, and no loader is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces this.loader, so a cancel intent marks the save loader, while onDestroy
        // leaves it alone because status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // The status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the status is stored before the caller sends its
                // broadcast, and receivers calling getStatus read the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status is stored. Otherwise valueOf turns the stored name back into
     * the enum and throws IllegalArgumentException for a name that is not a constant; setStatus
     * stores it with status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * This and the next two checks read the persisted status rather than an instance field, so
     * they work from any context without the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept an existing file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}

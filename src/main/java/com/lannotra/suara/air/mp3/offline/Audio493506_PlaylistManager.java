/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through a Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist from
 * string-array resources with a Playlist.PlaylistExpander and may then save it, and SAVE writes
 * the current playlist. The result is kept in a static field so that later intents and other
 * classes can reach it, and each status change is persisted to private SharedPreferences for the
 * static query methods. CANCEL is handled in onStartCommand on the main thread, so it reaches a
 * loader or expander while a job is running.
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

public class Audio493506_PlaylistManager extends IntentService {

    /**
     * Shared by the broadcast and command actions. getActionPrefix exposes it so receivers can
     * match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.lannotra.suara.air.mp3.offline.Audio493506.PlaylistManager.";

    // Broadcast actions
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancellation, such as a stale or missing file.
     * It carries the status name.
     */
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry the status name and, where known, the filename or the playlist id.
     */
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Age limit for a load; 0 or less disables the staleness check. Without this extra a LOAD uses
     * one day, but createLoadIntent sets 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the output filename is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String SHARED_PREFS_NAME = "com.lannotra.suara.air.mp3.offline.Audio493506.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist from one LOAD is what a later EXPAND or SAVE works on, even after
     * the service instance has stopped in between.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class sets it back to false, so it lasts for this service instance.
     */
    private volatile boolean cancelled; // used to indicate that whatever we're currently working on should be immediately cancelled

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio493506_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio493506_PlaylistManager() {
        // The name labels the worker thread.
        super("Audio493506_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if the service is being shut down, cancel anything we're currently working on
        if (this.status != PlaylistStatus.SAVING) {
            // saves are not cancelled
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    // Cancellation is signalled only by setting the loader's state field; no call
                    // interrupts the worker thread.
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelled_ = false;
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while an earlier intent is still being handled, instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                cancelled_ = true;
            }
        }
        if (cancelled_) {
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // super still queues the CANCEL intent, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // update the status
                this.setStatus(PlaylistStatus.LOADING);

                // handle the load action
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age is one day in milliseconds: 24*60*60*1000 = 86,400,000.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A missing or empty filename fails before any loader is created. A null filename
                // is then left out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    // update the status
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation from any source wins over the result, so a playlist read just
                    // before a CANCEL is discarded and not made current.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        // update the status
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final String playlistID = playlist.id;
                                Intent actionIntent = new Intent();
                                actionIntent.setAction(PLAYLIST_LOADED);
                                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                actionIntent.putExtra(EXTRA_FILENAME, filename);
                                actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                                broadcaster.sendBroadcast(actionIntent);
                            }
                        } else {
                            Intent actionIntent = new Intent();
                            actionIntent.setAction(PLAYLIST_NOT_LOADED);
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            actionIntent.putExtra(EXTRA_STATUS, this.status.name());
                            actionIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(actionIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // update the status
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist_ = getCurrentPlaylist();
                if (playlist_ != null) {
                    final String playlistID_ = playlist_.id;
                    // The resource ids default to 0 when missing. getStringArray with id 0 throws
                    // Resources.NotFoundException, so the optional descriptions are skipped then.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // The flag is checked only once here. A cancel that arrives later reaches the
                    // expander through its cancel method.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlist_.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the current playlist's id, name and metadata but
                            // takes its tracks only from the resources.
                            this.expander = new Playlist.PlaylistExpander(playlist_.id, playlist_.name);
                            if (this.expander != null) {
                                this.expander.author = playlist_.author;
                                this.expander.description = playlist_.description;
                                this.expander.version = playlist_.version;
                                this.expander.website = playlist_.website;
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                // Without a descriptions resource, an array of nulls the same
                                // length as files is passed.
                                String[] descriptions = descriptionsResID != 0 ? res.getStringArray(descriptionsResID) : new String[files.length];
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // indicate that the expanding was cancelled, rather than simply errored
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlistID_);
                    } else if (expandedPlaylist != null) {
                        // update the status
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the playlist from before expansion, while the
                        // expanded one becomes current below.
                        AudioService.onPlaylistExpanded(playlist_);

                        if (expandedPlaylist != null) {
                            final String playlistID = expandedPlaylist.id;
                            Intent actionIntent = new Intent();
                            actionIntent.setAction(PLAYLIST_EXPANDED);
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                            broadcaster.sendBroadcast(actionIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED broadcast
                            // and replaces the loader field.
                            this.savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        // update the status
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        this.broadcastError(null, playlistID_);
                    }
                } else {
                    // update the status
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // With no current playlist, neither a filename nor an id is included.
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // update the status
                this.setStatus(PlaylistStatus.SAVING);

                // handle the save action
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                this.savePlaylist(playlist, outputFilename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader is made for each load and stored in the field, so that onStartCommand and
        // onDestroy can cancel it.
        this.loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (this.loader != null) {
            try {
                // read the file
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without setting a status. LOADING stays until
                // onHandleIntent replaces it with CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    playlist = null;
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long lastModified = this.loader.lastModified;
                    // A modification time in the future also counts as stale. Example: with maxAge
                    // 86,400,000, a file written 25 hours ago is 90,000,000 ms old and so is
                    // stale; a maxAge of 0 skips the test.
                    if ((maxAge > 0) && ((now - lastModified < 0) || ((now - lastModified) > maxAge))) {
                        // the file exists, but is out-of-date
                        playlist = null;

                        // update the status
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // try to parse it
                        playlist = this.loader.createPlaylist(this);

                        // update the status
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file reports NOT_FOUND and not ERROR_LOADING.
                playlist = null;

                // update the status
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                playlist = null;

                // update the status
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any null or empty input skips to the error path below without creating a loader.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // update the status
            this.setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a later CANCEL targets the save's loader.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);

                // update the status
                this.setStatus(PlaylistStatus.SAVED);

                Intent actionIntent = new Intent();
                actionIntent.setAction(PLAYLIST_SAVED);
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                actionIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(actionIntent);

                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // go the error route, below
            }
        }
        // if execution reached this point, we've encountered at least one error

        // update the status
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);

    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so
     * other components in the process see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running service instance, and an absent
     * key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493506_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the staleness check, so a load from this intent accepts a file of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The filename and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent actionIntent = new Intent();
        actionIntent.setAction(ERROR);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            actionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcaster.sendBroadcast(actionIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

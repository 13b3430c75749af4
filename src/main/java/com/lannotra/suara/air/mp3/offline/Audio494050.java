/*
 * Shows a playable list of audio tracks with a control bar, and drives playback by sending intents
 * to a bound AudioService while listening for its local broadcasts about state, position, title
 * and errors. The playlist is built at once from four string-array resources or, when those
 * resources call for expansion, loaded or expanded in the background by
 * Audio494050_PlaylistManager, which hands the result back through its static current playlist
 * plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds the service and registers
 * the receivers; onStop saves, unbinds and unregisters them. In between, the receivers, the
 * service connection and user input all meet in refreshPlaylistAdapter, syncServicePlaylist and
 * updateUi. Dialog text, refresh-spinner flags and the pending track-info item go into the
 * saved-instance Bundle so a recreated screen can show them again.
 */
package com.lannotra.suara.air.mp3.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own listener three ways: control-bar buttons call onClick, and the
 * PlaylistAdapter is built with this activity so row taps reach onItemClick and long presses reach
 * onCreateContextMenu. In every case the row position is the index into the playlist field.
 */
public class Audio494050 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {

    private static boolean featureEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Filled in by playerConnection.onServiceConnected from the binder's service reference and
     * cleared in onDestroy. It stays null until the first bind completes, which is why almost
     * every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and in onServiceConnected by the service's own instance when both
     * describe the same playlist, so that activity and service then share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
	/**
	 * True when the track resources say the list must be expanded by the playlist manager rather
	 * than built directly. It chooses between loadPlaylist/expandPlaylist and the direct builder,
	 * gates onRestart and onStop saving, and survives recreation through the Bundle.
	 */
	private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay index is waiting, refreshPlaylistAdapter and
     * onServiceConnected start track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track to start on the first creation, read from the AutoPlayTrack extra; -1 means none. It
     * is consumed once, by whichever of refreshPlaylistAdapter or onServiceConnected first sees
     * both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set true when the framework asks for a non-configuration instance during recreation, and
     * reset to false on each onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill its text views and
     * onSaveInstanceState can read the scroll position of its scrollview.
     */
    private View trackInfoView;
    /**
     * These six strings are the content of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable; a restored non-null value makes onCreate load the expandable playlist with a
     * maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running background loader for track info. It is cancelled in onDestroy and when the user
     * cancels the progress dialog, and set to null once showTrackInfo runs.
     */
    AsyncLoader trackInfoTask;
    /**
     * Remembers that showRefreshing was called before the options menu existed, so
     * onCreateOptionsMenu can start the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, false
     * otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AudioColors. It is
     * also used to build the fallback share label.
     */
    int accentColor = -1;
    private int toolbarSwatchColor;
    /**
     * The context-menu group (ringtone, notification or alarm) whose permission request is in
     * flight; -1 means none. It doubles as the runtime-permission request code.
     */
    private int permissionRequestType = -1;
    /**
     * Track index that goes with permissionRequestType while a permission dialog or the system
     * settings screen is open. Both values are reset to -1 after every outcome: grant, denial,
     * cancel or completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is set once onServiceConnected runs; bindingInProgress is set as soon as
     * bindService is called. Together they stop onStart from binding twice, and onStop clears both
     * after unbindService.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated taps on shuffle or repeat replace
     * the visible message instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheBinding;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    private int lastRotation = -1;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult. It differs
     * from menu groups 1 to 3, which serve as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE = 50;

    /**
     * Keys in the PREFS_NAME preferences file. Each holds the name() of a Playlist enum constant
     * and is read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read in onCreate.
     */
    private static final String INSTANCE_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String INSTANCE_TITLE_TEXT = "StatusText";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * File name the playlist manager uses for both loading and saving this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio494050_playlist.json";
	private static final String PLAYLIST_PATH_ID = "Audio494050/playlist_928164_622955_494050";
	/**
	 * 86,400,000 ms is 24 hours. It is passed as the maximum age of a load request; onCreate
	 * passes 0 instead when the track-info dialog must be restored.
	 */
	private static final int PLAYLIST_MAX_AGE_MILLISECS = 86400000;
	/**
	 * trackInfoScrollY is the scroll offset restored into the dialog's scrollview. lastBadHtml is
	 * the URL hasNewStatus compares against. showingTrackInfo tells onPrepareDialog and
	 * onSaveInstanceState that the info dialog is open.
	 */
	int trackInfoScrollY;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
    /**
     * Colours used by applyColors, updateShuffleIcon and updateRepeatIcon until applyColors
     * replaces them with values from the toolbar theme or the palette swatch.
     */
    private int toolbarColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * Context-menu group ids. The item id of each entry carries the track index, so
     * onContextItemSelected reads the action from the group and the row from the id. Groups 1 to 3
     * also serve as permission request codes.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name of the shared preferences file for shuffle and repeat modes. List position is kept
     * separately, in the activity-private file from getPreferences.
     */
    private static final String PREFS_NAME = "com.lannotra.suara.air.mp3.offline.AudioActivity";

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the string array; the base activity uses them to resolve parent
        // screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio494050_activity_title);
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Inflates the audio_main layout, which must contain the recycler view; onCreate
		// dereferences it without a check.
		setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the layout and toolbar exist before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio494050_activity_title);

		// The control bar is a ViewStub filled with music_controls. An inflated id of -1 is
		// View.NO_ID, so the inflated root keeps the id from its own layout, which
		// onToolbarSwatchReady later looks up as R.id.music_controls.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			final View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a click listener.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // No null check here: playTrack, updateUi and the receivers all call
        // recyclerView.getAdapter() directly, so the layout must supply this view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // notifyDataSetChanged is used throughout to redraw rows.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = com.lannotra.suara.air.mp3.offline.AudioColors.getAccentColor(this);
        }

        // Becomes true only when a pending track-info item was restored. That forces a fresh
        // playlist load (maximum age 0) so the item can be resolved against current data.
        boolean haveSavedState = false;
        
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote. A missing scroll key reads as 0,
            // which happens whenever the info dialog was not open at save time.
            this.showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_7_HTML);
            this.gettingTrackItem = savedInstanceState.getParcelable(INSTANCE_PENDING_TRACK_ITEM);
            if (this.gettingTrackItem != null) {
                haveSavedState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(INSTANCE_TITLE_TEXT);
			// Puts the previous status or now-playing text back at once, before the service
			// reconnects and updateUi runs.
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}

            this.startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // A recreated screen has already had its AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
			// -1 when the extra is absent, which means no autoplay.
			this.autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

		// Autoplay of track 0 is never carried over from a previous instance; only an explicit
		// index from the launching intent can trigger playback here.
		this.autoPlayPending = false;

        // If the playlist manager is already busy with this screen's list, a second request is not
        // sent; the result will arrive through PlaylistManagerReceiver.
        if (!Audio494050_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio494050_track_types, R.array.Audio494050_track_files);

            if (this.playlistExpandable) {

                this.needRefreshAction = true;

                // Example: the info dialog was open (showingTrackInfo true) gives maxAge 0, so any
                // stored file counts as too old; otherwise maxAge is 86,400,000.
                final boolean showingDialog = (this.showingTrackInfo || haveSavedState);
                final long maxAge = (showingDialog) ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAge);

            } else {

                // Non-expandable case: the playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with shuffle and repeat taken from preferences,
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_PATH_ID;
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio494050_track_files, R.array.Audio494050_track_titles,
                        R.array.Audio494050_track_descriptions, R.array.Audio494050_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out again from the
            // resources. After recreation the values restored from the Bundle are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio494050_track_types, R.array.Audio494050_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load or save in progress does not.
            if (Audio494050_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner now; onDelayedAdLoad loads it again later into the same layout.
        AdManager.loadBanner(this, adLayout); 

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colours from the toolbar theme; the swatch callback may
        // call it again later with a real colour.
        applyColors(-1);
    }

	/**
	 * Tints the control bar. Play, pause, prev, next, the title and both time labels get
	 * toolbarColor; shuffle and repeat get tintedColor, a secondary colour derived from the theme
	 * text colour and toolbarColor. updateShuffleIcon and updateRepeatIcon later recolour those
	 * two icons to match the active mode.
	 */
	private void applyColors(final int toolbarColor) {

        // -1 means derive from the theme. When the toolbar theme attribute is missing (id 0),
        // toolbarColor keeps its previous value.
        if (toolbarColor == -1) {
			final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				final int defaultToolbarTextAndIconColor = ThemeUtils.getThemeTextColor(this, toolbarThemeId);
				this.toolbarColor = ThemeUtils.getIconColor(defaultToolbarTextAndIconColor);
			}
        } else {
            this.toolbarColor = toolbarColor;
        }
        // tintedColor defaults to toolbarColor and is only replaced when a toolbar theme is
        // present.
        this.tintedColor = this.toolbarColor;
		final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			final int defaultToolbarTextAndIconColor = ThemeUtils.getThemeTextColor(this, toolbarThemeId);
			this.tintedColor = ThemeUtils.getSecondaryIconColor(defaultToolbarTextAndIconColor, this.toolbarColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with the filter colour.
			playImageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.toolbarColor);
		}
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.toolbarColor);
		}

		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView durationTextView = (TextView) findViewById(R.id.time_total);
		if (durationTextView != null) {
			durationTextView.setTextColor(this.toolbarColor);
		}

	}

	/**
	 * Called by the base activity once a palette swatch is known. The control-bar background
	 * changes only when swatchColor is not -1, while titleColor is always forwarded to
	 * applyColors, where -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			final LinearLayout layoutMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutMusicControls != null) {
				layoutMusicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyColors(titleColor);
	}


    private static String getEventKey() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // onStart sets up three things before refreshing the UI: the service binding, the three
        // local receivers, and a first updateUi that can only show the empty state until the
        // binding completes.
        super.onStart();

        // Read on every start, since the user may change the player preference while the screen is
        // stopped.
        this.playerType = com.lannotra.suara.air.mp3.offline.PodcastPreferences.getPlayerType(this);
  
        // Binding starts only when neither bound nor already binding. playerConnection receives
        // the binder asynchronously, and it repeats updateUi and the autoplay logic once the
        // service is known.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent startAudioService = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.START", null, this, AudioService.class);
            startAudioService.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 is sent in
            // the START intent.
            bindService(startAudioService, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so each start registers exactly once.
        if (this.audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the audio
            // service; LocalBroadcastManager only delivers broadcasts sent within this app's
            // process.
            IntentFilter localFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localFilter);
            }
        }

		if (this.setRingtoneReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localFilter);
            }
        }

        // Load, not-loaded, save, expand and error results from this screen's playlist manager,
        // handled by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localFilter);
            }
        }

        updateUi();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio494050_PlaylistManager.getStatus(this);
            // EXPANDED means a fresh expansion is requested again; SAVED means the stored file is
            // reloaded with the normal 24-hour maximum age. Any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onPause() {
        // The first fully visible row, the player state and the current index are saved on every
        // pause, so refreshPlaylistAdapter can scroll back to that row later.
        super.onPause();

        savePlaylistPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout that onCreate used.
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout); 
    }

    @Override
    protected void onStop() {
        // Teardown order: save the playlist, cancel the cache sync, unbind the service, unregister
        // receivers, drop cached views, hide the spinner.
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, in which case that run stores its own result.
        if (this.playlistExpandable && !Audio494050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from redrawing the list.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even while binding is only in progress, since bindService has already been
        // called with this connection.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes updateUi and setTitleText look them up again after the next
        // start.
        this.titleText = null;
        this.seekBar = null;

        // Clears the spinner and the deferred-spinner flag so a stopped screen does not start one
        // when its menu is rebuilt.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info loader so its callback does not reach a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what onCreate needs to rebuild the info dialogs, the refresh state and the status
        // title after recreation.
        super.onSaveInstanceState(savedInstanceState);

        if (this.gettingTrackItem != null) {
            savedInstanceState.putParcelable(INSTANCE_PENDING_TRACK_ITEM, this.gettingTrackItem);
        }
        savedInstanceState.putString(INSTANCE_LAST_BAD_7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View track_info_scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (track_info_scrollView != null) {
                this.trackInfoScrollY = track_info_scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
    
        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS, this.startProgressWhenReady);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, this.playlistExpandable);

        savedInstanceState.putString(INSTANCE_TITLE_TEXT, this.statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private void expandPlaylist() {

        // Asks the playlist manager to rebuild the list from the resource arrays. An empty builder
        // with the current path, modes and activity class is set as the manager's current playlist
        // first, so the expansion carries these settings. The result comes back as a
        // PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to write it to
        // PLAYLIST_FILENAME.
        final Intent loadIntent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio494050_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio494050_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio494050_track_files);
		loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio494050_track_titles);
		loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio494050_track_descriptions);
		loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio494050_track_types);

		loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        // Starts the spinner, or defers it until the menu exists; the EXPANDED or expand-error
        // broadcast hides it.
        showRefreshing();
	}
    
    /**
     * Shows the current playlist, scrolls back to the last saved row and then runs any pending
     * autoplay. It is called after every direct build and every load or expand broadcast.
     */
    private void refreshPlaylistAdapter() {

		if (this.recyclerView == null) {
			return;
		}

        // The first call creates the adapter with this activity as listener; later calls only swap
        // the playlist into the existing adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio494050));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by savePlaylistPosition, defaulting to 0 when nothing has been saved
            // yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service. If either is missing, nothing is
        // cleared here and onServiceConnected handles it later.
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrackIndex 3 with the service stopped, or paused on a different
            // playlist, plays track 3. If the service is playing anything, nothing starts. In both
            // cases the index is reset to -1 so it fires only once.
            if (this.autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, returning here leaves autoPlayPending untouched.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // The event key and analytics title are computed here, as on each other play action, but
        // their results are not stored.
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track: the playlist's current index moves first so the list marks the row, then the
     * service gets this playlist with a start position of 0 and auto-resume off, and a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that index or the
     * service is not yet bound.
     */
    private void playTrack(final int trackIndex) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {

            if (this.audioService != null) {

                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);

                Intent startAudioService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startAudioService.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", trackIndex);
                startService(startAudioService);

                // Clearing the cached title view makes the next updateUi fetch it again and set
                // the new now-playing text.
                this.titleText = null;

                // If the binding dropped, the play intent is also used to bind again; otherwise
                // the UI is refreshed at once.
                if (!this.serviceBound) {
                    bindService(startAudioService, this.playerConnection, Context.BIND_AUTO_CREATE);
                    this.bindingInProgress = true;
                } else {
                    updateUi();
                }
            }

        }

    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the icon and the
     * preferences file, committed synchronously so getRepeatMode reads it back straight away. An
     * empty or null toastText shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Applies a shuffle mode to this playlist and to the service's playlist and persists it.
     * Choosing SHUFFLE reorders this playlist and, only when the service holds a different
     * instance, the service's one too, so a shared object is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // Example: after onServiceConnected adopted the service's instance, both fields point
            // at one object, isSameInstance is true and only the first shuffle runs.
            final boolean needsShuffle = (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.isSameInstance(this.playlist) : true));
            if (needsShuffle) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. Because valueOf
     * never returns null, the playlist/service fallback below is only reached when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            mode = this.playlist != null ? this.playlist.repeatMode :
                    this.audioService != null ? this.audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle setting, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode = this.playlist != null ? this.playlist.shuffleMode :
                    this.audioService != null ? this.audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }

    /**
     * Stores the list position and playback cursor in the activity-private preferences.
     * refreshPlaylistAdapter later reads "listIndex" to scroll back.
     */
    private void savePlaylistPosition() {

		if (this.layoutManager != null) {

			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example an empty list; it is stored as 0
			// so the later scroll lands at the top.
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						// Stored only when a playlist exists, as the state name and current index.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        // The menu defines share, refresh, stop, go-to-current and the shuffle and repeat
        // submenus; the steps below adjust share and refresh.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the toolbar with its own icon; otherwise it is
		// removed from the menu entirely.
		if (this.shareActionEnabled) {
			final MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Holding it lets showRefreshing
		// swap in a progress view; a spinner requested before the menu existed is started now.
		if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}

        // Hands the inflater and menu to the base activity's three-argument variant for its own
        // additions.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Checks the submenu entry that matches the stored mode each time the menu opens, so it
        // follows changes made with the control-bar toggles.
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeSubMenuItemId = R.id.repeat_mode_off;
                // OFF and any other value keep the default repeat_mode_off id.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeSubMenuItemId = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(repeatModeSubMenuItemId);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // done records whether the item was handled here; when false, the base activity also gets
        // the selection.
        final int menuId = menuItem.getItemId();

		boolean done = false;

		switch (menuId) {
			// Refresh saves the list position first, so refreshPlaylistAdapter can scroll back
			// after the expanded list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				done = true;
				break;
			case R.id.share: {

				String shareText = "";

				// Share text prefers the service's now-playing text, for example listening_to with
				// "Station X" followed by a space and the item URI when the item has a shareable
				// URL. The no_track placeholder is never shared.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, nowPlaying);
						}
					}
					final AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUrl()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + audioItem.uri;
						}
					}
				} else {
					// Without a loaded track in the service, the playlist's current item is
					// described through buildShareText.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						final AudioItem audioItem = this.playlist.getCurrentItem();
						shareText = buildShareText(audioItem);
					}
				}

				// Whatever path left the text empty falls back to listening_to with the label from
				// AudioColors.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, com.lannotra.suara.air.mp3.offline.AudioColors.getShareLabel(this, this.accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				done = true;

			}
			break;
			case R.id.goto_current_track:
				// This entry only shows a toast and does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					// Stop goes to the service as an intent; nothing is sent before the service is
					// bound.
					Intent stopAudioService = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopAudioService);
				}
				done = true;
				break;
			// Shuffle choices leave done false, so the base activity also receives the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat choices are handled only once a playlist exists; before that, the selection
			// falls through to the base activity.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
		}

        return done || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when bound and the service's playlist describes the same list as this screen.
     * Buttons, the seek bar and the service receiver use this to ignore playback of another
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null 
            && this.playlist != null 
            && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int menuItemIndex) {

        // Long presses on rows outside the current playlist add nothing, so no menu entries
        // appear.
        if (this.playlist == null || !this.playlist.isValidIndex(menuItemIndex)) {
            return;
        }

        final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
        if (audioItem != null) {
			// A track-info entry is added only when the row has an item. Every entry below uses
			// the row index as its item id, which onContextItemSelected reads back.
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_SHOW_TRACK_INFO, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony. Notification and alarm entries only depend on their
        // flags.
        if (this.ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_AS_RINGTONE, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

		// The item id is the track index; -1 means the item did not come from this menu, so the
		// base activity handles it.
		final int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Track info works in two steps: the item is stored, then the progress dialog is shown,
		// and onPrepareDialog starts the matching loader.
		if (groupId == MENU_GROUP_SHOW_TRACK_INFO) {
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioItem.sourceType.isLiveStream();
					this.gettingTrackItem = audioItem;
					showDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
				}
			}

		} else {

			// Looked up once for the reset-position case, which redraws the list after clearing
			// progress.
			final PlaylistAdapter adapter = (this.recyclerView != null) ? (PlaylistAdapter) this.recyclerView.getAdapter() : null;

			switch (groupId) {
                // Each sound type goes through two checks: the system write-settings permission
                // (API 23 and up) and then the storage permission in setAsRingtoneWithPermission.
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(MENU_GROUP_SET_AS_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(MENU_GROUP_SET_AS_ALARM_SOUND, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    break;
                // Shares a row's description from buildShareText, falling back to the generic
                // label. A missing item or playlist shows an error toast instead.
                case MENU_GROUP_SHARE:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, com.lannotra.suara.air.mp3.offline.AudioColors.getShareLabel(this, this.accentColor));
                                }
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
                // Deletes the row's cached file. A bound cache service is called directly;
                // otherwise the request goes to AudioCacheService as a DELETE intent with the URI.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Only remote, non-live items can be downloaded; streams and local items are
                // ignored silently.
                case MENU_GROUP_DOWNLOAD: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.sourceType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent startCacheService = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheService.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);
                                startCacheService.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", false);
                                startService(startCacheService);
                            }
                        }
                    }
                }
                    break;
                // Downloads a remote, non-live track and plays it afterwards. The download is
                // passed a PendingIntent that starts playback of this row in AudioService once the
                // download is done.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.sourceType.isLiveStream()) {
                            // The play request and the playlist-load request each get their own
                            // request code from NotificationIds.next(). This keeps the two
                            // PendingIntents from replacing each other, since they differ only in
                            // extras.
                            final int playRequestCode = NotificationIds.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            // The play intent carries the track index, player type 0, this
                            // playlist's id, the manager's action prefix, the title when present,
                            // and a PendingIntent that can ask the manager to reload
                            // PLAYLIST_FILENAME.
                            Intent playIntent = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio494050_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio494050_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // DOWNLOAD is sent with AUTOPLAY true and the play PendingIntent
                                // attached.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent startCacheService = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startCacheService.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);
                                    startCacheService.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", true);
                                    startCacheService.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startCacheService);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem audioItem = this.playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Play and play-next both start the chosen row straight away through playTrack.
				case MENU_GROUP_PLAY:
					playTrack(menuItemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY_NEXT:
					playTrack(menuItemIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only when this playlist is the one playing and the chosen
					// row is its current track; otherwise the choice does nothing.
					if (this.audioService != null && this.playlist != null) {
                        final boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        final boolean currentTrackIsMarked = playlistIsPlaying && this.playlist.isCurrentIndex(menuItemIndex);
                        if (currentTrackIsMarked) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
                            final Intent pauseAudioService = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseAudioService);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (this.audioService != null && this.playlist != null) {
                        final boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        final boolean currentTrackIsMarked = playlistIsPlaying && this.playlist.isCurrentIndex(menuItemIndex);
                        if (currentTrackIsMarked) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
                            final Intent stopAudioService = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopAudioService);
						}
					}
					break;
				// For the row that is playing, the service seeks to 0 and the cached progress is
				// cleared. For any other row only the cached progress is reset, and only when the
				// cache service is bound. The list is redrawn afterwards so progress markers
				// update.
				case MENU_GROUP_RESET_POSITION:
					if (this.audioService != null && this.playlist != null) {
                        boolean currentTrackIsMarked = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                            currentTrackIsMarked = this.playlist.isCurrentIndex(menuItemIndex);
						}
                        if (currentTrackIsMarked) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                final String trackUrl = this.playlist.getUrl(menuItemIndex);
								this.audioCacheService.setProgress(trackUrl, 0);
							}
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (this.audioCacheService != null) {
                            final String trackUrl = this.playlist.getUrl(menuItemIndex);
                            this.audioCacheService.setProgress(trackUrl, 0);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}

		// Each group handled above reports the selection as consumed.
		return true;
	}

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a runtime grant in API 23; older releases grant it at install, so
        // true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound: checks the storage permission and, once granted, calls
     * setAsRingtone with the matching RingtoneManager type. type and trackIndex are stored first
     * because a permission dialog may answer later.
     */
    private void setAsRingtoneWithPermission(final int type, final int trackIndex) {

        this.permissionRequestType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirmation dialog explains the need.
            // Only its positive button goes on to the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio494050.this.permissionRequestType = -1;
                                Audio494050.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored menu group, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio494050.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio494050.this.permissionRequestType);
                                break;
                            default:
                                Audio494050.this.permissionRequestType = -1;
                                Audio494050.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio494050.this.permissionRequestType = -1;
                        Audio494050.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the sound is set at once and the pending request cleared.
            switch (type) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showConfirmDialog(final String messageText, final android.content.DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageText);

        builder.setPositiveButton(android.R.string.ok, listener);

        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The request code is the context-menu group passed in setAsRingtoneWithPermission, and the
     * track comes from pendingTrackIndex. A denied or empty result sets nothing, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step when WRITE_SETTINGS is missing: asks for confirmation and then opens the system
     * screen for this app. onActivityResult resumes the request with the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {

        this.permissionRequestType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio494050.this.permissionRequestType = -1;
                        Audio494050.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lannotra.suara.air.mp3.offline"));
                        Audio494050.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE);
                        break;
                    default:
                        Audio494050.this.permissionRequestType = -1;
                        Audio494050.this.pendingTrackIndex = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio494050.this.permissionRequestType = -1;
                Audio494050.this.pendingTrackIndex = -1;
            }
        });
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // The loader is done, so the references are cleared before the UI work, which is posted to
        // the handler.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (Audio494050.this.handler != null) {
            // The handler belongs to the main thread, so the dialog work runs on the UI thread
            // whatever thread the loader callback used.
            Audio494050.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing, not just dismissing, the progress dialog makes the next showDialog
                    // build a new one.
                    Audio494050.this.removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);

                    // Metadata counts as absent when null or identical to the object
                    // TrackMetadata.empty() returns. Example: item title "Radio" with song title
                    // "Song" gives "Radio", a blank line, then "Song".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String defaultSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio494050.this.trackInfoTitle = item.title + defaultSeparator + defaultSeparator + metadata.getSongTitle();
                        } else {
                            Audio494050.this.trackInfoTitle = item.title;
                        }
                        // Five lines of stream status: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        Audio494050.this.trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + defaultSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + defaultSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + defaultSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + defaultSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio494050.this.trackInfoTitle = item.title;
                        Audio494050.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    Audio494050.this.trackInfoArtist = "";
                    Audio494050.this.trackInfoAlbum = "";
                    Audio494050.this.trackInfoYear = "";
                    Audio494050.this.trackInfoDescription = item.description;
                    // New info opens at the top; the flag makes onPrepareDialog fill the views.
                    Audio494050.this.trackInfoScrollY = 0;
                    Audio494050.this.showingTrackInfo = true;
                    Audio494050.this.showDialog(DIALOG_TRACK_INFO);
                    Audio494050.this.hasNewStatus(item.uri);
                }
            });

        }
    }

	/**
	 * True when url is non-null and differs from lastBadHtml. Example: lastBadHtml "a" with url
	 * "b" gives true and a fresh metadata fetch; url "a" gives false and the dialog shows without
	 * stream metadata.
	 */
	private boolean hasNewStatus(final String url) {
		return (url != null && !url.equals(this.lastBadHtml));
	}

    /**
     * Builds each managed dialog the first time its id is shown; removeDialog discards it so the
     * next showDialog builds it again. Content is set in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its child views later.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setView(this.trackInfoView);
                // Closing by OK or back clears showingTrackInfo, so a later recreation does not
                // reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio494050.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio494050.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case PROGRESS_DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running loader and drops the
                // pending item, so showTrackInfo is not reached.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio494050.this.trackInfoTask != null) {
                            Audio494050.this.trackInfoTask.cancel(true);
                            Audio494050.this.trackInfoTask = null;
                            Audio494050.this.gettingTrackItem = null;
                            Audio494050.this.removeDialog(PROGRESS_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For the info dialog it copies the stored strings into the
     * views. For the progress dialog it starts the loader that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, rule and text only when its string is non-empty; otherwise all three
                // are set GONE.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleTextView.setText(this.trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
                    }

                    View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
						if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
						if (artist_heading != null) artist_heading.setVisibility(View.GONE);
						if (artist_line != null) artist_line.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
                    View album_line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
						if (album_line != null) album_line.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
						if (album_heading != null) album_heading.setVisibility(View.GONE);
						if (album_line != null) album_line.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
                    View year_line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
						if (year_line != null) year_line.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
						if (year_heading != null) year_heading.setVisibility(View.GONE);
						if (year_line != null) year_line.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
						if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
						if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
						if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                    View description_line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
						if (description_line != null) description_line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier could be clamped to the old, shorter content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio494050.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
					} else {
						if (description_heading != null) description_heading.setVisibility(View.GONE);
						if (description_line != null) description_line.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
            break;
            
            case PROGRESS_DIALOG_GETTING_TRACK_INFO:
                // Chooses a loader by item type. A live stream with a new status gets
                // RemoteTrackInfoTask; a live stream with the same status shows at once with empty
                // metadata; an asset gets AssetInfoLoader; anything else gets RemoteInfoLoader.
                AudioItem audioItem = this.gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.sourceType.isLiveStream()) {
                        if (hasNewStatus(audioItem.uri)) {
                            this.gettingTrackItem = audioItem;
                            Audio494050TrackLoadCallback loadListener = new Audio494050TrackLoadCallback(this, audioItem);
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(loadListener);
                            this.trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        this.gettingTrackItem = audioItem;
                        ShowTrackInfoCallback showTrackInfoCallback = new ShowTrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader(showTrackInfoCallback);
                            this.trackInfoTask = assetInfoLoader;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String assetPath = audioItem.uri;
                                final String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetInfo = getAssets().openFd(assetPath);
                                assetInfoLoader.execute(new AssetFileDescriptor[]{assetInfo});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackItem = null;
                                if (Audio494050.this.handler != null) {
                                    Audio494050.this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(showTrackInfoCallback);
                            this.trackInfoTask = remoteInfoLoader;
                            remoteInfoLoader.execute(new String[]{audioItem.uri});
                        }
                    }
					
                } else {
                    // With no pending item, an error runnable is posted in place of the loader.
                    if (Audio494050.this.handler != null) {
                        Audio494050.this.handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If the permission is now on and a request
        // is pending, the flow moves on to the storage check; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(this.permissionRequestType, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // Called for every request code so the base activity still gets results this screen does
        // not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Final step of setting a sound. It checks in order: external storage mounted, a playlist, a
     * valid index, not a live stream, and telephony for the ringtone type. Each failure shows its
     * own toast. On success SetRingtoneService gets the item, playlist folder and type and reports
     * back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(final int trackIndex, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Gives the localized name used in the error toasts; any type other than alarm, notification
     * or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year) url" and skips every missing part. For example, title
     * "Song", album "B" and a shareable URL give "Song (B) url". Without a title, only the URL is
     * used. A non-empty result is wrapped in the listening_to string; an empty one is left empty
     * for the caller's length-zero fallback.
     */
    private String buildShareText(final AudioItem audioItem) {

        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                // The bracket holds the existing parts in artist, album, year order,
                // comma-separated. Example: artist "A" with year "Y" and no album gives "Song (A,
                // Y)".
                if (artistExists || albumExists || yearExists) {
                    final String openParen = " (";
                    title += openParen;
                    if (artistExists) {
                        title += artist;
                        if (albumExists) {
                            title += ", " + album;
                        }
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (albumExists) {
                        title += album;
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (yearExists) {
                        title += year;
                    }
                    final String closeParen = ")";
                    title += closeParen;
                }
                // A shareable URL follows the title after one space; otherwise the title alone is
                // used.
                if (audioItem.hasShareableUrl()) {
                    shareText = title.length() > 0 ? (title + " ") : title;
                    shareText += audioItem.uri;
                } else {
                    shareText = title;
                }
            } else {
                // With no title, the URI alone is shared when it is non-empty.
                final String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // Only a non-empty result goes into listening_to, so callers can still test length() == 0
        // for their fallback.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play starts the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service with a start position of 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playAudioService = new Intent(this.audioService.getPlayAction(), null, Audio494050.this, this.audioService.getClass());
                    playAudioService.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playAudioService.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
                    startService(playAudioService);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
				return;
			}
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseAudioService = new Intent(this.audioService.getPauseAction(), null, Audio494050.this, this.audioService.getClass());
                    startService(pauseAudioService);
                }
				return;
			}
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopAudioService = new Intent(this.audioService.getStopAction(), null, Audio494050.this, this.audioService.getClass());
                    startService(stopAudioService);
                }
				return;
			}
            // Prev and next go to the service only when it is playing this playlist. Otherwise
            // only the local cursor moves and the list is redrawn to mark the new current row.
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent backAudioService = new Intent(this.audioService.getPreviousAction(), null, Audio494050.this, this.audioService.getClass());
                    startService(backAudioService);
				} else if (this.playlist != null) {
					this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio494050.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				return;
			}
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextAudioService = new Intent(this.audioService.getNextAction(), null, Audio494050.this, this.audioService.getClass());
                    startService(nextAudioService);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio494050.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				return;
			}
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms with a
            // toast.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio494050.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio494050.this.getString(R.string.audio_shuffle_is_off));
                }
				return;
			}
            // Cycles repeat as OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, with a toast at each step.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio494050.this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio494050.this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, Audio494050.this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
				return;
			}
        }
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu exists, the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred request.
     */
    void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up each time because
     * onStop drops it. Without a service, or while the service plays another playlist, everything
     * is reset to "0:00" and no_track and the method returns early.
     */
    private void updateUi() {

        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {

                // Positions and durations are used as raw seek-bar values, so seekTo receives the
                // same units the service reports.
                this.seekBar.setMax(this.audioService.getDuration());

				// The title is replaced only when no title view is cached, no status was set, or
				// it still shows no_track; the now-playing broadcasts keep it current after that.
				if (this.titleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getCurrentPosition();
                // A position of -1 shows as 0 and "0:00".
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = this.audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // While playing, the position is refreshed one second later by progressUpdater,
                // which keeps rescheduling itself as long as the service reports playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }

            } else {
                this.seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only when this playlist is the one playing; the
            // time label follows the thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio494050.this.audioService != null) {
                        if (Audio494050.this.isPlayingCurrentPlaylist()) {
                            Audio494050.this.audioService.seekTo(progress);
                        }
                        Audio494050.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());

        }

    }
    

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, passing the maximum age it will accept.
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {

        final Intent serviceIntent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.action.LOAD", null, this, Audio494050_PlaylistManager.class);

		serviceIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);

    }

	/**
	 * The playlist to write is handed over through the manager's static current playlist before
	 * the SAVE intent starts, so the service can pick it up when it runs.
	 */
	private void savePlaylist() {

        final Intent serviceIntent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.action.SAVE", null, this, Audio494050_PlaylistManager.class);

        serviceIntent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio494050_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
	}

    /**
     * Pause shows only when isPlaying is true and this playlist is the one playing; in every other
     * case play shows. Example: the service playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        final boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Active shuffle is drawn in the full toolbarColor; sequential and any other mode use the
     * dimmer tintedColor with the plain shuffle icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the tinted plain icon, ONE_TRACK the repeat-one icon in toolbarColor, and
     * ALL_TRACKS the plain icon ending in toolbarColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both mode icons from the stored preferences, for example after a new playlist
     * arrives or the service connects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The toast is created once with empty text and then reused with setText; null or empty text
     * shows nothing.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    // Aligns the loaded playlist with the one the audio service is currently playing and hands it to the service.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Callers pass this.playlist, which has just been set to the loaded list. Without a
        // service or a list, nothing is handed over.
        if (this.audioService != null && loadedPlaylist != null) {

            final Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {

                Playlist.checkState();
                // When the service's list is equal to the loaded one, its current index is left as
                // is. A different list that is not even the same playlist returns without any
                // hand-over.
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {

                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Keeps playback on the same track after reloading. The service's own index is
                    // kept if that row still holds the service's current item; otherwise the item
                    // is searched in the loaded list, first as an item and then by URL. Example:
                    // index 4 no longer matching, with the item now at row 2, gives 2.
                    int originalTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (originalTrackIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(originalTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            originalTrackIndex = loadedPlaylist.indexOf(currentAudioItem);
                            if (originalTrackIndex == -1) {
                                originalTrackIndex = loadedPlaylist.indexOfUrl(currentAudioItem.uri);
                            }
                        } else {
                            originalTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the list leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(originalTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(originalTrackIndex);
                    }
                }

                // The loaded list takes over the service's playback state before the service
                // switches to it.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            // Reached whenever the service's list is null, equal or the same playlist; the service
            // then uses the loaded object with a start position of 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * location the cache service gives for that path.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Constant feature flags; callers ignore most of the results.
    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Completes the binding begun in onStart or playTrack: stores the service, refreshes the UI,
     * starts blinking if this playlist is paused, reconciles the two playlists and runs any
     * pending autoplay.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the result is cast to AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            Audio494050.this.audioService = (AudioService) binder.serviceReference.get();
            Audio494050.this.serviceBound = true;
            updateUi();
            isSeekBarDebugEnabled();

            if (Audio494050.this.audioService != null && isPlayingCurrentPlaylist()) {
                if (Audio494050.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && Audio494050.this.audioService != null) {

                Playlist audioPlaylist = Audio494050.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist. If it already
                // holds the same playlist, this screen adopts the service's instance so both sides
                // share one object and the adapter shows the service's cursor.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    Audio494050.this.audioService.setPlaylist(playlist);
                    Audio494050.this.audioService.startPosition = 0;
                    Audio494050.this.audioService.setAutoResume(isCacheEnabled());

                } else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
                    Audio494050.this.audioService.startPosition = 0;
                    Audio494050.this.audioService.setAutoResume(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                isCacheEnabled();

                // An explicit autoplay index takes priority over the start-from-top flag, and both
                // are cleared after playing so a rebind does not restart playback.
                if (Audio494050.this.autoPlayTrackIndex >= 0) {
                    playTrack(Audio494050.this.autoPlayTrackIndex);
                    Audio494050.this.autoPlayTrackIndex = -1;
                    Audio494050.this.autoPlayPending = false;
                } else if (Audio494050.this.autoPlayPending) {
                    playTrack(0);
                    Audio494050.this.autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio494050.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file and this screen's own
     * cache file is merged into it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio494050.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio494050.this.cacheBound = true;
            Audio494050.this.audioCacheService.switchCache("audio_cache.dat");
            Audio494050.this.audioCacheService.loadAndMerge("Audio494050_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag and listener are dropped; audioCacheService keeps its last value.
            Audio494050.this.cacheBound = false;
            Audio494050.this.cacheBinding = null;
            isCacheEnabled();
        }
    };

    /**
     * Toggles the current-time label each time BlinkController runs it, flashing the time while
     * playback is paused. blinkVisible holds the visibility to apply on the next run.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio494050.this.currentTimeText != null) {
                if (Audio494050.this.blinkVisible) {
                    Audio494050.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio494050.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio494050.this.blinkVisible = !Audio494050.this.blinkVisible;
            }
        }
    });
    
    /**
     * Updates the seek bar and time label from the service's position and reposts itself every
     * 1000 ms while the service reports playing. It ends quietly when the service stops playing or
     * the seek bar has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio494050.this.audioService != null) {
                if (Audio494050.this.seekBar != null) {
                    int currentPosition = Audio494050.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio494050.this.seekBar.setProgress(currentPosition);
                        Audio494050.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // A position of -1 is passed to the seek bar, which clamps progress to its
                        // minimum, and the label reads "0:00".
                        Audio494050.this.seekBar.setProgress(currentPosition);
                        Audio494050.this.setCurrentTimeText("0:00");
                    }
                    if (Audio494050.this.audioService.isPlaying()) {
                        Audio494050.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isSeekBarDebugEnabled();
                }
            }
        }
    };

    /**
     * These setters look up their views lazily and keep them, so they work before and after onStop
     * has cleared other cached views.
     */
    private void setTotalTimeText(final String formattedTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(formattedTime);
        }
    }

    private void setCurrentTimeText(final String formattedTime) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(formattedTime);
        }
    }

    private void setTitleText(final String titleText) {
		// The text is recorded even when the view cannot be found, so it can still be saved and
		// shown after recreation.
		this.statusText = titleText;

        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(titleText);
        }
    }

    /**
     * Starts the time-label blinking used for the paused state; every playing, preparing or
     * stopped transition calls stopBlinking.
     */
    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    void stopBlinking() {
        // Stopping also forces the label visible, so blinking never leaves the time hidden halfway
        // through.
        if (this.blinkTask != null && this.currentTimeText != null) {
            this.blinkTask.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** New track info opens at the top; onPrepareDialog(DIALOG_TRACK_INFO) fills the views from the fields. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass that brings cache records in line with the playlist, the files on disk and
     * the current playback. It reads everything through its activity field and returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio494050 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;

			// Nothing is checked until both a playlist and a bound cache service exist.
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
                    // With a service, the current track is taken from the service when this
                    // playlist is playing; otherwise an empty item is used so that no row counts
                    // as current.
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int audioItemCount = this.activity.playlist.size();
					for (int i = 0; i < audioItemCount; i++) {
						// The cancel from onStop is honoured between items.
						if (this.isCancelled()) {
							break;
						}

                        final AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

                        final String trackUrl = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(audioItem);

                        if (this.activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem queuedOrCachedItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                            // A record marked saved stays saved only while caching is enabled and
                            // its file exists. A DOWNLOADED record becomes saved when its file
                            // exists, or falls back to NONE otherwise.
                            if (queuedOrCachedItem.saved) {
                                if (!(cachingEnabled && this.activity.cachedFileExists(queuedOrCachedItem.filePath))) {
                                    this.activity.audioCacheService.setSaved(trackUrl, false);
                                    updated = true;
                                }
                            } else if (queuedOrCachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.activity.cachedFileExists(queuedOrCachedItem.filePath)) {
                                    this.activity.audioCacheService.setSaved(trackUrl, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = queuedOrCachedItem.state;
                            // With auto-download on, a QUEUED remote, non-live item starts
                            // downloading. Otherwise a record left PLAYING or STREAMING on a track
                            // that is not the current one is set to STOPPED.
                            if (!autoDownloadEnabled || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                        this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            } else {
                                if (item.isRemote() && !item.sourceType.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingCurrentPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }

                    }
                } else {

                    // Without a service, only the saved/downloaded reconciliation runs; untracked
                    // URLs are skipped.
                    int audioItemCount = this.activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String trackUrl = item.uri;
						if (!this.activity.audioCacheService.isTracked(trackUrl)) {
							continue;
						}

                        CacheItem queuedOrCachedItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                        if (queuedOrCachedItem.saved) {
                            if (!(cachingEnabled && this.activity.cachedFileExists(queuedOrCachedItem.filePath))) {
                                this.activity.audioCacheService.setSaved(trackUrl, false);
                                updated = true;
                            }
                        } else {
                            CacheItem.CacheState cacheState = queuedOrCachedItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.activity.cachedFileExists(queuedOrCachedItem.filePath)) {
                                    this.activity.audioCacheService.setSaved(trackUrl, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }

                    }

                }
				
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; 
    }

    
    /**
     * Handles the audio service's local broadcasts, but only while the service is playing this
     * screen's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
    
		@Override
    	public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            final String action = intent.getAction();
            if (!Audio494050.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
                final String playState = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.STATE");
                intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. A missing or unknown name makes valueOf
                // throw, so the service must always send one.
                switch (AudioService.PlaybackState.valueOf(playState)) {
                    case Preparing:
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and resets the time to 0.
                    if (Audio494050.this.audioService != null) {
                        Audio494050.this.setTitleText(Audio494050.this.audioService.getNowPlayingText());
                    }
                    Audio494050.this.updatePlayPauseButtons(true);
                    Audio494050.this.stopBlinking();
                    if (Audio494050.this.seekBar != null) {
                        Audio494050.this.seekBar.setProgress(0);
                    }
                    Audio494050.this.setCurrentTimeText("0:00");
                    break;
                    case Playing:
                    Audio494050.isUiRefreshEnabled();
                    // Playing runs a full updateUi, which also reads the duration and starts
                    // progressUpdater.
                    Audio494050.this.updateUi();
                    Audio494050.this.updatePlayPauseButtons(true);
                    Audio494050.this.stopBlinking();
                    break;
                    case Stopped:
                    // Stopped resets the bar. A title left from the stopped track is blanked,
                    // while the no_track placeholder is kept.
                    if (Audio494050.this.seekBar == null) {
                        Audio494050.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Audio494050.this.seekBar != null) {
                        Audio494050.this.seekBar.setProgress(0);
                    }
                    Audio494050.this.setCurrentTimeText("0:00");
                    Audio494050.this.updatePlayPauseButtons(false);
                    Audio494050.this.stopBlinking();
                    if (Audio494050.this.statusText != null && !Audio494050.this.statusText.equals(getString(R.string.no_track))) {
                        Audio494050.this.setTitleText("");
                    }
                    break;
                case Paused:
                updatePlayPauseButtons(false);
                Audio494050.this.startBlinking();
                    break;
                default:
                    break;
                }
                // After any state change the list is redrawn so row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio494050.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int currentPosition = intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.SEEK_POSITION", 0);
                    Audio494050.this.seekBar.setProgress(currentPosition);
                    Audio494050.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    Audio494050.isSeekBarDebugEnabled();
                }
            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio494050.isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (Audio494050.this.audioService != null
                        && Audio494050.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio494050.this.statusText != null && !Audio494050.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio494050.this.setTitleText(nowPlayingText);
            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio494050.this.setTitleText(errorMessage);
                }
            }
    	}
    }
    
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    
		@Override
    	public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            Audio494050.isCacheEnabled();
    	}
    }
    
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

		@Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {

            final String action = intent.getAction();
			if (!"com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

    /**
     * Handles the playlist manager's results for this screen. A load or an expansion installs the
     * new list, reapplies the stored shuffle and repeat modes, syncs it with the service and
     * redraws. NOT_LOADED starts an expansion, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

		@Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {

            final String action = intent.getAction();
            if ("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before this.playlist is replaced, so it tells whether the service had
                // no list or was playing the old one.
                final boolean playlistIsPlaying = (Audio494050.this.audioService != null && ((Audio494050.this.audioService.getPlaylist() == null 
                    || Audio494050.this.audioService.getPlaylist().isSameAs(Audio494050.this.playlist))));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio494050_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The stored modes override any carried in the loaded file, so the icons and
                    // the preferences stay in agreement.
                    Audio494050.this.playlist = loadedPlaylist;
                    Audio494050.this.playlist.repeatMode = repeatMode;
                    Audio494050.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio494050.this.playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // The loaded list is written straight back, storing the synced cursor and
                    // modes.
                    savePlaylist();

                    // If the service was on the old list, it now takes the new object with a start
                    // position of 0.
                    if (playlistIsPlaying) {
                        Audio494050.this.audioService.setPlaylist(Audio494050.this.playlist);
                        Audio494050.this.audioService.startPosition = 0;
                    }

                    Audio494050.isUiRefreshEnabled();
                    updateUi();
                    Audio494050.isSeekBarDebugEnabled();

                    // A paused playback of this playlist restarts the blinking time label.
                    if (Audio494050.this.audioService != null && isPlayingCurrentPlaylist()) {
                        if (Audio494050.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }

                    Audio494050.isCacheEnabled();
                }

			} else	if ("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable stored list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean playlistIsPlaying = (Audio494050.this.audioService != null && ((Audio494050.this.audioService.getPlaylist() == null 
                    || Audio494050.this.audioService.getPlaylist().isSameAs(Audio494050.this.playlist))));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio494050_PlaylistManager.getCurrentPlaylist();

                // Same installation steps as a load, without the save, since the expand request
                // asked the manager to save afterwards.
                if (loadedPlaylist != null) {

                    Audio494050.this.playlist = loadedPlaylist;
                    Audio494050.this.playlist.repeatMode = repeatMode;
                    Audio494050.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio494050.this.playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (playlistIsPlaying) {
                        Audio494050.this.audioService.setPlaylist(Audio494050.this.playlist);
                        Audio494050.this.audioService.startPosition = 0;
                    }

                    Audio494050.isCacheEnabled();
                }

                // The spinner is hidden even when no expanded list was returned.
                hideRefreshing();

            } else if ("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lannotra.suara.air.mp3.offline.Audio494050.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING needs UI
                    // work, because only an expansion shows the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
						break;
                    case ERROR_LOADING:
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

}

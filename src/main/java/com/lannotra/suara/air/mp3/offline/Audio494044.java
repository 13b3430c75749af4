package com.lannotra.suara.air.mp3.offline;

import android.Manifest;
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
 * Acts as the click listener for every control-bar button and, through the adapter created in
 * refreshPlaylistView, as the row click and row context-menu listener, so every user action on the
 * list or the bar ends up in this class.
 */
public class Audio494044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    private static boolean initialized = true;


    /**
     * Static, so one checker is shared by all instances of this screen; isParentReachable passes
     * it this activity together with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

    }


    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }


    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio494044_activity_title);

    }


    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

    }


    @Override
    protected boolean isDetailActivity() {

        return false;

    }


    /**
     * Vibrant colour last received from onToolbarSwatchReady and painted as the control bar
     * background; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the title and time texts; applyToolbarColors replaces
     * the starting value from the toolbar theme or from a swatch, and the indicator updaters use
     * it for an active mode.
     */
    private int toolbarTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from toolbarTint and leaves it equal to toolbarTint when the toolbar theme attribute is
     * missing.
     */
    private int accentTint = -536870913;


    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }


    /**
     * Taken once in onCreate, before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Set only by cacheConnection; while it is null, download and delete fall back to starting
     * AudioCacheService with an intent, while cancel-download and the cache sync do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored into the title on recreation, and compared with R.string.no_track to
     * decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null, so repeated start
     * and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop; the task checks isCancelled between
     * playlist items and onPostExecute skips the list refresh once cancelled.
     */
    private CacheSyncTask syncTask;


    /**
     * Root of the track info layout, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * -1 means not yet resolved; onCreate fills it from AudioColors once, and both share actions
     * pass it to AudioColors.getShareLabel for their fallback text.
     */
    int accentColor = -1;

    /**
     * Vertical scroll offset of the track info description, saved only while the dialog is showing
     * and applied in onPrepareDialog after layout; showTrackInfo and updateTrackInfoViews reset it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of the track info dialog so it can be rebuilt after recreation;
     * showTrackInfo writes them, onSaveInstanceState and onCreate carry them over, and a null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; set by the track info context action before
     * showDialog(3), cleared when the info is shown, when loading is cancelled or the asset cannot
     * be opened, and saved under "GettingTrackInfo" so a recreated screen knows a fetch was
     * running.
     */
    AudioItem pendingItem;
    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is confirmed or
     * cancelled; onPrepareDialog(2) only fills views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Loader currently fetching track info; onDestroy and the progress dialog's cancel listener
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    AsyncLoader currentTask;
    /**
     * A live-stream URI equal to this value skips the remote fetch in onPrepareDialog(3) and shows
     * the info with empty metadata; volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) and playlist position kept across
     * the permission dialog, the system settings screen and the permission result; -1 in either
     * means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;


    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * The playlist shown in the list; after onServiceConnected or playTrackAt it may be the very
     * instance the service plays, which is why setShuffleMode checks isSameInstance before
     * shuffling the service's copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set only by onServiceConnected and cleared on disconnect or in onStop; playTrackAt uses it
     * to choose between refreshing the UI and binding again.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; it stops onStart from binding twice while a
     * connection is pending and makes onStop unbind even when onServiceConnected never ran.
     */
    private boolean serviceBinding = false;

    /**
     * These three flags decide whether the ringtone, notification-sound and alarm entries appear
     * in the context menu and whether selecting them does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled controls the per-row share entry; shareMenuEnabled keeps the toolbar share
     * action and forces it to show as an icon.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;


    protected RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction, and null again when refresh is
     * removed; showRefresh and hideRefresh only reach the spinner through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start it once the item exists; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; it is set for expandable playlists, whose content comes from
     * the playlist manager and can be rebuilt on demand.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager; such
     * playlists are loaded, expanded and saved as "Audio494044_playlist.json" instead of being
     * built directly from resources.
     */
    private boolean playlistExpandable;


    /**
     * Asks for track 0 to play once the service and the playlist are both ready; onCreate resets
     * it to false, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it wins over
     * autoPlayPending and is cleared as soon as it is acted on, so a later reconnection does not
     * start it again.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;


    protected LinearLayoutManager layoutManager;


    /**
     * Re-fetched by bindPlayerUi on every call and nulled in onStop; progressUpdater and the
     * position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Looked up lazily and kept; setPlayPauseVisible always shows exactly one of the two buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheListener cacheListener;


    /**
     * Player connection: when the binder arrives, the UI is bound, the two playlists are
     * reconciled, pending auto-play runs and the mode icons are redrawn, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The service comes out of the binder's serviceReference; every use below still checks
            // it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Binding the UI first shows the service's current track, position and buttons before
            // the handover below possibly changes which playlist the service holds.
            bindPlayerUi();

            if (audioService != null) {

                // If the service was paused on this playlist while the screen was away, the time
                // display resumes blinking.
                if (isPlayingPlaylist()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {

                            blinkTimer.start();

                        }

                    }

                }

            }

            if (playlist != null) {

                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service holding a non-empty playlist keeps it unless it matches this one;
                    // only an empty or missing service playlist is replaced by this screen's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {

                        if (playlist.isSameAs(servicePlaylist)) {

                            // Adopting the service's instance makes the list show the service's
                            // current index and state, and later changes on either side affect the
                            // same object.
                            playlist = servicePlaylist;

                            // Each handover in this callback is followed by zeroing startPosition
                            // and turning auto-resume off before any play request is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.setPlaylist(servicePlaylist);

                            }

                        }

                    } else {

                        // The service had no usable playlist, so this screen's playlist becomes
                        // the service's.
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                    }

                    // Example: launched with AutoPlayTrack 3 gives playTrackAt(3) and clears both
                    // flags; with no extra but autoPlayPending set, track 0 plays. Both only run
                    // when this screen already has a playlist.
                    if (autoPlayTrack >= 0) {

                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;

                    } else if (autoPlayPending == true) {

                        playTrackAt(0);

                        autoPlayPending = false;

                    }

                }

            }


            // The shuffle and repeat indicators are redrawn from the stored modes on every
            // connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
            // code that checks it for null still sees the old service.
            serviceBound = false;

        }

    };

    /**
     * Cache service connection: on connect the service reference is kept and the cache files are
     * selected; on disconnect the bound flag and listener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The shared "audio_cache.dat" is selected before this screen's own cache file is
            // loaded and merged.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio494044_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            // cacheListener is tied to the cache connection and is dropped when the connection
            // goes.
            cacheListener = null;

        }

    };


    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible; blinkVisible starts
            // false, so the first tick hides the text and the second shows it again.
            if (timeCurrentView != null) {

                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;

            }

        }
    });

    private boolean blinkVisible = false;


    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * Reschedules itself every 1000 ms on the seek bar while the service reports playing, and
     * stops scheduling itself as soon as it does not; bindPlayerUi posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getCurrentPosition();

                    // -1 from the service means no position is known; the bar still gets -1, which
                    // ProgressBar clamps to 0, and the text shows 0:00.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));

                    }

                    else {

                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");

                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);

                }
            }
        }
    };


    /**
     * Sets up the control bar and list, restores saved state, then either builds the playlist from
     * resources or asks the playlist manager for it; playback wiring waits for onStart, which
     * binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio494044_activity_title);


        // The control bar is inflated into the ViewStub; if the layout has no stub, the bar is
        // left out and the buttons found below stay null.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerStub != null) {

            playerStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the stub does not impose an id on the inflated root, so later lookups of
            // R.id.music_controls depend on the ids in the music_controls layout itself.
            playerStub.setInflatedId(View.NO_ID);

            View inflated = playerStub.inflate();

            if (inflated == null) {

                playerStub.setVisibility(View.GONE);

            }

        }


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


        ImageButton button = (ImageButton) findViewById(R.id.prev);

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


        // The recycler is used without a null check here and in later callbacks, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);


        if (accentColor == -1) {

            accentColor = AudioColors.getAccentColor(this);

        }


        // true when track info was showing or being loaded before a restart
        boolean trackInfoPending;

        if (savedInstanceState != null) {

            // The bundle keys read here are the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html"; a key renamed on one side silently reads null or false on
            // the other.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingItem means a fetch was cut off by recreation, so it counts as
            // pending track info just like a showing dialog.
            if (pendingItem != null) {

                trackInfoPending = true;

            }


            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);

            }

            // These three flags restore the refresh menu state, so a spinner shown before rotation
            // comes back and the refresh item is kept.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        else {

            trackInfoPending = false;

        }


        Intent intent = getIntent();

        // A recreated screen has already had its AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);

        }


        // Auto-play from the first track is switched off here, so on creation only an
        // AutoPlayTrack extra starts playback by itself.
        autoPlayPending = false;

        // When the manager is idle this screen decides how to get its playlist; when it is busy
        // loading or expanding, the running job's broadcast delivers the playlist instead.
        if (!Audio494044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio494044_track_types, R.array.Audio494044_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // 86400000 ms is 24 hours, the max age sent with the LOAD request.
                long maxAge = 86400000;

                if (!showingTrackInfo && !trackInfoPending) {

                    // While track info is shown or pending, the load is sent with max age 0 rather
                    // than 24 hours.
                    loadPlaylistAfter(maxAge);

                } else {

                    loadPlaylistAfter(0L);

                }

            } else {

                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same path string expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio494044/playlist_928164_622955_494044";

                builder = builder.fromResources(this, R.array.Audio494044_track_files, R.array.Audio494044_track_titles, R.array.Audio494044_track_descriptions, R.array.Audio494044_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

                // The new playlist starts with the modes stored in preferences, so the indicators
                // and the playback order agree from the start.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();

            }

        } else {

            // On recreation these flags came from the bundle; only a fresh start recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio494044_track_types, R.array.Audio494044_track_files);

                needRefreshAction = playlistExpandable;

            }


            // showRefresh only records the request here, because the options menu does not exist
            // yet during onCreate; onCreateOptionsMenu then starts the spinner.
            if (Audio494044_PlaylistManager.isExpanding(this)) {

                showRefresh();

            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            lastRotation = display.getRotation();

        }


        // -1 asks applyToolbarColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a swatch tint.
        applyToolbarColors(-1);

    }


    /**
     * Tints the control bar: play, pause, prev, next, the title and both times get toolbarTint,
     * and the shuffle and repeat indicators get accentTint; every view is optional and skipped
     * when missing.
     */
    private void applyToolbarColors(int tint) {

        // -1 is the sentinel for reading the toolbar theme's text colour, so it can never be
        // applied as a literal tint; when the theme attribute resolves to 0, toolbarTint keeps its
        // previous value.
        if (tint == -1) {

            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {

                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

            }

        } else {

            toolbarTint = tint;

        }

        // accentTint starts as a copy of toolbarTint and is only replaced when the toolbar theme
        // exists, so with no theme both indicators share the button tint.
        accentTint = toolbarTint;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {

            accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarTint);

        }


        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {

            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {

            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {

            trackTitle.setTextColor(toolbarTint);

        }

        TextView curTime = (TextView) findViewById(R.id.time_current);

        if (curTime != null) {

            curTime.setTextColor(toolbarTint);

        }

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) {

            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null) {

            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {

            icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {

            icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {

            totalTime.setTextColor(toolbarTint);

        }

    }


    /**
     * vibrantColor -1 means no swatch colour, so the background is left alone, but the tint is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int tint) {

        if (vibrantColor != -1) {

            toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {

                layout.setBackgroundColor(toolbarColor);

            }

        }

        applyToolbarColors(tint);

    }


    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";

    }


    /**
     * Binds the player once per start, registers the three local receivers and shows the current
     * state; onStop undoes each step.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        // Both flags are checked so a start while a bind is still pending does not issue a second
        // bindService.
        if (serviceBound == false && serviceBinding == false) {

            serviceBinding = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }


        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

            }

        }


        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);

            }

        }


        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

            }

        }


        // Runs before the service connects, so with no service reference yet the bar shows the
        // no-track state until onServiceConnected binds it again.
        bindPlayerUi();

    }


    /**
     * Only expandable playlists react: a manager status of EXPANDED starts a fresh expansion and
     * SAVED reloads the saved file with a 24 hour max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Audio494044_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistAfter(86400000);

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


    /**
     * Stores the scroll position and track on every pause, so refreshPlaylistView can restore the
     * list position later.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();

        retainingConfig = false;

    }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

    }


    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not overlap a
        // running job.
        if (playlistExpandable && !Audio494044_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();

        }


        if (syncTask != null) {

            syncTask.cancel(true);

            syncTask = null;

        }


        // Unbinds even when only a bind was pending; both flags are cleared so the next onStart
        // binds anew.
        if (serviceBound || serviceBinding) {

            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;

        }


        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;

        }

        if (setRingtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;

        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;

        }


        // Dropping the cached seek bar and title view makes bindPlayerUi and setTrackTitle look
        // them up again, and bindPlayerUi then refreshes the title from the service.
        seekBar = null;

        trackTitleView = null;

        // Clears both the spinner and startProgressWhenReady, so a stale spinner request does not
        // come back after the stop.
        hideRefresh();

    }


    /**
     * Cancels an unfinished track-info load and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {

        if (currentTask != null) {

            currentTask.cancel(true);

            currentTask = null;

        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();

    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        }

        // lastBadHtml and showingTrackInfo are saved even when null or false, so the restore in
        // onCreate always finds their keys.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The scroll offset is only read while the info dialog is showing; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {

                trackInfoScrollY = scroller.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }

        }


        // The dialog texts are saved unconditionally, so a restored info dialog shows the same
        // content without fetching again.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Starts a full rebuild: a playlist with this screen's path and modes is published to the
     * manager, then the EXPAND request with the resource ids is sent and the spinner starts. The
     * result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio494044_PlaylistManager.class);

        Playlist.PlaylistExpander plBuilder = new Playlist.PlaylistExpander(this);

        plBuilder.path = "Audio494044/playlist_928164_622955_494044";

        plBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();

        plBuilder.activityClassName = getClass().getName();

        Playlist pl = plBuilder.build();

        // The manager takes the playlist from this static slot, so it is set before startService
        // sends the request.
        Audio494044_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio494044_track_files);
        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio494044_track_titles);
        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio494044_track_descriptions);
        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio494044_track_types);

        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio494044_playlist.json");

        // SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist under the same json
        // file name that loadPlaylistAfter sends.
        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefresh();

    }


    /**
     * Installs the playlist in the list, restores the saved scroll position, then runs any pending
     * auto-play if the service is free; it is a no-op before the recycler exists.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {

            return;

        }


        // The first call creates the adapter with this activity as click, item-click and
        // context-menu listener; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio494044));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);

            }

        }

        // Reads the activity-private preferences written by savePosition; with no entry the list
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(position);

            }

        }


        // Auto-play needs both a playlist and a service reference; otherwise the flags stay for
        // onServiceConnected to handle.
        if (playlist == null || audioService == null) {

            return;

        }


        if (autoPlayTrack >= 0) {

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play does not interrupt a playing service: it starts only if the service is
            // stopped, or paused on a different playlist. Example: paused on this same playlist,
            // nothing starts, yet autoPlayTrack is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {

                playTrackAt(autoPlayTrack);

            }

            autoPlayTrack = -1;

        } else if (autoPlayPending == true) {

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {

                playTrackAt(0);

            }

        } else {

            return;

        }


        // Reached from both auto-play branches, so the pending flag is cleared whether or not
        // playback actually started.
        autoPlayPending = false;

    }


    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {

            return;

        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();

    }


    /**
     * Moves the playlist to the chosen index, then, if the adapter has an item there and a service
     * reference exists, hands the playlist to the service and sends a play request carrying the
     * index.
     */
    private void playTrackAt(int position) {

        // The index is set before the handover so the service receives a playlist already pointing
        // at the chosen track.
        if (playlist != null) {

            playlist.setCurrentIndex(position);

        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {

            audioItem = adapter.getItem(position);

        }

        if (audioItem == null) {

            return;

        }

        else {

            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", position);

                startService(intent);

                // Nulling the title view makes bindPlayerUi take the new now-playing text instead
                // of keeping the old title.
                trackTitleView = null;

                if (serviceBound) {

                    bindPlayerUi();

                } else {

                    // With a service reference but no bound connection, the play intent itself is
                    // used to bind again; onServiceConnected then refreshes the UI.
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                }

            }

        }

    }


    /**
     * Shared preferences named after the audio activity, holding the shuffle and repeat keys; they
     * are separate from the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.lannotra.suara.air.mp3.offline.AudioActivity", Context.MODE_PRIVATE);

    }


    /**
     * Applies a repeat mode to the service and this playlist, redraws the indicator, stores it
     * under "REPEAT_MODE" and shows the message if non-empty; menu callers pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);

        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;

        }


        updateRepeatIcon(repeatMode);


        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();

            }

        }


        if (message != null && message.length() > 0) {

            showToast(message);

        }

    }


    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, stores it under "PLAYLIST_MODE" and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }


        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // When both sides hold the same instance it was already shuffled above, so it is
                // only shuffled again when it is a different object or this screen has no
                // playlist.
                if (playlist != null ? servicePlaylist.isSameInstance(playlist) == false : true) {

                    servicePlaylist.shuffle();

                }

            }

        }


        updateShuffleIcon(shuffleMode);


        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();

            }

        }


        if (message != null && message.length() > 0) {

            showToast(message);

        }

    }


    /**
     * Reads the "REPEAT_MODE" name back into the enum: a missing entry yields OFF, while an
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }


        // Fallback order when no preference was read: this playlist's mode, then the service's,
        // then OFF.
        if (repeatMode == null) {

            if (playlist != null) {

                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {

                repeatMode = audioService.getRepeatMode();

            } else {

                repeatMode = Playlist.RepeatMode.OFF;

            }

        }


        return repeatMode;

    }


    /**
     * Same scheme as getRepeatMode with the "PLAYLIST_MODE" key: a missing entry yields
     * SEQUENTIAL, an unknown name makes valueOf throw, and without preferences the playlist, then
     * the service, then SEQUENTIAL decide.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            String name = Playlist.ShuffleMode.SEQUENTIAL.name();

            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", name));

        }


        if (shuffleMode == null) {

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {

                shuffleMode = audioService.getShuffleMode();

            } else {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            }

        }


        return shuffleMode;

    }


    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state and
     * current index, in the activity-private preferences.
     */
    private void savePosition() {

        int firstVisible = 0;

        if (layoutManager != null) {

            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0. Example: rows 7 to 12 fully shown stores 7, and refreshPlaylistView
            // later scrolls to 7.
            firstVisible = firstVisible == -1 ? 0 : firstVisible;


            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();

                }

            }

        }

    }


    /**
     * A single Toast is reused, so quick toggles replace the shown text instead of queueing
     * several toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null) {

                toast.setText(message);

                toast.show();

            }

        }

    }


    /**
     * The time views are looked up once and cached; a missing view makes the update a no-op.
     */
    private void setTimeTotal(String text) {

        if (timeTotalView == null) {

            timeTotalView = (TextView) findViewById(R.id.time_total);

        }

        if (timeTotalView != null) {

            timeTotalView.setText(text);

        }

    }


    private void setTimeCurrent(String text) {

        if (timeCurrentView == null) {

            timeCurrentView = (TextView) findViewById(R.id.time_current);

        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(text);

        }

    }


    /**
     * statusText is updated even when the title view is missing, so the text can be restored
     * later.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);

        }

    }


    /**
     * Only acts when the time view exists; forcing it visible makes sure a stop during the hidden
     * phase does not leave the time blank.
     */
    void stopBlink() {

        if (blinkTimer != null && timeCurrentView != null) {

            blinkTimer.stop();

            timeCurrentView.setVisibility(View.VISIBLE);

        }

    }

    /** New track info opens at the top; onPrepareDialog(2) fills the views from the fields. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * Inflates the list menu, keeps or removes the share and refresh actions, and starts a spinner
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // With shareMenuEnabled the share action always shows on the bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        } else {

            menu.removeItem(R.id.share);

        }


        // The refresh item is kept only when needRefreshAction is set; its reference is what
        // showRefresh and hideRefresh later use.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                showRefresh();

            }

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }


        return super.onCreateOptionsMenu(inflater, menu, false);

    }


    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Example:
     * stored ALL_TRACKS checks repeat_mode_all, and any mode besides ONE_TRACK and ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {

                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {

                    menuItem.setChecked(true);

                }

            }

        }


        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {

                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {

                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:

                        id = R.id.repeat_mode_all;

                        break;

                    default:

                        break;

                }

                MenuItem menuItem = repeatMenu.findItem(id);

                if (menuItem != null) {

                    menuItem.setChecked(true);

                }

            }

        }


        return super.onPrepareOptionsMenu(menu);

    }


    /**
     * Handles the toolbar and submenu actions; handled stays false for the shuffle entries and for
     * repeat entries without a playlist, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;

                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;

                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            // Share text prefers what the service is playing; without a track it falls back to
            // this playlist's current item, and finally to the generic listening_to label.
            case R.id.share:

                String shareText = "";

                if (audioService != null && audioService.hasTrack() == true) {

                    String title = audioService.getNowPlayingText();

                    // A title equal to R.string.no_track counts as no title. Example: now playing
                    // "Song" with a shareable item gives listening_to("Song"), a space and the
                    // item URI.
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {

                        shareText = getString(R.string.listening_to, title);

                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUrl()) {

                        if (shareText.length() > 0) {

                            shareText = shareText + " ";

                        }

                        shareText = shareText + audioItem.uri;

                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // buildShareText already wraps its result in listening_to, and returns an
                    // empty string when the item has neither title nor URI.
                    shareText = buildShareText(playlist.getCurrentItem());

                }


                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, AudioColors.getShareLabel(this, accentColor));

                }


                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sharingIntent);

                handled = true;

                break;

            // The scroll position is saved before the rebuild, so refreshPlaylistView can restore
            // it from preferences once the expanded playlist arrives.
            case R.id.refresh:

                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // Stop is sent to the service as an intent action.
            case R.id.stop:

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                }

                handled = true;

                break;

            default:

                break;

        }

        return handled ? true : super.onOptionsItemSelected(item);

    }


    /**
     * The guard most UI updates depend on: true only when a service reference exists and its
     * playlist matches this screen's by isSameAs.
     */
    private boolean isPlayingPlaylist() {

        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

    }


    /**
     * The item id of each entry is the row position and the group id is the action code, both read
     * back in onContextItemSelected; the menu is only built for valid indices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }


            // The ringtone entry also needs telephony, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            }

            if (notificationEnabled) {

                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            }

            if (alarmEnabled) {

                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (shareEnabled) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);

            }

        }

    }


    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, reported by
     * devices without telephony, returns false.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }


    /**
     * The row position comes back from the item id and the action from the group id; a position of
     * -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {

                // Groups 14 and 15 both play the chosen row.
                case 14:

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 15:

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case 11:

                    // download the track and start playing it once it is cached
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        // Only remote items that are not live streams are downloaded; any other
                        // item is ignored and the selection still counts as handled.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.sourceType.isLiveStream()) {

                            // The play request is wrapped in a PendingIntent handed over as the
                            // auto-play intent; a fresh NotificationIds.next() request code keeps
                            // each wrapper distinct, because PendingIntents that differ only in
                            // extras would otherwise match.
                            int requestId = NotificationIds.next();

                            Playlist pl = playlist;

                            String title = audioItem.title;

                            Intent playInt = new Intent("com.lannotra.suara.air.mp3.offline.audio.action.PLAY", null, this, AudioService.class);

                            playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", position);
                            playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

                            if (pl != null) {

                                playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_ID", pl.id);

                            }

                            playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio494044_PlaylistManager.getActionPrefix());

                            if (title != null && title.isEmpty() == false) {

                                playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.TITLE", title);

                            }

                            // A second PendingIntent with the manager's load request for the saved
                            // json file is nested as an extra, next to the playlist id and manager
                            // prefix.
                            Intent loadPlaylistIntent = Audio494044_PlaylistManager.createLoadIntent(this, "Audio494044_playlist.json");

                            playInt.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadPlaylistIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, requestId, playInt, 0);

                            if (intent != null) {

                                // A bound cache service gets the request directly; otherwise the
                                // same URI and auto-play intent go as a DOWNLOAD intent to
                                // AudioCacheService.
                                if (audioCacheService != null) {

                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);

                                } else {

                                    Intent downloadIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY_INTENT", intent);

                                    startService(downloadIntent);

                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }

                        }

                    }

                    return true;

                case 13:

                    // Cancelling only works through a bound cache service; with none the selection
                    // is handled without effect.
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            audioCacheService.cancelDownload(audioItem.uri);

                        }

                    }

                    return true;

                // Plain download without auto-play, again limited to remote items that are not
                // live streams.
                case 12:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.sourceType.isLiveStream()) {

                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri);

                            } else {

                                Intent downloadIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.AUTOPLAY", false);

                                startService(downloadIntent);

                            }

                        }

                    }

                    return true;

                // Removes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteFromCache(audioItem.uri);

                            } else {

                                Intent downloadIntent = new Intent("com.lannotra.suara.air.mp3.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lannotra.suara.air.mp3.offline.extra.FROM_URI", audioItem.uri);

                                startService(downloadIntent);

                            }

                        }

                    }

                    return true;

                // Pause and stop only apply to the row the service is currently playing from this
                // playlist; any other row is handled without effect.
                case 16:

                    boolean playPause = false;

                    if (audioService != null && playlist != null) {

                        if (playlist.isSameAs(audioService.getPlaylist())) {

                            if (playlist.isCurrentIndex(position)) {

                                playPause = true;

                            }

                        }

                    }

                    if (playPause) {

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);

                    }

                    return true;

                case 17:

                    boolean stop = false;

                    if (audioService != null && playlist != null) {

                        if (playlist.isSameAs(audioService.getPlaylist())) {

                            if (playlist.isCurrentIndex(position)) {

                                stop = true;

                            }

                        }

                    }

                    if (stop) {

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);

                    }

                    return true;

                // Rewinds to 0: the current row of this playlist seeks the player and clears saved
                // progress, another row only clears saved progress and needs a bound cache
                // service. The list is redrawn only if something changed.
                case 18:

                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.startPosition = 0;

                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {

                                audioCacheService.setProgress(playlist.getUrl(position), 0);

                            }

                            changed = true;

                        } else if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                            changed = true;

                        }

                        if (changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }

                    return true;

                // Stores the item and opens progress dialog 3; onPrepareDialog(3) chooses the
                // loader from pendingItem.
                case 6:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            audioItem.sourceType.isLiveStream();

                            pendingItem = audioItem;

                            showDialog(3);

                        }

                    }

                    return true;

                // Ringtone, notification and alarm share one flow: with system-settings write
                // access the storage permission is checked next, otherwise the user is first sent
                // to the write-settings screen and onActivityResult resumes the chain.
                case 1:

                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {

                            requestWritePermission(1, position);

                        } else {

                            requestWriteSettings(1, position);

                        }

                    }

                    break;

                case 2:

                    if (notificationEnabled) {

                        if (canWriteSettings()) {

                            requestWritePermission(2, position);

                        } else {

                            requestWriteSettings(2, position);

                        }

                    }

                    break;

                case 3:

                    if (alarmEnabled) {

                        if (canWriteSettings()) {

                            requestWritePermission(3, position);

                        } else {

                            requestWriteSettings(3, position);

                        }

                    }

                    break;

                case 4:

                    if (shareEnabled) {

                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {

                                String shareText = buildShareText(audioItem);

                                if (shareText.length() == 0) {

                                    shareText = getString(R.string.listening_to, AudioColors.getShareLabel(this, accentColor));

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

                default:

                    return super.onContextItemSelected(item);

            }

            // Groups 1 to 4 break out of the switch and end here as handled.
            return true;

        }

        return super.onContextItemSelected(item);

    }


    // Updates the cache state of every playlist item to match the cache files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on the UI thread after doInBackground; a true result redraws the whole list, unless
         * the task was cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {

            boolean changed = (Boolean) result;

            if (isCancelled() == false) {

                if (changed) {

                    if (recyclerView != null) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    }

                }

            }

        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs off the UI thread and reads playlist, audioService and audioCacheService directly;
         * the result tells whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean cacheChange = false;

            // Without a playlist or a cache service there is nothing to compare, and false is
            // returned.
            if (playlist != null && audioCacheService != null) {

                boolean cachingEnabled = CacheSettings.isCachingEnabled();

                boolean cacheOnStart = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    // live tells whether the service plays this playlist; when not, current is
                    // AudioItem.empty(), so no row is treated as the current one.
                    boolean live = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem current = live ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        // Checked per row, so the cancel in onStop stops the loop early and
                        // onPostExecute drops the partial result.
                        if (isCancelled()) {

                            break;

                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null)  {

                            String key = item.uri;

                            boolean isCurrent = item.isSameTrack(current);

                            if (audioCacheService.isTracked(key)) {

                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                if (cacheItem.saved) {

                                    // A file only counts as existing when caching is enabled and
                                    // the entry has a non-empty path, so with caching switched off
                                    // every saved entry is marked unsaved.
                                    boolean fileExists = cachingEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists == false) {

                                        audioCacheService.setSaved(key, false);

                                        cacheChange = true;

                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED entry becomes saved if its file is there and
                                    // falls back to NONE otherwise; either way the list changed.
                                    boolean fileExists = cachingEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists == true) {

                                        audioCacheService.setSaved(key, true);

                                    } else {

                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);

                                    }

                                    cacheChange = true;

                                }

                                // Example: a QUEUED entry with auto-download on is downloaded if
                                // remote and not live; a PLAYING or STREAMING entry that is not
                                // the service's current track is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheOnStart == true && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isRemote() && item.sourceType.isLiveStream() == false) {

                                        audioCacheService.download(item.uri);

                                    }

                                } else {

                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                        if (live == false || isCurrent == false) {

                                            audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);

                                            cacheChange = true;

                                        }

                                    }

                                }

                            }

                            // The service's current row is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves it
                            // untouched.
                            if (live == true && isCurrent == true) {

                                if (audioService.isPlaying()) {

                                    boolean streaming = audioService.isStreaming();

                                    if (streaming == true) {

                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);

                                    } else {

                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);

                                    }

                                    cacheChange = true;

                                } else if (audioService.isPaused()) {

                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);

                                    cacheChange = true;

                                }

                            }

                        }

                    }

                } else {

                    // Without a player only the saved and downloaded file checks run; play states
                    // are left as they are.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {

                            break;

                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String key = item.uri;

                            if (audioCacheService.isTracked(key)) {

                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                if (cacheItem.saved) {

                                    boolean fileExists = cachingEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists == false) {

                                        audioCacheService.setSaved(key, false);

                                        cacheChange = true;

                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = cachingEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileExists == true) {

                                        audioCacheService.setSaved(key, true);

                                    } else {

                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);

                                    }

                                    cacheChange = true;

                                }

                            }

                        }

                    }

                }

            }

            return cacheChange;

        }

    }


    /**
     * Records the pending request, then acts at once when storage writing is already granted, or
     * asks for the permission, showing the rationale dialog first when the platform asks for one.
     */
    private void requestWritePermission(int requestCode, int position) {

        pendingType = requestCode;

        pendingTrack = position;

        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (perm != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case Dialog.BUTTON_POSITIVE:

                                // The request code is pendingType, so onRequestPermissionsResult
                                // maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio494044.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);

                                break;

                            case Dialog.BUTTON_NEGATIVE:

                                pendingType = -1;
                                pendingTrack = -1;

                                break;

                            default:

                                pendingType = -1;
                                pendingTrack = -1;

                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingType = -1;
                        pendingTrack = -1;

                    }

                });

            }

            else {

                // Asked directly without a rationale; the answer arrives in
                // onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }

        }

        else {

            // Permission already held: codes 1, 2 and 3 map to the RingtoneManager ringtone,
            // notification and alarm types, and the pending state is cleared since nothing waits.
            switch (requestCode) {

                case 1:

                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    setRingtone(position, RingtoneManager.TYPE_ALARM);

                    break;

                default:

                    break;

            }

            pendingType = -1;
            pendingTrack = -1;

        }

    }


    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

    }


    /**
     * Completes a storage permission request for codes 1 to 3 using the remembered pendingTrack;
     * the pending state is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // Only a grant applies the sound; an empty result array, as from an interrupted
                // request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);

                }

                break;

            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        pendingType = -1;
        pendingTrack = -1;

    }


    /**
     * Explains why system-settings write access is needed and, on OK, opens the system screen for
     * this package with request code 50; any other answer drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {

        pendingType = requestCode;

        pendingTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case Dialog.BUTTON_POSITIVE:

                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        settingsIntent.setData(Uri.parse("package:com.lannotra.suara.air.mp3.offline"));

                        startActivityForResult(settingsIntent, 50);

                        break;

                    case Dialog.BUTTON_NEGATIVE:

                        pendingType = -1;

                        pendingTrack = -1;

                        break;

                    default:

                        pendingType = -1;

                        pendingTrack = -1;

                        break;

                }

            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingType = -1;

                pendingTrack = -1;

            }

        });

    }


    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);

        }

        return true;

    }


    /**
     * Returning from the write-settings screen: with access granted the pending action continues
     * to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:

                if (canWriteSettings()) {

                    if (pendingType != -1 && pendingTrack != -1) {

                        requestWritePermission(pendingType, pendingTrack);

                    }

                }

                else {

                    pendingType = -1;
                    pendingTrack = -1;

                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Takes a loader's result, clears the running task and pending item at once, and posts the
     * dialog work to the handler so the views are touched on the UI thread whichever thread calls
     * it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        this.currentTask = null;

        this.pendingItem = null;


        if (this.handler != null) {

            this.handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Closes and discards the progress dialog before the info dialog opens.
                    removeDialog(3);

                    // Metadata other than the empty instance adds the song title and a listener
                    // summary. Example: item "Radio" with song "Tune" gives "Radio", two line
                    // separators, then "Tune"; an empty song title leaves just "Radio".
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {

                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();

                        }

                        else {

                            trackInfoTitle = item.title;

                        }

                        // Five lines: online or offline by a non-zero streamStatus, current and
                        // unique listeners, peak, max and bitrate, joined with the platform line
                        // separator.
                        String streamStatistics = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = streamStatistics;

                    }

                    else {

                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";

                    }

                    // Artist, album and year are emptied, so their sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) reaches onPrepareDialog, which copies the fields just set into
                    // the views.
                    showDialog(2);

                    isNewTrackInfo(item.uri);

                }

            });

        }

    }


    /**
     * False for a null source and for the value in lastBadHtml; any other URI gets a remote fetch.
     */
    private boolean isNewTrackInfo(String source) {

        return source != null && !source.equals(this.lastBadHtml);

    }


    // Keeps the service playlist and its current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist pl) {

        // Only works with a service reference and a non-null playlist; the callers have already
        // put pl into the playlist field.
        if (audioService != null && pl != null) {

            Playlist svcPlaylist = audioService.getPlaylist();

            // With no service playlist the new one is simply handed over below.
            if (svcPlaylist != null) {

                Playlist.checkState();

                // If the service holds something other than this screen's playlist and pl is not
                // the same list either, the service keeps its own playlist untouched.
                if (svcPlaylist.isEqualTo(playlist) == false) {

                    if (svcPlaylist.isSameAs(pl) == false) {

                        return;

                    }

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the played item is looked up in pl by item, then by URI.
                    // Example: service index -1 while playing a track found at position 6 of pl
                    // sets pl's index to 6.
                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem()) == false) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = pl.indexOf(currentItem);

                            if (index == -1) {

                                index = pl.indexOfUrl(currentItem.uri);

                            }

                        }

                        else {

                            index = -1;

                        }

                    }

                    // An index of -1 or out of range leaves pl's current index as it was.
                    if (pl.isValidIndex(index) == true) {

                        pl.setCurrentIndex(index);

                    }

                }

                // pl takes the service's playback state, so savePosition later stores that state's
                // name.
                pl.playerState = audioService.getState();

            }

            // startPosition is zeroed here, while auto-resume is left as the service has it.
            audioService.setPlaylist(pl);

            audioService.startPosition = 0;

        }

    }


    /**
     * Mirrors player broadcasts into the control bar; every broadcast is ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingPlaylist() == false) {

                return;

            }

            if ("com.lannotra.suara.air.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.STATE");

                intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; valueOf throws on any
                // other string and on null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {

                    // Preparing shows the coming title and the pause button and resets the bar to
                    // 0:00.
                    case Preparing:

                        if (audioService != null) {

                            String title = audioService.getNowPlayingText();

                            setTrackTitle(title);

                        }

                        setPlayPauseVisible(true);

                        stopBlink();

                        if (seekBar != null) {

                            seekBar.setProgress(0);

                        }

                        setTimeCurrent("0:00");

                        break;

                    // Stopped resets the bar and shows play; the title is cleared unless it
                    // already reads no_track.
                    case Stopped:

                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);

                        }

                        setTimeCurrent("0:00");

                        setPlayPauseVisible(false);

                        stopBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            setTrackTitle("");

                        }

                        break;

                    // Playing rebinds the whole bar, which also restarts the one-second position
                    // updates.
                    case Playing:

                        bindPlayerUi();

                        setPlayPauseVisible(true);

                        stopBlink();

                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:

                        setPlayPauseVisible(false);

                        if (blinkTimer != null) {

                            blinkTimer.start();

                        }

                        break;

                    default:

                        break;

                }

                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {

                // Seek position updates only land while a seek bar is bound; the time text follows
                // the same value.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.lannotra.suara.air.mp3.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormat.format(position));

                }
            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.NOW_PLAYING_TEXT");

                // An empty text turns into no_track; text arriving while the service is stopped
                // clears the title, unless the title already reads no_track, in which case the
                // incoming text replaces it.
                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                    text = "";

                }

                setTrackTitle(text);

            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lannotra.suara.air.mp3.offline.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title; a missing message changes nothing.
                String error = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.extra.ERROR_MESSAGE");

                if (error != null) {

                    setTrackTitle(error);

                }

            }

        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lannotra.suara.air.mp3.offline.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }


    /**
     * Receives playlist manager results: loaded and expanded playlists replace this screen's
     * playlist and are synced into the service, a missing saved playlist triggers expansion, and
     * expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                AudioService service = audioService;

                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or holds one matching this screen's old playlist. It only hands
                // the new list over; no play request is sent.
                boolean autoPlay = !(service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's result sits in the same static slot that expandPlaylist and
                // savePlaylist write to; a null slot leaves everything unchanged.
                Playlist pl = Audio494044_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    playlist = pl;

                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded playlist again right away; the expanded branch skips this
                    // because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (autoPlay) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                    // Rebinding after the swap lets isPlayingPlaylist compare against the new
                    // list, and a service paused on it restarts the blink.
                    bindPlayerUi();

                    if (audioService != null) {

                        if (isPlayingPlaylist()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                                if (blinkTimer != null) {

                                    blinkTimer.start();

                                }

                            }

                        }

                    }

                }

            }

            else if ("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be used, so a full expansion starts, which also shows
                // the spinner.
                expandPlaylist();

            } else if ("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                AudioService service = audioService;

                boolean autoPlay = !(service == null || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio494044_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                }

                // The spinner stops whether or not a playlist arrived.
                hideRefresh();

            } else if ("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // the other errors change nothing here.
                String value = intent.getStringExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.STATUS");

                if (value != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {

                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            hideRefresh();

                            break;

                        case ERROR_SAVING:

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }


    /**
     * Sends the manager a LOAD request for "Audio494044_playlist.json" with maxAge as the
     * MAX_AGE_MILLISECS limit; the replies this screen listens for are PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistAfter(long maxAge) {

        Intent intent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.action.LOAD", null, this, Audio494044_PlaylistManager.class);

        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio494044_playlist.json");

        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);

    }


    /**
     * Publishes the current playlist in the manager's static slot, then sends SAVE for the json
     * file; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.lannotra.suara.air.mp3.offline.Audio494044.PlaylistManager.action.SAVE", null, this, Audio494044_PlaylistManager.class);

        intent.putExtra("com.lannotra.suara.air.mp3.offline.PlaylistManager.extra.FILENAME", "Audio494044_playlist.json");

        Audio494044_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }


    /**
     * Syncs the control bar with the service: a service on this playlist fills seek bar, title,
     * times and buttons and attaches the seek listener; anything else resets the bar to the
     * no-track state.
     */
    private void bindPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist() == true) {

                int currentPosition, totalDuration;

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The maximum is set before the progress, because ProgressBar clamps progress
                    // to the current maximum.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when no title view is cached or the status is
                    // missing or no_track, so an error or other title shown earlier survives a
                    // rebind.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());

                    }

                    currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);

                        setTimeCurrent(TimeFormat.format(currentPosition));

                    }

                    else {

                        seekBar.setProgress(0);

                        setTimeCurrent("0:00");

                    }

                    totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {

                        setTimeTotal(TimeFormat.format(totalDuration));

                    }

                    else {

                        setTimeTotal("0:00");

                    }

                    // Starts the one-second progress loop only while playing; progressUpdater
                    // keeps it going by itself.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);

                    }

                }

                else {

                    seekBar.setProgress(0);

                }

                // A new listener is attached on every bind; only user drags seek the player, and
                // only while the service still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        if (fromUser) {

                            if (audioService != null) {

                                if (isPlayingPlaylist()) {

                                    audioService.seekTo(progress);

                                }

                                setTimeCurrent(TimeFormat.format(progress));

                            }

                        }

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }

                });

                // Shows pause while playing, otherwise play.
                setPlayPauseVisible(audioService.isPlaying());

            }

            else {

                // Disabled bar with zero times, the no_track title, no blink and a redrawn list.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setTimeCurrent("0:00");

                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            }

        }

    }


    /**
     * Creates the managed dialogs: 2 is the track info view and 3 the indeterminate progress shown
     * while info loads; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        ProgressDialog progressDialog;

        AlertDialog.Builder builder;

        switch (id) {

            case 2:

                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState reach this dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;

                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;

                    }

                });

                dialog = builder.create();

                break;

            case 3:

                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the loader and discards the dialog, but
                // only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (currentTask != null) {

                            currentTask.cancel(true);

                            currentTask = null;

                            pendingItem = null;

                            removeDialog(3);

                        }

                    }

                });

                dialog = progressDialog;

                break;

            default:

                dialog = super.onCreateDialog(id);

                break;

        }

        return dialog;

    }


    /**
     * Dialog 2 copies the saved fields into its views; dialog 3 starts the matching loader for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section below shows its heading, divider and text only when its field is
            // non-empty, and hides all three otherwise; a missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        textView.setText(trackInfoTitle);

                    } else {

                        textView.setText(getString(R.string.track_has_no_title));

                    }

                }


                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeader != null) {

                        artistHeader.setVisibility(View.VISIBLE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (artistHeader != null) {

                        artistHeader.setVisibility(View.GONE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }


                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeader != null) {

                        albumHeader.setVisibility(View.VISIBLE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoAlbum);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (albumHeader != null) {

                        albumHeader.setVisibility(View.GONE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }


                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeader != null) {

                        yearHeader.setVisibility(View.VISIBLE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoYear);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (yearHeader != null) {

                        yearHeader.setVisibility(View.GONE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }


                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeader != null) {

                        shoutcastHeader.setVisibility(View.VISIBLE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoShoutcast);

                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (shoutcastHeader != null) {

                        shoutcastHeader.setVisibility(View.GONE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }


                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeader != null) {

                        descriptionHeader.setVisibility(View.VISIBLE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the scroll view
                        // has laid out the new text; without a description no scroll is restored.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {

                            scroller.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scroller.scrollTo(0, trackInfoScrollY);

                                }

                            });

                        }

                    }

                } else {

                    if (descriptionHeader != null) {

                        descriptionHeader.setVisibility(View.GONE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

            }

        }

        else if (id == 3) {

            // Loader choice: live streams fetch remote stream info unless the URI is lastBadHtml,
            // assets read their file descriptor, and other items load remote metadata. With no
            // pending item, the unable-to-get-info task is posted.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.sourceType.isLiveStream()) {

                    if (isNewTrackInfo(item.uri)) {

                        pendingItem = item;

                        Audio494044TrackLoadCallback listener = new Audio494044TrackLoadCallback(this, item);

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                        currentTask = task;

                        task.execute(new String[] {item.uri});

                    } else {

                        // Shows the info straight away with empty metadata, so only the title and
                        // description appear.
                        showTrackInfo(item, TrackMetadata.empty());

                    }

                }

                else {

                    pendingItem = item;

                    Audio494044MetadataUpdateCallback listener = new Audio494044MetadataUpdateCallback(this, item);

                    if (item.isAsset()) {

                        AssetInfoLoader task = new AssetInfoLoader(listener);

                        currentTask = task;

                        try {

                            String path = item.uri;

                            // Asset paths get the playlist folder as prefix when it is set.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                            // folder leaves "a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] {afd});

                        } catch (IOException ie) {

                            // A missing asset clears the loader state and posts
                            // Audio494044ShowTrackInfoTask for the item.
                            ie.printStackTrace();

                            currentTask = null;

                            pendingItem = null;

                            if (this.handler != null) {

                                this.handler.post(new Audio494044ShowTrackInfoTask(this, item));

                            }

                        }

                    }

                    else {

                        RemoteInfoLoader task = new RemoteInfoLoader(listener);

                        currentTask = task;

                        task.execute(new String[] {item.uri});

                    }

                }

            } else {

                if (this.handler != null) {

                    this.handler.post(new Audio494044UnableToGetInfoTask(this));

                }

            }

        }

    }


    /**
     * Checks storage, playlist, item and type rules, then hands the item, folder and type to
     * SetRingtoneService; any failed check shows a toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = null;

                // An out-of-range position counts as no item.
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {

                    // Live streams cannot be set as sounds; the message names the requested type
                    // through getTypeLabel.
                    if (item.sourceType.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;

                    }

                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds pass on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;

                    }

                    Intent service = new Intent(this, SetRingtoneService.class);

                    service.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_ITEM", item);

                    service.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    service.putExtra("com.lannotra.suara.air.mp3.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(service);

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Maps the three RingtoneManager types to labels; any other value throws, and the callers here
     * only pass those three.
     */
    private String getTypeLabel(int ringtoneType) {

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:

                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:

                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:

                return getString(R.string.alarm_sound);

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

    }


    /**
     * Builds "title (artist, album, year)" with only the parts present, adds a shareable URI and
     * wraps the result in listening_to; an item without a title falls back to its URI.
     */
    private String buildShareText(AudioItem item) {

        String shareText = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "T", artist "A", no album and year "2" give "T (A, 2)"; album "B"
                // alone gives "T (B)"; no extra parts leave "T".
                if (hasArtist == true || hasAlbum == true || hasYear == true) {

                    shareText = title + " (";

                    if (hasArtist == true) {

                        shareText += artist;

                        if (hasAlbum == true) {

                            shareText += ", " + album;

                        }

                        if (hasYear == true) {

                            shareText += ", " + year;

                        }

                    } else if (hasAlbum == true) {

                        shareText += album;

                        if (hasYear == true) {

                            shareText += ", " + year;

                        }

                    } else if (hasYear == true) {

                        shareText += year;

                    }

                    shareText += ")";

                } else {

                    shareText = title;

                }


                // The URI is appended only when the item reports a shareable URL.
                if (item.hasShareableUrl() == true) {

                    if (shareText.length() > 0) {

                        shareText += " ";

                    }

                    shareText += item.uri;

                }

            } else {

                String uri = item.uri;

                if (uri != null && uri.length() > 0) {

                    shareText = item.uri;

                }

            }

        }

        // An empty result is returned unwrapped, so callers can substitute their own fallback
        // text.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;

    }


    /**
     * Routes the control bar buttons: play and pause act on the service, prev and next either
     * drive the service or only move the list selection, and the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.lannotra.suara.air.mp3.offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);

                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                }

            } else if (viewId == R.id.prev) {

                // prev and next only reach the player when it plays this playlist; otherwise they
                // move this playlist's current index and redraw the list without starting
                // playback.
                boolean live = isPlayingPlaylist();

                if (live) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);

                }

                else {

                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                }

            } else if (viewId == R.id.next) {

                boolean live = isPlayingPlaylist();

                if (live) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                }

                else {

                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                }

            } else if (viewId == R.id.indicator_shuffle) {

                // The toggle reads the stored mode, not the playlist's, to pick between SEQUENTIAL
                // and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (viewId == R.id.indicator_repeat) {

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    default:

                        break;

                }

            }

        }

    }


    /**
     * Shows the spinner in the refresh item if it exists; otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void showRefresh() {

        if (refreshMenuItem != null) {

            refreshMenuItem.setActionView(R.layout.refresh_progress);

            startProgressWhenReady = false;

        } else {

            startProgressWhenReady = true;

        }

    }


    void hideRefresh() {

        if (refreshMenuItem != null) {

            refreshMenuItem.setActionView(null);

        }

        startProgressWhenReady = false;

    }


    /**
     * Exactly one button is visible: pause only when playing is true and the service plays this
     * playlist, play in every other case.
     */
    private void setPlayPauseVisible(boolean playing) {

        boolean live = playing && isPlayingPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            if (live) {

                playButton.setVisibility(View.GONE);

            }

            else {

                playButton.setVisibility(View.VISIBLE);

            }

        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            if (live) {

                pauseButton.setVisibility(View.VISIBLE);

            }

            else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }


    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in accentTint; SHUFFLE keeps the
     * current icon and switches to toolbarTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {

            switch (shuffleMode) {

                case SEQUENTIAL:

                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:

                    indicatorShuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }


    /**
     * OFF uses the repeat icon in accentTint; ONE_TRACK swaps in the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in toolbarTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {

            switch (repeatMode) {

                case OFF:

                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:

                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    indicatorRepeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    indicatorRepeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }


    @Override
    protected void onUserLeaveHint() {

    }


    /**
     * Created lazily by showToast and reused for later messages.
     */
    private Toast toast = null;


}

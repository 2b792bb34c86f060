/*
 * Runs the playlist screen for one audio section. It gets a Playlist in one of two ways: built
 * straight from string-array resources, or, when the tracks are expandable, from
 * Audio263653_PlaylistManager through LOAD, SAVE and EXPAND intents. The list is shown in a
 * RecyclerView through PlaylistAdapter, and play, pause, stop, next and previous requests go to
 * AudioService as intents. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop undoes all of these. State comes back through
 * AudioServiceReceiver, which updates the seek bar, title and buttons, and
 * PlaylistManagerReceiver, which swaps in a loaded or expanded playlist. Shuffle and repeat
 * choices persist in a named preferences file and are copied onto both the local and the service
 * playlist.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Dialog;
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

/** An activity for playing an audio playlist. */
public class Audio263653 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /** An object to help get parent activity names. */
    private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();

    /**
     * Created in onCreate before any playlist is assigned. The layout manager reports the first
     * fully visible row to savePlaybackState, and refreshAdapter scrolls back to that row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** The audio playlist. */
    private Playlist playlist;

    /**
     * The sentinel -1 means the theme id has not been resolved yet. onCreate fills it from
     * AppResources.getThemeId, and it is passed to AppResources.getAppName when a share falls back
     * to naming the app.
     */
    int themeColor = -1;

    /**
     * Switches for the context-menu entries and the share action. onCreateItemContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the same switch again
     * before acting. All start as true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * can expand the refresh item later. showRefreshAction and hideRefreshAction clear it, and it
     * is carried across recreation in the saved instance state.
     */
    private boolean startProgressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. onCreate sets it to true
     * for an expandable track set, and it is also saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh item only while the menu keeps it, and is null otherwise. While it is
     * null, showRefreshAction defers its work through startProgressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * The bound playback service, taken from the binder in onServiceConnected and dropped in
     * onDestroy. serviceBound records a completed connection. serviceBinding records that
     * bindService was called and is only cleared in onStop, which uses it to decide whether to
     * unbind.
     */
    private AudioService playerService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Both start at the same value and are replaced by applyThemeColors. activeColor tints the
     * transport controls and a shuffle or repeat indicator whose mode is on. inactiveColor tints
     * an indicator whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private CacheConnection cache;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text written to the title line through setTrackTitle. It is saved across
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting on a permission prompt or the system write-settings screen. A value of -1 means
     * nothing is pending. onRequestPermissionsResult resets both whatever the outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int displayRotation = -1;
    /**
     * Background colour taken from the toolbar swatch and applied to the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * A new task is started each time the cache service connects, and onStop cancels the running
     * one.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;

    /** The toast to use when displaying messages to the user. */
    private Toast toast = null;

    /** A handler that the worker thread can use to affect the main thread. */
    private final Handler handler = new Handler();

    /**
     * Lazily looked-up views. titleView and seekBar are nulled in onStop, and titleView also in
     * playTrack, which forces a fresh lookup. A null titleView also lets updateSeekBar write the
     * service's track title again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /** True while the cache service is connected. */
    private boolean cacheBound;

    /** Cache service that will cache the podcast item. */
    private AudioCacheService cacheService;

    /** Keep track of whether we blink the current time indicator. */
    private boolean blinkVisible = false;

    /** A timer that blinks the current time. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each blinker tick. It applies blinkVisible and then flips it, so the time
            // text alternates between hidden and shown. Starting from false, the first tick hides
            // it and the second shows it. Before currentTimeView has been looked up, a tick does
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The item whose info is being loaded.  Set to null when done. */
    AudioItem pendingItem;

    /** True if the dialog is showing. */
    boolean showingTrackInfo;

    /** The task that gets the track info. */
    TrackInfoLoader pendingTask;

    /** The last html meta-data we were unable to get the track info for, or null if none. */
    volatile String lastBadHtml;

    /** The scroll position of the track info dialog. */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog, filled by setTrackInfo and read by onPrepareDialog for
     * dialog 2; a null or empty value hides that section. These fields are written to the instance
     * state and restored in onCreate, so a recreated dialog shows the same details.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;

    /**
     * Whether the track arrays must go through the playlist manager. It is set in onCreate or
     * restored from saved state, and onRestart and onStop use it to decide whether to reload or
     * save the playlist.
     */
    private boolean playlistExpandable;
    private boolean freshStart;
    private boolean retainingConfig;
    /**
     * The content view of dialog 2, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoDialogView;

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position on every run. A value of -1 from getPosition means there
            // is no position yet, and the time shows 0:00.
            if (playerService != null) {
                if (seekBar != null) {
                    int seekPosition = playerService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Reposts itself one second later only while playing, so pausing or stopping
                    // ends the loop. updateSeekBar posts it again when a playing track is seen.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Service connection listener for the playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays true after the connection completes, because onStop checks it
            // to decide whether to unbind.
            serviceBound = true;
            // Fills the seek bar, times, title and transport buttons now that the service can be
            // queried.
            updateSeekBar();

            // If the service was already paused when the screen attaches, the current time starts
            // blinking, the same as the Paused broadcast does later.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (playerService != null) {
                    // If there's a playlist active in the service, use it
                    Playlist playlistInUse = playerService.getPlaylist();

                    // A non-empty service playlist that is a different list is left alone, so
                    // playback started elsewhere continues. Only a null or empty service playlist
                    // is replaced in the branch below.
                    if (playlistInUse != null && playlistInUse.size() != 0) {
                        // When both lists are the same, the screen adopts the service's own
                        // Playlist object, so the rows show that list's current index and state.
                        // The service is told to start from index 0 and not to auto-play when
                        // ready.
                        if (playlist.isSameAs(playlistInUse)) {
                            playlist = playlistInUse;
                            playerService.startIndex = 0;
                            playerService.setPlayOnReady(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(playlistInUse);
                            }
                        }
                    } else {
                        // No playlist in the service, so set the currently selected one
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        playerService.setPlayOnReady(false);
                    }

                    // Pairs with refreshAdapter: whichever of the two first sees both a playlist
                    // and a bound service plays track 0 under the same test, then clears
                    // freshStart so it happens only once.
                    if (freshStart) {
                        // For example: a stopped service starts track 0, and a service paused on
                        // another list also starts track 0. A service paused on this same list
                        // stays paused, and a playing service is left untouched.
                        if (playerService.isStopped() ||
                            (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()))) {
                            playTrack(0);
                        }
                        freshStart = false;
                    }
                }
            }

            // The indicators are refreshed after the playlist handling, from the stored
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /** Service connection listener for the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before CacheSyncTask walks
            // the playlist against it.
            cacheService.requestFile("Audio263653_cache.dat");
            // The activity reference is set before execute because doInBackground reads it
            // immediately.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio263653.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache reference is dropped together with the connection it depends on.
            cache = null;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Positions below zero, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            // Analytics name and title are computed but not sent
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Each entry's item id is the row position, and its group id names the action:
                    // 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
                    // reads both back. The info entry is offered only when the item exists;
                    // otherwise the header falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony, and hasTelephony treats a missing
                // TelephonyManager as telephony present.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Make sure we're using the currently-selected playlist before starting
                if (playerService != null) {
                    // Pressing play installs this screen's playlist in the service before asking
                    // it to play. The track index is the playlist's current index, or 0 when there
                    // is no playlist. PLAYER_TYPE 0 is the same value onStart sends when binding.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list, previous and next go through the service.
                // Otherwise they only move the local playlist's cursor and redraw the rows,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getPrevAction(), null, this,
                            playerService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Tell the data set that we changed, to redraw the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Tell the data set that we changed, to redraw the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle. Any mode other than SEQUENTIAL counts as
                // on, so a tap turns it off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF. For example, a tap while repeating the current song switches to repeating
                // all songs and shows that toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position placed there by onCreateItemContextMenu. A value of -1
        // means no row and skips every group.
        int position = item.getItemId();

        if (position != -1) {
            // Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 are further
            // per-track actions, dispatched the same way by position. Every matched group reports
            // the item as handled, even when its guards stop it from acting.
            switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Stores the item and opens progress dialog 3. onPrepareDialog for id 3
                        // then starts the metadata lookup for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                handled = true;
                break;

            case 1:
                if (this.ringtoneEnabled) {
                    // Sound actions need the system write-settings permission first. Without it
                    // the user is sent to the settings screen, and onActivityResult continues with
                    // the storage permission.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }

                handled = true;

                break;

            case 2:

                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }

                handled = true;
                break;

            case 3:

                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }

                handled = true;
                break;

            case 4:

                if (this.shareEnabled) {
                    Intent sendIntent = null;

                    // Build the string to share using the selected item in the playlist
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String shareString = describeItem(audioItem);

                            // If there is nothing to describe, share the app itself
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppResources.getAppName(this, themeColor));
                            }

                            // The share text goes out as a plain-text ACTION_SEND intent. When no
                            // item or playlist is found, only the error toast appears and nothing
                            // is started.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                handled = true;
                break;

            // Groups 14 and 15 both select and play the row through playTrack.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Download with autoplay. It is skipped for items that are not downloadable or are
            // live streams. With the cache service bound the request is a direct call; otherwise a
            // DOWNLOAD intent starts AudioCacheService with the URI and AUTOPLAY true.
            case 11:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri,
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }

                handled = true;
                break;

            // The same as group 11, but with AUTOPLAY false, so the file is only fetched.
            case 12:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri,
                                            false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }

                handled = true;
                break;

            case 16:

                // Pause here, and stop in group 17, act only when the row is the current track of
                // the list the service is playing. For any other row the menu item is consumed
                // with no effect.
                if (playerService != null && playlist != null) {
                    if (playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        playerService.startIndex = 0;
                        playerService.setPlayOnReady(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;

            case 17:

                if (playerService != null && playlist != null) {
                    if (playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        playerService.startIndex = 0;
                        playerService.setPlayOnReady(false);

                        Intent intent = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;

            // Restart. For the current track of the playing list, the service seeks to 0 and the
            // cache progress is cleared. For another row only the cache progress is cleared, which
            // needs the bound cache service. The rows are redrawn only if something changed.
            case 18:

                if (playerService != null && playlist != null) {
                    boolean changed;

                    if (playlist.isSameAs(playerService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        // Restart the current track from the beginning
                        playerService.startIndex = 0;
                        playerService.setPlayOnReady(false);
                        playerService.seekTo(0);

                        if (this.cacheService != null) {
                            cacheService.setProgress(playlist.indexOf(position), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        cacheService.setProgress(playlist.indexOf(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        // Tell the data set that we changed, to redraw the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;

            // Deletes the cached file: directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService.
            case 19:

                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;

            // Cancelling a download only works through the bound cache service; while it is
            // unbound, the item is consumed silently.
            case 13:

                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                handled = true;
                break;

            default:
                break;
            }
        }

        // Unknown groups and a -1 position fall through to the base activity.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio263653_activity_title);

        // Inflates the transport controls into the stub, and hides the stub if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // rather than being renamed.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached because updateTransportButtons toggles their visibility. The
        // other buttons only need this activity as their click listener, and onClick dispatches on
        // the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes cannot change its own size, so it
        // can skip re-measuring when the list is redrawn.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getThemeId(this);
        }

        boolean showingDialog = false;

        // Restore previous values for the recreation of the dialog
        if (savedInstanceState != null) {
            // Restores the track-info dialog state. showingDialog also becomes true when a lookup
            // was in progress, and onCreate then uses it to choose the maximum age passed to
            // loadPlaylist.
            showingDialog = this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // These key strings must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(this.statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start from a fresh state if not relaunched from previous state.
        this.freshStart = savedInstanceState == null;

        // When the playlist manager is idle, an expandable track set is loaded through the
        // manager; otherwise the playlist is built directly from the string arrays. When the
        // manager is busy, its broadcast delivers the playlist later.
        if (!Audio263653_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio263653_track_types,
                    R.array.Audio263653_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without waiting for a fresh copy while a dialog is showing; otherwise accept a day-old copy
                loadPlaylist(showingTrackInfo || showingDialog ? 0L
                        : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio263653/playlist_745790_495624_263653";
                // Built from the files, titles, descriptions and types arrays. The key, expansion
                // type and owner class are the same ones expandPlaylist sets, and the shuffle and
                // repeat modes come from the stored preferences.
                Playlist.PlaylistBuilder tracksBuilder = builder.loadResources(
                        this, R.array.Audio263653_track_files,
                        R.array.Audio263653_track_titles,
                        R.array.Audio263653_track_descriptions,
                        R.array.Audio263653_track_types);
                tracksBuilder.expansionType = Playlist.ExpansionType.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();

                // If the service is already bound, refreshAdapter may start track 0 at once;
                // otherwise onServiceConnected does.
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still records whether the list is
            // expandable and keeps the refresh item for it. After recreation these values come
            // from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio263653_track_types,
                        R.array.Audio263653_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh action is expanded only while an expansion, not a plain load, is under
            // way.
            if (Audio263653_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Applies default colours from the toolbar theme; onToolbarSwatchReady applies the swatch
        // colour later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon; when sharing is hidden it is
        // removed from the menu.
        if (this.shareMenuVisible) {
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

        // The refresh item reference is kept only when the refresh action is wanted. A refresh
        // request made before the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Clean up resources
        super.onDestroy();

        // Cancels any running track-info lookup, then drops the pending item and the service
        // reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        this.pendingItem = null;

        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
        // Repeat choices from the options submenu need a playlist and show no toast. Shuffle
        // choices apply even without a playlist and are not marked handled, so the base class also
        // receives them.
        case R.id.repeat_mode_off:

            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:

            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:

            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.share:

            // Build the string to share using the current track
            String shareString;
            Intent sendIntent;

            // With a track loaded, the text is built from the service. Its title is used unless it
            // is empty or equals no_track, and the item's URI follows after a space if the item
            // allows it. For example, title T with a visible URI U gives the listening_to text for
            // T, then a space, then U.
            if (this.playerService != null && playerService.hasTrack()) {
                shareString = "";

                String track = playerService.getTrackTitle();

                if (track != null) {
                    if (track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, track);
                        }
                    }
                }

                audioItem = playerService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isUriVisible()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }

                        shareString = shareString + audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track, the playlist's current row is described instead.
                shareString = describeItem(this.playlist.getCurrentItem());
            } else {
                shareString = "";
            }

            // If none of the above yet, share the app itself
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                        AppResources.getAppName(this, themeColor));
            }

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.stop:
            if (this.playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this,
                        playerService.getClass()));
            }

            handled = true;
            break;

        case R.id.refresh:
            // Refresh saves the scroll position and player state before asking the manager to
            // expand again.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        // Ids not handled above reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (mode != null) {
            SubMenu shuffleSubmenu = mode.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The checked entry mirrors the stored mode: SEQUENTIAL checks off, and any other
                // mode checks on.
                int res = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(res);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if (mode != null) {
            SubMenu repeatSubmenu = mode.getSubMenu();

            if (repeatSubmenu != null) {
                // Repeat modes map one to one onto the three submenu entries, with off as the
                // fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int res = R.id.repeat_mode_off;

                switch (repeatMode) {
                case OFF:
                    res = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    res = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    res = R.id.repeat_mode_all;
                    break;

                default:
                    res = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = repeatSubmenu.findItem(res);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed when the user returns. A finished expansion is run
        // again. A saved list is reloaded, accepting a copy up to 86,400,000 ms (24 hours) old.
        // Any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio263653_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup is in flight, so a null read in onCreate
        // means there was none.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is showing. Otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service
        if (this.serviceBound == false && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.misavio.laguBTSkorea.BTSkorea.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever no connection is recorded; its connection callback then
        // starts CacheSyncTask.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered in onStop, so a
        // start after a stop registers fresh instances.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register a receiver for playlist loads and saves
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Get references to the various controls
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio263653_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from the playback service, also while the bind is still pending
        if (this.serviceBinding) {
            // Unbinds even when the connection never completed. Clearing serviceBinding here is
            // what lets the next onStart bind again.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped so that these views are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        // -1 means there is no swatch colour. The controls bar changes colour only for a real
        // value, but the icons are recoloured either way.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write settings screen
        if (requestCode == 50) {
            // Returning from the write-settings screen. If the permission is still missing, the
            // pending request is dropped. If it was granted, the saved action continues to the
            // storage permission check.
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission request codes are the sound action codes, so each result can call
        // setItemAsSound with the track saved in pendingTrackIndex. An empty result array, as
        // after a cancelled prompt, does nothing.
        switch (requestCode) {
        case 1:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared whether or not the permission was granted.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio263653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Dialog 2 shows track details from the trackInfo fields; dialog 3 is the indeterminate
        // progress dialog shown while those details are fetched.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                                 .setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlgInterface, int i) {
                                 // Closing the dialog either way clears showingTrackInfo, so the
                                 // dialog is not shown again after recreation.
                                 Audio263653.this.showingTrackInfo = false;
                        }
                    })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlgInterface) {
                                 Audio263653.this.showingTrackInfo = false;
                        }
                    })
                                 .create();

        case 3:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(this.getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // removeDialog makes the next showDialog(3) build a new dialog and run
                        // onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            return dlg;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showDialog call, so every showing reflects the current field values.
        if (id == 2) {
            if (this.showingTrackInfo) {
                View dialogView = this.infoDialogView;

                if (dialogView != null) {
                    TextView titleView = (TextView) dialogView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // The sections below all follow one rule: a non-empty value shows the
                        // heading, divider line and text, while a null or empty value hides all
                        // three.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            titleView.setText(this.trackInfoTitle);
                        } else {
                            titleView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);

                    TextView artistView = (TextView) dialogView.findViewById(R.id.artist_text);

                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);

                    TextView albumView = (TextView) dialogView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);

                    TextView yearView = (TextView) dialogView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastView = (TextView) dialogView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);

                    TextView descriptionView = (TextView) dialogView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) dialogView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so that the saved offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Returns the scrollView back to its previous position
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by kind of item. Live streams query the stream metadata unless
            // that URI failed last time; assets and files have their tags read.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // Check to see if we need to get this metadata
                    if (this.hasNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        // Audio263653StreamInfoCallback receives the result for this activity and
                        // item.
                        HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(new Audio263653StreamInfoCallback(this, item));
                        pendingTask = metadataTask;

                        // Execute the task
                        metadataTask.execute(item.uri);
                    } else {
                        // A URI equal to lastBadHtml is not queried again; the dialog is shown
                        // with empty stream metadata instead.
                        this.showTrackInfo(
                            item,
                            StreamMetadata.empty());
                    }
                } else {
                    // Must be a local file, so we need to extract the media info
                    pendingItem = item;

                    TrackInfoCallback callback = new Audio263653TrackTagsCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                        pendingTask = metadataTask;

                        try {
                            String assetFile = item.uri;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                            // opens the uri as given.
                            String path = playlist != null ? playlist.folder : null;

                            if ((path != null) && !"".equals(path)) {
                                assetFile = path + "/" + assetFile;
                            }

                            // openFd throws IOException for a missing asset, which the catch below
                            // handles.
                            metadataTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            // Asset not found, so show the info the item itself carries
                            if (handler != null) {
                                // Shows the info the item carries, posted to the main thread.
                                handler.post(new Audio263653ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask metadataTask = new FileMetadataTask(callback);
                        pendingTask = metadataTask;

                        // Execute the task
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // A null pending item, as after a cancel, ends with an error toast and no progress
                // dialog.
                if (handler != null) {
                    handler.post(new Audio263653ReportTrackInfoFailure(this));
                }
            }
        }
    }

    private boolean hasNewTrackInfo(String src) {
        // True when src is set and differs from the last URI whose stream page gave no info. The
        // null check comes first, so equals is never called on null.
        return src != null && !src.equals(this.lastBadHtml);
    }

    void showTrackInfo(AudioItem item,
                               final StreamMetadata shoutcastMetadata) {
        // Clears the lookup state at once, on whatever thread calls this method, and defers all
        // view work to the handler.
        pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            // Must be executing in the main thread, to access the onscreen view
            final AudioItem finalItem = item;
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The progress dialog is removed, and dialog 2 opens scrolled to the top.
                        removeDialog(3);
                        setTrackInfo(finalItem, shoutcastMetadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewTrackInfo(finalItem.uri);
                    }
                });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata shoutcastMetadata) {
        // StreamMetadata.empty() is compared by reference, so only that shared instance counts as
        // no metadata.
        if ((shoutcastMetadata != null) &&
                (shoutcastMetadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (shoutcastMetadata.getName().length() > 0) {
                // With a station name, the title becomes the item title, two line breaks, then the
                // name. With an empty name it is just the item title.
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + shoutcastMetadata.getName();
            } else {
                trackInfoTitle = item.title;
            }

            // Status lines: online when the online field is non-zero, then current and unique
            // listeners, peak, maximum and bitrate, each on its own line through the string
            // resources.
            trackInfoShoutcast = ((shoutcastMetadata.online != 0)
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            shoutcastMetadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            shoutcastMetadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            shoutcastMetadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Tags are not used on this path, so artist, album and year are emptied, which hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive; SHUFFLE keeps
        // the current icon and only tints it active.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        // The shuffle and repeat modes share one private preferences file, separate from the
        // activity preferences used by savePlaybackState.
        SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);

        // See what the user last chose
        if (prefs != null) {
            String modeString = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());

            // The stored string was written with name(), so valueOf maps it back. A string that
            // names no constant would make valueOf throw IllegalArgumentException.
            mode = Playlist.PlaylistMode.valueOf(modeString);
        }

        // If we don't have a saved play mode, use the playlist or service
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else {
                if (this.playerService != null) {
                    mode = this.playerService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (this.playlist != null) {
            // The local playlist takes the mode first and is reshuffled whenever shuffle is
            // chosen, even if it was already in shuffle mode.
            this.playlist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist storedPlaylist = null;

        if (this.playerService != null) {
            storedPlaylist = this.playerService.getPlaylist();
        }

        // The service's list gets the same mode, so its tracks advance the same way.
        if (storedPlaylist != null) {
            storedPlaylist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Shuffle the service's playlist too, unless it has the same tracks as ours
                boolean shuffleStored = (this.playlist != null) ? !storedPlaylist
                        .contains(this.playlist) : true;

                if (shuffleStored) {
                    storedPlaylist.shuffle();
                }
            }
        }

        // Update the visual indicator
        this.updateShuffleIndicator(playlistMode);

        // Save the play mode for next time
        SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Show a popup to confirm the change
        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
            // ONE_TRACK and ALL_TRACKS each get their own icon tinted active; OFF and unknown
            // modes use the plain repeat icon tinted inactive.
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);

        // See what the user last chose
        if (prefs != null) {
            // OFF is the default when no mode has been stored.
            String modeString = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // If we don't have a saved repeat mode, use the playlist or service
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (this.playerService != null) {
                    mode = this.playerService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service receives the mode through its setter, while the local list's field is set
        // directly. Both change before the indicator and the stored preference.
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Update the visual indicator
        this.updateRepeatIndicator(repeatMode);

        // Save the play mode for next time
        SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a popup to confirm the change
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is saved as 0.
            int finalIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (finalIndex == RecyclerView.NO_POSITION) {
                finalIndex = 0;
            }

            // Stored in the activity's own preferences; refreshAdapter reads listIndex back to
            // restore the scroll position.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Save the first visible item index in persistent
                    // storage
                    editor.putInt("listIndex", finalIndex);

                    if (this.playlist != null) {
                        // The player state and current track are saved only when a playlist
                        // exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void applyPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the playing track selected. Nothing
        // happens unless there is both a service and a new list.
        if ((this.playerService != null) && (newPlaylist != null)) {
            Playlist storedPlaylist = this.playerService.getPlaylist();

            if (storedPlaylist != null) {
                Playlist.prepare();

                // When the service's list does not match the screen's current list, it must at
                // least be the same list as newPlaylist. Otherwise the service keeps its own list
                // and the method returns early.
                if (!storedPlaylist.matches(this.playlist)) {
                    if (!storedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    AudioItem trackInfo = null;
                    // Starts from the service list's current index. That index is kept when it
                    // points at the item the service is playing.
                    int position = storedPlaylist.getCurrentIndex();

                    // First try to get the current track:
                    if ((position == -1) ||
                            !AudioItem.isSameItem(storedPlaylist.getItem(position),
                                playerService.getCurrentItem())) {
                        // The selected item was invalid or not the same as the currently playing item.
                        trackInfo = this.playerService.getCurrentItem();

                        // Now, try to find that item in the new playlist
                        if (trackInfo != null) {
                            // Otherwise the playing item is searched for in newPlaylist, first as
                            // an item and then by URI. A result of -1 means it is absent, and the
                            // new list's current index stays as it was.
                            position = newPlaylist.indexOf(trackInfo);

                            // Maybe we couldn't find the same item; look it up by its URI
                            if (position == -1) {
                                position = newPlaylist.indexOf(trackInfo.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // Set that item as current if it is present
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = this.playerService.getPlaybackState();
            }

            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startIndex = 0;
        }
    }

    private void setItemAsSound(int position, int ringtoneType) {
        // Sound files need mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams cannot become sounds, and ringtones need telephony. In every
                    // other case the item, folder and type go to SetRingtoneService.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony()
                                    && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra(
                            "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API level M. Below that level the check is skipped
        // and writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void handleStoragePermission(int requestCode, int position) {
        // The request is stored before any prompt, so the result callbacks and the rationale
        // dialog can find it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first.
            // Its OK button requests the permission under pendingRequestCode; Cancel, or
            // dismissing the dialog, drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface unused, int whichButton) {
                        switch (whichButton) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            // Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(Audio263653.this,
                                    new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);

                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // request cleared.
            switch (requestCode) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void handleWriteSettingsPermission(int requestCode, int position) {
        // Permission has not been granted and must be requested.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // Shows the explanation. OK opens the system write-settings screen for this package with
        // request code 50, which onActivityResult checks for.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlgInterface, int whichButton) {
                switch (whichButton) {
                case android.content.DialogInterface.BUTTON_POSITIVE:

                    // Open the system screen that grants the write settings permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.misavio.laguBTSkorea.BTSkorea"));
                    startActivityForResult(intent, 50);

                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlgInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by whichButton. The cancel
        // listener covers dismissal without either button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                                 .setPositiveButton(android.R.string.ok, listener)
                                 .setNegativeButton(android.R.string.cancel, listener)
                                 .setOnCancelListener(cancelListener)
                                 .create()
                                 .show();
    }

    void refreshAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once; later lists are swapped into the existing adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio263653));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restore the previous scroll position
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // Scrolls to the row stored by savePlaybackState, or to row 0 when nothing was
                // saved.
                int finalIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(finalIndex);
                }
            }

            // Needs both a playlist and a bound service. If the service is not bound yet,
            // freshStart stays set for onServiceConnected.
            if (this.freshStart && (this.playlist != null)) {
                if (this.playerService != null) {
                    boolean sameList = playlist.isSameAs(this.playerService.getPlaylist());

                    if (this.playerService.isStopped() ||
                        (this.playerService.isPaused() && !sameList)) {
                        playTrack(0);
                    }

                    this.freshStart = false;
                }
            }
        }
    }

    private void loadPlaylist(long expirationMillisecs) {
        // Asks the manager to load the saved JSON playlist, with the maximum age passed by the
        // caller. The result comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.LOAD", null,
                this, Audio263653_PlaylistManager.class);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263653_playlist.json");
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.SAVE", null,
                this, Audio263653_PlaylistManager.class);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263653_playlist.json");
        // The playlist is handed to the manager through a static setter before the SAVE intent
        // starts it.
        Audio263653_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio263653_PlaylistManager.class);

        // An empty playlist with the same key, expansion type, modes and owner as the list built
        // in onCreate is installed in the manager before the EXPAND request.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio263653/playlist_745790_495624_263653";
        builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio263653_PlaylistManager.setCurrentPlaylist(builder.build());

        // Start the intent
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio263653_track_files);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio263653_track_titles);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio263653_track_descriptions);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio263653_track_types);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263653_playlist.json");
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh action stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
        // hides it.
        this.showRefreshAction();
    }

    private String getSoundTypeName(int type) {
        String name = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;

        default:
            // Only the three sound types are valid; callers pass the RingtoneManager constant that
            // matches request codes 1 to 3.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; otherwise any phone type
        // other than NONE counts.
        boolean hasTelephony = ((telManager == null) ||
                (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return hasTelephony;
    }

    private void updateTransportButtons(boolean playing) {
        // Pause shows and play hides only when playback is on and the service's list is this
        // screen's list. In every other case play shows and pause hides.
        boolean truePlay = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (truePlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (truePlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the "listening to" text for an item.
     *
     * @return The text to share for the item.
     */
    private String describeItem(AudioItem item) {
        // Example: title Song with album Alpha and artist Beta gives Song (Alpha, Beta), and with
        // only a year Y it gives Song (Y). A missing title falls back to the URI alone, with no
        // brackets.
        String objDisplayText = "";

        if (item != null) {
            String title = item.title;

            if ((title == null) || (title.length() <= 0)) {
                String headline = item.uri;

                if ((headline != null) && (headline.length() > 0)) {
                    objDisplayText = item.uri;
                }
            } else {
                objDisplayText = title;

                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    objDisplayText += " (";

                    if (hasAlbum) {
                        objDisplayText += albumName;

                        if (hasArtist) {
                            objDisplayText += ", " + artistName;
                        }

                        if (hasYear) {
                            objDisplayText += ", " + year;
                        }
                    } else if (hasArtist) {
                        objDisplayText += artistName;

                        if (hasYear) {
                            objDisplayText += ", " + year;
                        }
                    } else {
                        // Must have year
                        objDisplayText += year;
                    }

                    objDisplayText += ")";
                }

                // A visible URI is appended after a space.
                if (item.isUriVisible()) {
                    if (objDisplayText.length() > 0) {
                        objDisplayText += " ";
                    }

                    objDisplayText += item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when the description is empty.
        return getString(R.string.listening_to, objDisplayText);
    }

    private void setTrackTitle(String title) {
        // Stored in statusText before the view is touched, so onSaveInstanceState keeps the title
        // even when track_title is not found.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both references exist and the service's list is the same list as this
        // screen's.
        boolean isPlaylist = false;

        if ((this.playerService != null) && (this.playlist != null)) {
            isPlaylist = this.playlist.isSameAs(this.playerService.getPlaylist());
        }

        return isPlaylist;
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local list records the choice even when nothing can be played.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter at the same position; a missing adapter or item stops
        // here.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (this.playerService != null)) {
            // Load the new playlist
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setPlayOnReady(false);

            Intent intent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());

            // Ask the service to play the specified track
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar write the service's title.
            this.titleView = null;

            // Bind to the service so we can monitor playback
            if (this.serviceBound == false) {
                // If the service is not yet bound, the play intent itself is used to bind, and
                // onServiceConnected fills the seek bar. Otherwise the seek bar is filled now.
                this.serviceBinding = true;

                this.bindService(intent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                // Update the title bar, etc.
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, so a view nulled in onStop is found again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The bar is enabled only while the service is playing this screen's list; for other
            // lists it is disabled and its values are left as they are.
            if ((this.playerService != null) && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                // A track is loaded and ready to play.
                if (this.playerService.hasTrack()) {
                    // The bar's range is the track duration, so progress and seekTo use the
                    // service's position units directly.
                    this.seekBar.setMax(this.playerService.getDuration());

                    if (this.titleView == null) {
                        setTrackTitle(this.playerService.getTrackTitle());
                    }

                    int seekPosition = this.playerService.getPosition();

                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = this.playerService.getDuration();

                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The once-a-second updater starts only while actually playing.
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call, and only changes made by the
                // user seek.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Nothing to do
                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {}

                        // Nothing to do
                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {}

                        // Called when seek bar changes
                        @Override
                        public final void onProgressChanged(SeekBar bar,
                                                            int progress, boolean fromUser) {
                            if (fromUser && (playerService != null)) {
                                if (isPlayingPlaylist()) {
                                    playerService.seekTo(progress);
                                }

                                // Call this regardless, so if the service isn't playing, we still see the seek result.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });
                this.updateTransportButtons(this.playerService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so a new message replaces the text of the one already on
            // screen.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 selects the primary colour of the toolbar theme, and any other value becomes the
        // active colour. If the theme attribute is unset, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarPopupId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarPopupId != 0) {
                this.activeColor = ThemeAttrs.getPrimaryColor(
                        ThemeAttrs.resolveTheme(this, toolbarPopupId));
            }
        } else {
            this.activeColor = color;
        }

        // inactiveColor defaults to activeColor and is replaced by the theme's secondary colour
        // when the toolbar theme is set.
        this.inactiveColor = this.activeColor;

        int toolbarPopupId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarPopupId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.resolveTheme(this, toolbarPopupId), this.activeColor);
        }

        // The transport buttons, title and times take the active colour. Shuffle and repeat are
        // tinted inactive here until their indicators are updated.
        ImageView iconView = (ImageView) findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);

        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);

        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);

        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void resetProgress() {
        // Resets the bar and the time text to the start.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time to be visible, so a blink cycle never leaves it hidden.
        // Nothing happens before currentTimeView has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the service gives for that URI.
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view if the menu is ready; otherwise the request is
        // deferred through startProgressPending.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            // Start it up later when the options menu is created
            this.startProgressPending = true;
        }
    }

    // The lookup is over and the track info dialog opens at the top of its text.
    void resetTrackInfoViews() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    void hideRefreshAction() {
        // Clearing startProgressPending also cancels a deferred request, so a later
        // onCreateOptionsMenu does not expand the item.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether any record changed. onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio263653 activity;

        CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean notificationRequired;

            // With no playlist or cache service there is nothing to reconcile, and the result is
            // false.
            if ((this.activity.playlist != null) &&
                    (this.activity.cacheService != null)) {
                // Both preferences are read once per run, so a change applies on the next
                // connection.
                boolean local = CachePreferences.shouldRemoveOrphanedFiles();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.playerService != null) {
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.playerService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in, so no row
                    // counts as current.
                    AudioItem itemInUse = sameList ? this.activity.playerService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    notificationRequired = false;

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); i++) {
                        AudioItem jobItem = this.activity.playlist.getItem(i);

                        if (jobItem != null) {
                            String itemUrl = jobItem.uri;
                            boolean isCurrentItem = jobItem.isSameAs(itemInUse);

                            if (this.activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemUrl);

                                // If the local file is not found, clear the downloaded mark
                                if (cacheItem.cached && !(local && this.activity.hasCachedFile(itemUrl))) {
                                    this.activity.cacheService.setCached(itemUrl, false);
                                    notificationRequired = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;

                                // With auto-download on, a queued item that is downloadable and
                                // not live starts downloading. A row still marked playing or
                                // streaming that is not the current track of the playing list is
                                // set to stopped.
                                if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                                    // It's in the queue; start downloading it now
                                    if (jobItem.isDownloadable() && !jobItem.source.isLive()) {
                                        this.activity.cacheService.downloadFile(jobItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING) ||
                                        (state == CacheItem.CacheItemState.STREAMING))
                                        && (!sameList || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheItemState.STOPPED);
                                    notificationRequired = true;
                                }
                            }

                            // The current track's record copies the player: streaming or playing
                            // while playback is on, paused while paused. A stopped player leaves
                            // the record as it is.
                            if (sameList && isCurrentItem) {
                                // This is the current track, so mirror the player's state
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheItemState.STREAMING);
                                        notificationRequired = true;
                                    } else {
                                        this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheItemState.PLAYING);
                                        notificationRequired = true;
                                    }
                                } else if (this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheItemState.PAUSED);
                                    notificationRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached marks are checked.
                    int playlistSize = this.activity.playlist.size();
                    notificationRequired = false;

                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); i++) {
                        AudioItem jobItem = this.activity.playlist.getItem(i);

                        if (jobItem != null) {
                            String itemUrl = jobItem.uri;

                            // If the local file is not found, clear the downloaded mark
                            if (this.activity.cacheService.hasItem(itemUrl)
                                    && this.activity.cacheService.getItem(itemUrl).cached
                                    && !(local && this.activity.hasCachedFile(itemUrl))) {
                                this.activity.cacheService.setCached(itemUrl, false);
                                notificationRequired = true;
                            }
                        }
                    }
                }
            } else {
                notificationRequired = false;
            }

            return notificationRequired;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task finished without being cancelled and reported a change.
            if (!this.isCancelled()) {
                if ((result != null) && result.booleanValue()) {
                    // Tell the data set that we changed, to redraw the list
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

    /**
     * Receives AudioService broadcasts and ignores all of them while the service plays a different
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                // We're playing this playlist, so adjust the UI to match the state
                if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATE");
                    intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);

                    // The STATE extra holds a PlaybackState constant name. Preparing resets
                    // progress and shows pause, Stopped clears the display, Playing refreshes the
                    // seek bar, and Paused starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getTrackTitle());
                        }

                        updateTransportButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateTransportButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekBar();
                        updateTransportButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateTransportButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }

                    // The rows are redrawn after any state change, so the status of each row
                    // matches.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra(
                                "com.misavio.laguBTSkorea.BTSkorea.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTrack = intent.getStringExtra(
                            "com.misavio.laguBTSkorea.BTSkorea.extra.NOW_PLAYING_TEXT");

                    // Example: an empty text becomes no_track. A non-empty text while the player
                    // is stopped becomes empty, unless the title already reads no_track.
                    if ((newTrack != null) && (newTrack.length() != 0)) {
                        // Check to see whether we're stopped
                        if (((playerService != null) &&
                                (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped))) {
                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track))) {
                                newTrack = "";
                            }
                        }
                    } else {
                        newTrack = getString(R.string.no_track);
                    }

                    setTrackTitle(newTrack);
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message changes
                    // nothing.
                    String error = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** A receiver for broadcasts from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // localList is decided against the old playlist, before the loaded one replaces
                // it. A bound service with no list counts as local.
                boolean localList = true;

                // Only hand the list to the service when it plays this list or none
                if (playerService == null) {
                    localList = false;
                } else if (playerService.getPlaylist() != null) {
                    if (!playerService.getPlaylist().isSameAs(playlist)) {
                        localList = false;
                    }
                }

                // The modes come from the preferences and override whatever the loaded list
                // stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist tmpPlaylist = Audio263653_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;

                    // Use the persistent play modes, if they're there
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // applyPlaylist runs first, carrying the playing track over. Afterwards, a
                    // service that was on the old copy of this list, or on no list, is given the
                    // new one.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (localList) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    // Update the seekbar when a new playlist has loaded
                    updateSeekBar();

                    // If the service is paused on this list, blink the current time
                    if (playerService != null) {
                        // A service paused on this list makes the time display blink, as after a
                        // fresh connection.
                        if (isPlayingPlaylist()) {
                            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean localList = true;

                // Only hand the list to the service when it plays this list or none
                if (playerService == null) {
                    localList = false;
                } else if (playerService.getPlaylist() != null) {
                    if (!playerService.getPlaylist().isSameAs(playlist)) {
                        localList = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist tmpPlaylist = Audio263653_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;

                    // Use the persistent play modes, if they're there
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (localList) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // The refresh action is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // ERROR_EXPANDING hides the refresh action; other error statuses are ignored.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }
}

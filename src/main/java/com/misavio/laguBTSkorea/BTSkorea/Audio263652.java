package com.misavio.laguBTSkorea.BTSkorea;

import android.Manifest;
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

public class Audio263652 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent is
     * reachable from this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTitleText; saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in playbackConnection and set to null in onDestroy; until the
     * connection arrives it is null, so almost every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop unbinds or the service disconnects; onStart
     * binds only while it is false, so a second bind is not made.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started on every cache-service connection and cancelled in onStop, so at most one sync runs
     * per bound period.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by setTrackInfo and by restore in onCreate, and read by
     * onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before showDialog(3), read by onPrepareDialog to pick
     * a lookup, saved as a parcelable, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Marked volatile because it is compared against stream URLs from the lookup path; when a live
     * item's uri equals it, isNewHtml returns false and the HTML lookup is skipped in favour of
     * empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; then the playlist is loaded
     * and expanded by the manager service and saved on stop, otherwise it is built once from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran with no saved state; refreshList or the playback connection may
     * then auto-play track 0 once and clear it.
     */
    private boolean refreshOnStart;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; null before the menu is created or when refresh is
     * removed, which is why showRefreshItem can defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshItem is called before the menu exists; onCreateOptionsMenu then expands
     * the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners reset it,
     * and onCreate uses it to avoid a day-aged reload while restoring.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; it may or may not be the same object the service plays, so
     * comparisons with the service use isSameAs.
     */
    private Playlist playlist;
    private CacheConnection cacheServiceRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppResources.getThemeId, and it is passed
     * when the share text falls back to the app name.
     */
    int themeResId = -1;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound; -1 in either
     * pending field means no set-sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which only swaps its text.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors from onCreate and onToolbarSwatchReady; the
     * shuffle and repeat icons are tinted active or inactive by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only when the connection
     * arrives; onStart checks both so a bind still in flight is not repeated, and onStop unbinds
     * whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches gate which context menu entries are added and whether their selections are
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blinker applies on its next tick; each tick flips it, so the time label
     * alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Receives the AudioService binding and reconciles the activity's playlist with whatever the
     * service is already holding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; it must be stored before
            // setupSeekBar, which reads audioService.
            Audio263652.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio263652.this.serviceBound = true;
            Audio263652.this.setupSeekBar();
            if (Audio263652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio263652.this.startBlinking();
            }
            // A service with a non-empty playlist keeps it: if it matches ours, the service's
            // object is adopted so both sides share one current index and state; if it differs,
            // nothing is changed. An empty or missing service playlist is replaced by ours without
            // auto-starting.
            if (Audio263652.this.playlist != null && Audio263652.this.audioService != null) {
                Playlist servicePlaylist = Audio263652.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio263652.this.playlist.isSameAs(servicePlaylist)) {
                        Audio263652.this.playlist = servicePlaylist;
                        Audio263652.this.audioService.startIndex = 0;
                        Audio263652.this.audioService.setPlayOnReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio263652.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio263652.this.audioService.setPlaylist(Audio263652.this.playlist);
                    Audio263652.this.audioService.startIndex = 0;
                    Audio263652.this.audioService.setPlayOnReady(false);
                }
                // refreshOnStart is true only on a fresh launch. As in refreshList, track 0 starts
                // only when the service is stopped or paused on a different playlist, and the flag
                // is cleared so a later rebind does not restart it.
                if (Audio263652.this.refreshOnStart) {
                    if (Audio263652.this.audioService.isStopped() || Audio263652.this.audioService.isPaused()
                            && !Audio263652.this.playlist.isSameAs(Audio263652.this.audioService.getPlaylist())) {
                        Audio263652.this.playTrackAt(0);
                    }
                    Audio263652.this.refreshOnStart = false;
                }
            }
            // Runs on every connection so the icons reflect the stored modes even when no playlist
            // is loaded yet.
            Audio263652.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio263652.this.serviceBound = false;
        }
    };
    /**
     * On connection to the cache service, requests the cache data file and starts CacheSyncTask to
     * bring cache states in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio263652.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio263652.this.cacheBound = true;
            Audio263652.this.audioCacheService.requestFile("Audio263652_cache.dat");
            // The inner task instance is built through this activity and given it explicitly as
            // activity, which doInBackground reads from the worker thread.
            Audio263652.this.cacheTask = Audio263652.this.new CacheSyncTask();
            Audio263652.this.cacheTask.activity = Audio263652.this;
            Audio263652.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio263652.this.cacheBound = false;
            Audio263652.this.cacheServiceRef = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio263652.this.currentTimeView != null) {
                if (Audio263652.this.blinkVisible) {
                    Audio263652.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio263652.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio263652.this.blinkVisible = !Audio263652.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once and reschedules itself every second only while
     * the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio263652.this.audioService != null) {
                if (Audio263652.this.seekBar != null) {
                    int position = Audio263652.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1) {
                        Audio263652.this.seekBar.setProgress(position);
                        Audio263652.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio263652.this.seekBar.setProgress(position);
                        Audio263652.this.setCurrentTime("0:00");
                    }
                    if (Audio263652.this.audioService.isPlaying()) {
                        Audio263652.this.seekBar.postDelayed(Audio263652.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track wrapped in the listening_to string. With a title,
     * non-empty artist, album and year follow in parentheses separated by commas, e.g. title Song,
     * artist A, no album, year Y gives "Song (A, Y)", and only album LP gives "Song (LP)". The uri
     * is appended after a space when the item marks it visible. With no title the uri alone is
     * used, and with no item or uri the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (item.isUriVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound once write-settings access is settled: remembers the request
     * and track, then asks for external-storage write permission if missing, through a rationale
     * dialog when the system advises one. The answer arrives in onRequestPermissionsResult, which
     * reads pendingTrackIndex. If the permission is already held, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestPermissionThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio263652.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio263652.this.pendingRequestCode);
                                break;
                            default:
                                Audio263652.this.pendingRequestCode = -1;
                                Audio263652.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio263652.this.pendingRequestCode = -1;
                        Audio263652.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The same request code is passed so onRequestPermissionsResult can tell which
                // sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
            // alarm types; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file if it is no older
     * than maxAgeMillis; PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * which triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.action.LOAD",
                null, this, Audio263652_PlaylistManager.class);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263652_playlist.json");
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. With metadata other
     * than the StreamMetadata.empty() instance and a non-empty stream name, the title becomes the
     * item title, a blank line and the stream name; the stream block lists online or offline
     * status, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are always reset to empty, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getName().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getName();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state so the progress dialog's cancel listener and onSaveInstanceState no
     * longer see a running lookup.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Stops the seek-bar updater and starts it again while the service plays.
    void restartProgressUpdater() {
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
            if (audioService != null && audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    }

    /**
     * Finishes a lookup: clears the task and pending item, then on the handler's thread dismisses
     * and discards progress dialog 3, stores the info, resets the scroll and shows dialog 2. The
     * fields must be set before showDialog because onPrepareDialog reads them while the dialog is
     * shown.
     */
    void displayTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio263652.this.removeDialog(3);
                    Audio263652.this.setTrackInfo(item, metadata);
                    Audio263652.this.trackInfoScrollY = 0;
                    Audio263652.this.showingTrackInfo = true;
                    Audio263652.this.showDialog(2);
                    Audio263652.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle drawable with the inactive tint;
     * SHUFFLE only switches the tint to the active colour and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist (shuffling it when turned on), then to the
     * service's playlist, whose own shuffle is skipped when contains reports it holds the
     * activity's playlist. The mode is then shown, stored under PLAYLIST_MODE, which
     * getShuffleMode reads back, and announced by toast when a message is given.
     */
    private void applyShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.contains(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so a following getShuffleMode already sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks drawable and tint per repeat mode: ONE_TRACK uses the repeat-one drawable, OFF and
     * ALL_TRACKS the plain repeat drawable, and only OFF and unknown modes get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon, stores it
     * under REPEAT_MODE for getRepeatMode, and shows the message if one is given; menu selections
     * pass null so no toast appears.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so listeners switch on the button id; the
     * cancel listener handles back or touch outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; in every other case the play button shows. Both views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty URL whose cache path exists as a file.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * False for a null URL or the URL stored in lastBadHtml; true for any other URL.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request, explains why, and on OK opens the system screen that lets this package
     * modify system settings with request code 50; onActivityResult then continues with the
     * storage-permission step. Any other button or cancelling drops the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.misavio.laguBTSkorea.BTSkorea"));
                            Audio263652.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        Audio263652.this.pendingRequestCode = -1;
                        Audio263652.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio263652.this.pendingRequestCode = -1;
                Audio263652.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service playlist that does not match the current local one gets its position
        // carried over, and only when the new playlist is the same as it; otherwise the method
        // returns early. The index is kept when it still points at the service's current item,
        // else the current item is looked up in the new list by item and then by uri; an invalid
        // result leaves the new list's index as is. When the service has no playlist the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list can mark the track that is
                // playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * A colour of -1 means derive the active colour from the toolbar theme's primary colour;
     * otherwise the given colour is used. The inactive colour starts equal to it and becomes the
     * theme's secondary colour when a toolbar theme is set. Transport controls and time labels get
     * the active colour, shuffle and repeat the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.resolveTheme(this, themeAttr));
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.resolveTheme(this, themeAttr), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets a track as system sound through SetRingtoneService, passing the item, the playlist
     * folder and the type. It refuses with a long toast when external storage is not mounted,
     * there is no playlist, the index is out of range, the item is a live stream, or a ringtone is
     * requested on a device without telephony.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, and when the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends its play action with the track index. titleView
     * is cleared so the next setupSeekBar calls setTitleText with the service's track title. If
     * the connection has not arrived, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation even if the view
     * is missing.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the playlist: stores an empty playlist with this activity's key,
     * stored modes and owner class as the manager's current playlist, then sends the resource
     * array ids for files, titles, descriptions and types, asking the manager to save after
     * expanding. The result arrives as PLAYLIST_EXPANDED, which hides the refresh item again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio263652_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio263652/playlist_745790_495624_263652";
        builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio263652_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio263652_track_files);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio263652_track_titles);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio263652_track_descriptions);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio263652_track_types);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263652_playlist.json");
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the index saved by savePlaybackState, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio263652));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play on a fresh launch: with && binding tighter than ||, a stopped service
            // always starts track 0, and a paused one only when it holds a different playlist; a
            // service playing anything is never interrupted. The flag is cleared either way.
            if (refreshOnStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException if a
     * stored name does not match a constant. The playlist, service and OFF fallbacks apply only
     * when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default; the fallbacks apply only when
     * preferences are unavailable.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex in this
     * activity's private preferences, along with the playlist's player state name and current
     * index when there is a playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service is bound and its playlist isSameAs the activity's; controls use
     * this to decide between acting on the service and moving the local selection.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime write-settings grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the label visible after stopping, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A device counts as having telephony unless the phone type is NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view if the menu exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the position to 0 and the label to 0:00 without touching the maximum.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar each time because onStop drops the reference. It is enabled only while
     * the service plays this activity's playlist; with a track the maximum becomes the duration,
     * the title is filled if titleView was cleared, position and total time are shown with -1 as
     * 0:00, and the updater is started while playing. The listener seeks only on user drags, so
     * programmatic setProgress calls never seek.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio263652.this.audioService != null) {
                            if (Audio263652.this.isPlayingPlaylist()) {
                                Audio263652.this.audioService.seekTo(progress);
                            }
                            Audio263652.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the current playlist as the manager's current playlist and asks it to write the
     * playlist JSON file; a PLAYLIST_SAVED broadcast follows, which the receiver ignores.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.action.SAVE",
                null, this, Audio263652_PlaylistManager.class);
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
                "Audio263652_playlist.json");
        Audio263652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes the action in its group id and the track in its item id, which
     * onContextItemSelected reads back: group 6 track info (only when the item exists), 1 ringtone
     * (only on telephony devices), 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio263652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet; on
     * return with access granted the stored request continues with the storage-permission step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode, not from the icon, so it stays in step
                // with the menu.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 means no track, so it goes to the superclass. Groups 1 to 3 set a sound,
     * detouring through the write-settings screen first when that access is missing. Group 4
     * shares the item text, 6 opens the track-info lookup, 11 and 12 download with and without
     * autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop only the service's
     * current track, 18 rewinds to 0, and 19 deletes the cached file. Unknown groups return the
     * superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // break here leaves the switch, so the write-settings detour below
                            // runs only when access is missing.
                            requestPermissionThenSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsThenSet(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsThenSet(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsThenSet(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppResources.getAppName(this, themeResId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Setting pendingTrackItem before showDialog(3) matters:
                            // onPrepareDialog for the progress dialog reads it to start the
                            // lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise an intent starts the service with the URL and the autoplay
                            // flag.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // When the track is the service's current one, playback seeks to 0 as
                        // well; in both branches the cached progress for the track is reset when
                        // the cache service is bound, and the list redraws only if something was
                        // reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.indexOf(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.indexOf(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the transport controls and list, restores dialog and menu state from a saved bundle,
     * and then obtains the playlist: if the manager is not loading, an expandable playlist is
     * loaded through the manager, while a fixed one is built from resources and shown at once. If
     * a load is already running, its result will arrive by broadcast; on a fresh start the
     * expandable flags are recomputed and an expansion in progress shows the refresh item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio263652_activity_title);
        // The music controls are inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = AppResources.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup in progress counts as restoring track info, as does a saved visible
            // dialog.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshOnStart = savedInstanceState == null;
        if (!Audio263652_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio263652_track_types,
                    R.array.Audio263652_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old playlist is accepted. 0 is passed while track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo
                        ? Audio263652_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio263652/playlist_745790_495624_263652";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Audio263652_track_files,
                        R.array.Audio263652_track_titles,
                        R.array.Audio263652_track_descriptions,
                        R.array.Audio263652_track_types);
                resourceBuilder.expansionType = Playlist.ExpansionType.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // A fixed playlist needs no manager, so refreshList can show it immediately;
                // auto-play waits for refreshOnStart and a bound service.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio263652_track_types,
                        R.array.Audio263652_track_files);
            }
            if (Audio263652_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio263652.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio263652.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (Audio263652.this.trackInfoTask != null) {
                                Audio263652.this.trackInfoTask.cancel(true);
                                Audio263652.this.trackInfoTask = null;
                                Audio263652.this.pendingTrackItem = null;
                                Audio263652.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise; the refresh item is
     * kept only when needRefreshAction is set, and a deferred showRefreshItem request is honoured
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running metadata lookup and drops the service reference so later callbacks find it
     * null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Shuffle choices return false so the superclass also sees them; repeat choices apply only
     * with a playlist. Share text comes from the service's track title, excluding the no_track
     * placeholder, plus a visible uri; without a service track it comes from the playlist's
     * current item, and when still empty it names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUriVisible()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppResources.getAppName(this, themeResId)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and player state even if the activity is killed while in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each optional section (heading, divider line and text) is shown only when its
     * string is non-empty, and the description's scroll offset is restored after layout by posting
     * to the scroll view. For dialog 3, the pending item picks a lookup: an HTML stream lookup for
     * live items, an asset tag reader for bundled files, or a file tag reader by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio263652.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URL equal to lastBadHtml skips the HTML request and shows the dialog
                    // with empty metadata straight away.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio263652StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        displayTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    Audio263652TrackTagsCallback callback = new Audio263652TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when it is set, e.g.
                            // folder music and uri a.mp3 give music/a.mp3; with no folder the uri
                            // is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio263652ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio263652ReportTrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for request code 1, 2 or 3 sets the matching sound for the pending track; whether
     * granted or not, and for any other code too, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back re-runs the manager step that last finished: an
     * expanded playlist is expanded again, a saved one is reloaded if fresh enough.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio263652_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(Audio263652_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its start action, binds the cache service, registers the
     * three receivers once each, and prepares the seek bar, which stays disabled until the service
     * connection calls setupSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds both services, unregisters the receivers, and drops the cached title and seek bar
     * views so the next lookups find fresh views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio263652_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged; the foreground colour
     * is always applied, and -1 there derives the colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * overwrite its modes with the stored ones, sync and show it, and hand it to the service only
     * when the service is bound and holds no playlist or one that isSameAs the old local playlist;
     * a null service always clears updateService. NOT_LOADED starts an expansion, and an ERROR
     * with status ERROR_EXPANDING hides the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (Audio263652.this.audioService == null
                        || Audio263652.this.audioService.getPlaylist() != null
                        && !Audio263652.this.audioService.getPlaylist().isSameAs(Audio263652.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist field is replaced, so the stored
                // preferences win over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio263652.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio263652.this.getShuffleMode();
                Playlist newPlaylist = Audio263652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio263652.this.playlist = newPlaylist;
                    Audio263652.this.playlist.repeatMode = repeatMode;
                    Audio263652.this.playlist.playlistMode = shuffleMode;
                    Audio263652.this.syncServicePlaylist(Audio263652.this.playlist);
                    Audio263652.this.refreshList();
                    Audio263652.this.updateModeIcons();
                    // A loaded playlist is written back to file at once, so the saved copy matches
                    // what is shown.
                    Audio263652.this.savePlaylistToFile();
                    if (updateService) {
                        Audio263652.this.audioService.setPlaylist(Audio263652.this.playlist);
                        Audio263652.this.audioService.startIndex = 0;
                    }
                    Audio263652.this.setupSeekBar();
                    // Restores the blinking time label when the freshly loaded playlist is the one
                    // paused in the service.
                    if (Audio263652.this.audioService != null && Audio263652.this.isPlayingPlaylist()
                            && Audio263652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio263652.this.startBlinking();
                    }
                }
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio263652.this.expandPlaylist();
            } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio263652.this.audioService == null
                        || Audio263652.this.audioService.getPlaylist() != null
                        && !Audio263652.this.audioService.getPlaylist().isSameAs(Audio263652.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio263652.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio263652.this.getShuffleMode();
                Playlist newPlaylist = Audio263652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio263652.this.playlist = newPlaylist;
                    Audio263652.this.playlist.repeatMode = repeatMode;
                    Audio263652.this.playlist.playlistMode = shuffleMode;
                    Audio263652.this.syncServicePlaylist(Audio263652.this.playlist);
                    Audio263652.this.refreshList();
                    Audio263652.this.updateModeIcons();
                    if (updateService) {
                        Audio263652.this.audioService.setPlaylist(Audio263652.this.playlist);
                        Audio263652.this.audioService.startIndex = 0;
                    }
                }
                Audio263652.this.hideRefreshItem();
            } else if (!"com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio263652.this.hideRefreshItem();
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
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist.
     * STATE_CHANGED requires the state extra to be a PlaybackState name and updates title,
     * buttons, blinking and seek bar per state, then redraws the list; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio263652.this.isPlayingPlaylist()) {
                if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATE");
                    intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio263652.this.audioService != null) {
                                Audio263652.this.setTitleText(Audio263652.this.audioService.getTrackTitle());
                            }
                            Audio263652.this.updatePlayPauseButtons(true);
                            Audio263652.this.stopBlinking();
                            if (Audio263652.this.seekBar != null) {
                                Audio263652.this.seekBar.setProgress(0);
                            }
                            Audio263652.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio263652.this.resetSeekBar();
                            Audio263652.this.updatePlayPauseButtons(false);
                            Audio263652.this.stopBlinking();
                            // On stop the title is cleared, except when it already shows the
                            // no_track text.
                            if (Audio263652.this.statusText != null
                                    && !Audio263652.this.statusText.equals(Audio263652.this.getString(R.string.no_track))) {
                                Audio263652.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // setupSeekBar rereads duration and position and restarts the
                            // one-second updater for the new track.
                            Audio263652.this.setupSeekBar();
                            Audio263652.this.updatePlayPauseButtons(true);
                            Audio263652.this.stopBlinking();
                            break;
                        case Paused:
                            Audio263652.this.updatePlayPauseButtons(false);
                            Audio263652.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio263652.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio263652.this.seekBar != null) {
                        int position = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.SEEK_POSITION",
                                0);
                        Audio263652.this.seekBar.setProgress(position);
                        Audio263652.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty one is blanked while
                    // the service is stopped and the title is not already no_track, so text
                    // arriving after a stop does not bring a title back.
                    if (text != null && text.length() != 0) {
                        if (Audio263652.this.audioService != null
                                && Audio263652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio263652.this.statusText != null
                                && !Audio263652.this.statusText.equals(Audio263652.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio263652.this.getString(R.string.no_track);
                    }
                    Audio263652.this.setTitleText(text);
                } else if (!"com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED".equals(action)
                        && "com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio263652.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache service's per-track states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection right after construction; doInBackground reads this
         * activity's fields from the worker thread.
         */
        Audio263652 activity;

        /**
         * Walks the playlist until done or cancelled. For each entry known to the cache, the
         * cached flag is cleared unless orphan removal is on and the file exists on disk; with
         * auto-download on, QUEUED entries that are downloadable and not live start downloading;
         * PLAYING or STREAMING entries that are not the service's current item become STOPPED. The
         * service's current item is then marked STREAMING, PLAYING or PAUSED from the player
         * state. Without a bound playback service only the cached-flag step runs. Returns whether
         * any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = CachePreferences.shouldRemoveOrphanedFiles();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist other than the one being played, AudioItem.empty() stands in
                    // for the current item, and the samePlaylist checks below keep any item from
                    // being marked as playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached && !(deleteUnused && activity.isCachedFileOnDisk(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).cached
                                    && !(deleteUnused && activity.isCachedFileOnDisk(url))) {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the task was not cancelled and reported a change, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

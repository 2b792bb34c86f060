/*
 * Shows a playlist of audio tracks in a scrolling list with a player control bar, while playback
 * runs in a bound AudioService and download state lives in a bound AudioCacheService. The playlist
 * is either built straight from string-array resources or, when it is expandable, loaded and
 * expanded by a playlist manager service whose results come back as broadcasts and are merged into
 * the service's playlist. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so service references are live only in between. Shuffle and repeat modes are
 * kept in shared preferences and pushed into both playlists.
 */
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
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter in those three
 * roles.
 */
public class Audio263650 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean autoLoadEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" argument.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * serviceBound turns true only once onServiceConnected runs, while serviceBindRequested turns
	 * true as soon as bindService is called; onStart checks both so a bind still waiting for its
	 * connection is not issued twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set only on connection and cleared in onStop after unbinding, so onStart binds the cache
	 * service again after every stop.
	 */
	private boolean cacheServiceBound;
	/**
	 * onStop unbinds on this flag rather than on serviceBound, because a bind can be requested and
	 * still be unconnected when the activity stops.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService = null;
    private AudioCacheService cacheService = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist; it may be swapped for the service's instance when both describe
     * the same list, or for the manager's newly loaded or expanded list.
     */
    private Playlist playlist;
    int themeId = -1;
	/**
	 * Contents of the track-info dialog (dialog 2), kept in fields and saved in the instance state
	 * so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY = 0;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is on screen; cleared by its OK button and by cancelling
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu consumes it by calling showRefreshItem.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Item whose details are being looked up for dialog 3; it is saved as a parcelable so a lookup
	 * under way at recreation is counted as pending in onCreate.
	 */
	AudioItem pendingTrackInfoItem = null;
	/**
	 * The running metadata lookup, cancelled when the progress dialog is cancelled and in
	 * onDestroy; showTrackInfo and endTrackInfoLookup clear it when a lookup ends.
	 */
	TrackInfoLoader trackInfoTask = null;
	/**
	 * isDifferentErrorHtml compares a track URL with this value; when they are equal,
	 * onPrepareDialog skips the HTML lookup and shows the track with empty stream metadata.
	 */
	volatile String lastErrorHtml;
	/**
	 * True only when onCreate had no saved state; whichever of onServiceConnected and
	 * refreshPlaylistView first sees both a playlist and a service may start track 0 and then
	 * clears it.
	 */
	private boolean initialLoad;
	/**
	 * -1 in both fields means no pending request; otherwise the code is 1, 2 or 3 (ringtone,
	 * notification, alarm) and the argument is the playlist position, carried across the
	 * write-settings screen and the storage permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	/**
	 * Last text given to the track title view; it is saved and restored so the title survives
	 * recreation, and the receiver compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed because no
	 * refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * One toast is reused so a new mode message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Initial icon colours; applyToolbarColor overwrites both from the theme in onCreate and again
	 * when a toolbar swatch arrives.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * Flipped on every blink tick; starting from false the first tick hides the current time, the
	 * second shows it, and so on.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so runnables posted here run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Gate both the adding of the matching context-menu entries and the handling of their
	 * selections.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuItemShown = true;

	/**
	 * Receives the audio service once bound and reconciles its playlist with the activity's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef is dereferenced and cast to reach the
			// service object.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The seek bar can only be set up once the service is known, since it reads duration
			// and position from it.
			setupSeekBar();
			// A paused service makes the current time blink, the same cue the receiver gives on a
			// Paused broadcast.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if(playlist != null && audioService != null)
			{
				// An empty or missing service playlist simply takes the activity's playlist, with
				// play-on-ready off so nothing starts by itself.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
				}
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // When both describe the same list, the activity adopts the service's instance
                    // so the current index and state shown in the rows are the service's own.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // initialLoad is true only on a fresh creation. Track 0 starts only if the service
                // is stopped, or paused on a different playlist. Clearing the flag here keeps
                // refreshPlaylistView from starting track 0 a second time.
                if(initialLoad)
                {
                    if(audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
			}
			// Refreshes the shuffle and repeat icons from the stored modes now that the service
			// can be consulted.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Unwraps the cache service from the binder the same way as the audio service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
			// The cache file is requested before the sync task starts, since the task reads cache
			// items through this service.
			cacheService.requestFile("Audio263650_cache.dat");
			// The task gets the activity through a field set before execute, and reads the
			// playlist, cache service and audio service from it on its worker thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio263650.this;
			cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    private CacheConnection cacheConnection;

	/**
	 * Each tick toggles the current-time view between visible and invisible; stopBlinking stops
	 * the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio263650_activity_title);
	}

	/**
	 * Evaluates to "audio_event" from the lower-cased type name.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker, passing this activity and the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		String[] parentArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Collapses the refresh action view and drops any pending request, so a later
	 * onCreateOptionsMenu will not expand it again.
	 */
	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static current-playlist slot, which must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.SAVE",
				null, this, Audio263650_PlaylistManager.class);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263650_playlist.json");
		Audio263650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service exists and its playlist isSameAs the activity's; the prev, next,
	 * seek and state handling all branch on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	// Stops the blinking of the current time and leaves it visible
	private void stopBlinking()
	{
		// Guarded because the timer field or the view may be missing; the view is left visible so
		// time never stays hidden after playback resumes or stops.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * onStop nulls seekBar, so it is looked up again here before being reset to zero and 0:00.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Maps the URI to its cache path and checks the file; a null or empty URI, or no bound cache
	 * service, gives false.
	 */
	private boolean cachedFileExists(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist; when the service has no playlist at
		// all, the new one is handed over directly at the end.
		if(audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist matches the activity's, no track has to be
				// re-selected; otherwise the current track is carried over only when the service's
				// list is the same list as the new one, and for any other list the method returns
				// without touching the service.
				if(!currentPlaylist.matches(playlist))
				{
					if(!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service list's own current index is used when it points at the item the
					// service is actually playing; otherwise the new list is searched for that
					// item, then for its URI.
					int index = currentPlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index as it was.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows can show it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// startIndex is reset to 0 each time the service gets a playlist, here and in the
			// other hand-over points.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the controls and list, restores saved fields, then either builds the playlist at once
	 * or leaves it to the playlist manager, whose broadcast will deliver it later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio263650_activity_title);

		// The control bar is inflated from a stub; with NO_ID the inflated view keeps whatever id
		// its own layout gives it instead of taking one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if(inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every control is optional: a button missing from the layout simply gets no listener.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The list view is required; it is dereferenced without a null check here and in many
		// later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance; -1 means not yet resolved.
		if(themeId == -1)
		{
			themeId = AppResources.getThemeId(this);
		}

		// Becomes true when a track-info lookup was under way at save time, which makes the load
		// below use a max age of 0.
		boolean havePendingTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				havePendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh creation may start track 0 automatically.
		initialLoad = (savedInstanceState == null);

		// When the manager is not already loading or expanding, this activity starts the work
		// itself; otherwise it waits for the manager's broadcast.
		if(!Audio263650_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio263650_track_types, R.array.Audio263650_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The max age goes to the manager: 0 when track info is shown or pending,
				// otherwise 86,400,000 ms, which is one day.
				requestPlaylistLoad(showingTrackInfo || havePendingTrackInfo ?
					0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio263650/playlist_745790_495624_263650";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
					R.array.Audio263650_track_files,
					R.array.Audio263650_track_titles,
					R.array.Audio263650_track_descriptions,
					R.array.Audio263650_track_types);
				resourceBuilder.expansionType = Playlist.ExpansionType.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With the manager busy, a fresh start still works out whether the list is expandable
			// so the menu keeps its refresh item, and an expansion in progress shows the refresh
			// progress.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio263650_track_types, R.array.Audio263650_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio263650_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, adLayout);

		// The default display can be null, in which case lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the icon colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Selects the position, then plays it through the service; the item is fetched from the
	 * adapter, so without an adapter or a service nothing is started. For position 3, the play
	 * intent carries TRACK_INDEX 3 and the service's playlist is the activity's own.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// A position the adapter cannot resolve yields no item, and nothing below runs.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next setupSeekBar fetch the track title
			// again from the service.
			trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind; the seek bar
            // is then set up from onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
		}
	}

	@Override
	public void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id holds the row position;
	 * onContextItemSelected reads both back. Nothing is added for an invalid position, and the
	 * ringtone entry needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track-info entry (group 6) appears only when the row's item exists.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Dispatches on the group id set by onCreateItemContextMenu, with the row position taken from
	 * the item id; an id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		boolean retVal;
		// Every handled group returns true; the default case returns the superclass result
		// directly.
		int position = item.getItemId();
		if(position != -1)
		{
			switch(item.getGroupId())
			{
			// Groups 1 to 3 need system-settings write access first: with it, the storage step
			// runs at once; without it, the user is asked, and the chosen group and position are
			// remembered for after the settings screen.
			case 1:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSettings())
					{
						ensureStorageAndApply(1, position);
						break;
					}
					handleWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						ensureStorageAndApply(2, position);
						break;
					}
					handleWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						ensureStorageAndApply(3, position);
						break;
					}
					handleWriteSettingsPermission(3, position);
				}
				break;
			// Shares text built from the selected item; a toast is shown instead when there is no
			// playlist or no item at that position.
			case 4:
				if(shareMenuEnabled)
				{
					Intent i;
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							// An empty text falls back to a line naming the app.
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppResources.getAppName(this, themeId));
							}
							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							i = null;
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						i = null;
					}
					if(i != null)
					{
						startActivity(i);
					}
				}
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
			// starts the metadata lookup for it.
			case 6:
				if(playlist != null)
				{
					audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
            // Groups 11 and 12 queue a download of non-live downloadable items, with autoplay true
            // and false respectively; the call goes straight to the cache service when bound and
            // otherwise through an intent that starts it.
            case 11:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						getEventName();
						getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one the selection is
            // consumed and nothing happens.
            case 13:
                if(playlist != null && cacheService != null)
                {
	                audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
			// Both groups start playback of the selected row, as a row click does.
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) are sent only when the service is playing this activity's
			// playlist and the row is playable.
			case 16:
				if(audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets a track's progress to zero: the service seeks to 0 if it is playing this
			// list, the cache service stores 0 when bound, and the rows are refreshed only if one
			// of these happened.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean updateNow;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setProgress(playlist.indexOf(position), 0);
						}
						updateNow = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.indexOf(position), 0);
						updateNow = true;
					}
					else
					{
						updateNow = false;
					}
					if(updateNow)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes a cached file, directly through the bound cache service or otherwise through
			// a delete intent.
			case 19:
				if(playlist != null)
				{
					audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteFile(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			// Unknown groups go to the superclass and their result is returned without passing
			// through retVal.
			default:
				return super.onContextItemSelected(item);
			}
			retVal = true;
		}
		else
		{
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	/**
	 * The manager decides whether a saved playlist younger than the given age in milliseconds is
	 * used.
	 */
	private void requestPlaylistLoad(long expiration)
	{
		Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.LOAD", null,
			this, Audio263650_PlaylistManager.class);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263650_playlist.json");
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	/**
	 * Called when a lookup finishes; the task and pending item are cleared at once, and the dialog
	 * work is posted to the handler so it runs on the activity's thread.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			// The progress dialog is removed before the info dialog is shown, so the two never
			// appear together.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");
					// Without stream metadata, only the item's title is shown and the stream
					// section stays empty, which hides it.
					if(metadata == null || metadata == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A non-empty stream name goes under the title after a blank line; title
						// "Song" with name "Radio" gives "Song", an empty line, then "Radio".
						if(metadata.getName().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getName();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Builds the stream status block one line at a time: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (metadata.online != 0 ?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoShoutcast += lineSeparator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for streamed items, and the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Lets a lookup callback end without showing anything, so no stale task or item remains.
	 */
	void endTrackInfoLookup()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Makes the next preparation of the info dialog scroll to the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// Stops the seek-bar updater and starts it again while the service plays.
	void restartSeekBarUpdater()
	{
		if(seekBar != null)
		{
			// Callbacks are removed first so only one update loop runs at a time.
			seekBar.removeCallbacks(seekBarUpdater);
			if(audioService != null && audioService.isPlaying())
			{
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	}

	/**
	 * The list's scroll position is saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        saveListState();
        retainingInstance = false;
	}

	/**
	 * Binds the audio service (unless bound or already requested) and the cache service, and
	 * registers the receivers; each receiver is registered only while its field is null, which
	 * onStop restores.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The default play mode is read again on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.audio.action.START",
					null, this, AudioService.class);
			// The bind intent carries player type 0, the same value the play button sends.
			intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter filters = new IntentFilter(
				"com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filters);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filters);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filters);
			}
		}
		// Covers the case where the service is already bound; otherwise onServiceConnected sets
		// the seek bar up.
		setupSeekBar();
	}

	/**
	 * Dialog 2 is filled from the track-info fields; dialog 3, the progress dialog, starts the
	 * lookup for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Skipped until the dialog view exists and track info is meant to be shown.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// An empty title is replaced by a "track has no title" string.
						if(trackInfoTitle == null || trackInfoTitle.length() == 0)
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
						else
                        {
							textView.setText(trackInfoTitle);
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// An empty artist hides its heading, divider line and text, the same way each
					// section below is handled.
					if(trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
                    else
                    {
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					// Album section, shown only when the album text is non-empty.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
                    {
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					// Year section, hidden for streams since showTrackInfo blanks the year.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
                    {
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					// Stream status section, non-empty only when stream metadata was found.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
                    {
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					// Description section; it also restores the saved scroll offset.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
                    {
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it happens after the dialog has laid out its
							// text; scrolling earlier would have no content to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			// Each time the progress dialog is prepared a new lookup starts for the pending item,
			// and its task is kept so it can be cancelled.
			case 3:
			{
				if(pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					// Live items are looked up through an HTML task keyed by the track URL.
					if(item.source.isLive())
					{
						if(isDifferentErrorHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio263650StreamInfoCallback(this, item));
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							// When the URL matches lastErrorHtml, the info is shown at once with
							// empty metadata instead of a new lookup.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
                    {
						pendingTrackInfoItem = item;
						Audio263650TrackTagsCallback listener = new Audio263650TrackTagsCallback(this, item);
						// Items that are assets are opened from the packaged assets and read by an
						// asset task; other items are read by a file task from their URI.
						if(item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								String filename = item.uri;

								// A non-empty playlist folder is prefixed, so folder "audio" and
								// URI "a.mp3" open "audio/a.mp3".
								if(playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder))
								{
									filename = playlist.folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the lookup state is cleared and
								// the item's own details are shown through a posted runnable.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null)
								{
									handler.post(new Audio263650ShowItemInfo(this, item));
								}
							}
						}
						else
                        {
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
                {
					// No pending item (for example a lookup that already ended) swaps the progress
					// dialog straight for the info dialog.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								showDialog(2);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Tears down everything onStart set up, in reverse: save, cancel the sync, unbind, unregister.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if(playlistExpandable && !Audio263650_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling with interruption stops the sync loop at its next cancellation check, and
		// onPostExecute then skips the refresh.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even one that never connected.
		if(serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Each receiver field is nulled so onStart registers a fresh receiver.
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A lookup still running is cancelled, and the service reference is dropped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Stores the list scroll position, plus the playlist's player state and current track when
	 * there is a playlist, in this activity's private preferences.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// -1 means no row is completely visible (for example an empty list), and it is stored
			// as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
			{
				position = 0;
			}
			SharedPreferences shares = getPreferences(Context.MODE_PRIVATE);
			if(shares != null)
			{
				SharedPreferences.Editor editor = shares.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves the track-info and refresh state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so the reopened dialog can return to
		// the same line.
		if(showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * On returning to an expandable playlist, the manager's status decides the next step: EXPANDED
	 * starts a new expansion and SAVED reloads the saved file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistManagerStatus status = Audio263650_PlaylistManager.getStatus(this);

			if(status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistManagerStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs are created once and reused until removed; showTrackInfo removes dialog 3 so
	 * a later lookup builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its text views and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Both the OK button and cancelling clear the showing flag, so the dialog is
					// not treated as open after recreation.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// An indeterminate progress dialog shown while metadata is fetched.
		case 3:
			dialog = new ProgressDialog(this);
			final ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog; with no task the dialog is only
			// dismissed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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
	 * Inflates the options menu, keeps share as an always-shown action, and keeps the refresh item
	 * only when a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuItemShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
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
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request that arrived before the menu existed is applied now that the item
			// is available.
			if(progressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
        {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the superclass overload with a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for the actions it handles; anything else is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionHandled = false;

		switch(item.getItemId())
		{
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			actionHandled = true;
			break;
		// Shares what the service is playing when it has a track, otherwise the playlist's current
		// item, and otherwise a line naming the app.
		case R.id.share:
			String text = "";
			// A title equal to the no_track string is not shared; a visible URI is appended after
			// a space, so title "Song" with a visible URI gives the listening text followed by the
			// URI.
			if(audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getTrackTitle();
				if(trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isUriVisible())
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used when the service has no track but the playlist has a current index other
				// than -1.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(text.length() == 0)
			{
				text = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			actionHandled = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			actionHandled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				actionHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				actionHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				actionHandled = true;
			}
			break;
		// Shows a toast only; no scrolling is done.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			actionHandled = true;
			break;
		}
		return (actionHandled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if(subMenu != null)
			{
				// SEQUENTIAL checks the shuffle-off entry; any other mode checks shuffle-on.
				Playlist.PlaylistMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(
					mode == Playlist.PlaylistMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
				{
					item.setChecked(true);
				}
            }
		}

		shuffleMode = menu.findItem(R.id.repeat_mode);
		if(shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if(subMenu != null)
			{
				// Any repeat mode not listed falls back to checking repeat-off.
				Playlist.RepeatMode mode = getRepeatMode();
				int resourceId;
				switch(mode)
				{
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				default:
					resourceId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(resourceId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
	}

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Dispatches on the clicked view's id; play, pause and stop go to the service, and prev and
	 * next only move the local selection when the service is not playing this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			Intent intent;
			int id = view.getId();
			if(id == R.id.play)
			{
				// Play hands the activity's playlist to the service and plays its current index,
				// or index 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// With the service on this playlist it steps tracks itself; otherwise only the
				// highlighted row moves and the list is redrawn.
				if(isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.PlaylistMode mode = getShuffleMode();
				if(mode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// for each.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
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
	 * Request code 50 is the return from the system write-settings screen; if access was granted
	 * and a request is pending, it continues to the storage-permission step, otherwise the request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				// Both pending values must be set; -1 in either means there is nothing to resume.
				if(pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					ensureStorageAndApply(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Permission request codes 1 to 3 are the sound types used by ensureStorageAndApply, so a
	 * grant applies the pending position as that sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Before API 23 (M) no runtime write-settings check exists, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remembers the request, then explains the need; OK opens the system screen for this package
	 * with request code 50, and cancel or back clears the request.
	 */
	private void handleWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.misavio.laguBTSkorea.BTSkorea"));
						startActivityForResult(intent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			}
		);
	}

	/**
	 * Second step for setting a sound: with storage permission granted it applies at once;
	 * otherwise it requests the permission, showing a rationale first when the platform says one
	 * is due.
	 */
	private void ensureStorageAndApply(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		// The pending fields are set before any prompt, so the permission callbacks can read the
		// position back.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog passes the pending code as the permission request code, so the
			// result arrives in onRequestPermissionsResult under that same code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio263650.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
        {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code applies
			// nothing.
			switch(requestCode)
			{
			case 1:
				applyAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applyAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applyAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Checks mounted external storage, a playlist and a valid row, then refuses live streams and
	 * refuses a ringtone without telephony; otherwise a service is started with the item, folder
	 * and sound type.
	 */
	private void applyAsSound(int position, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem audioItem = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if(audioItem != null)
				{
					// Live streams cannot be used as sounds; the toast names the sound type that
					// was asked for.
					if(audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
        {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three sound types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String sound;
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			sound = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			sound = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			sound = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return sound;
	}

	/**
	 * A null URL counts as not different.
	 */
	private boolean isDifferentErrorHtml(String url)
	{
		return (url != null && !url.equals(lastErrorHtml));
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, scrolls to the
	 * saved row, and on a fresh creation may start track 0.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio263650));
			}
			else
            {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences shares = getPreferences(Context.MODE_PRIVATE);
			if(shares != null)
			{
				// The row index saved by saveListState, or 0 when none has been saved.
				int position = shares.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}
			// Track 0 is started only when the service is buffering or paused on a different
			// playlist, and only once, since initialLoad is cleared after.
			if(initialLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isBuffering()
						|| (audioService.isPaused()
						&& !samePlaylist))
				{
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again each time, enables it only when the service is playing this
	 * playlist, and fills in the title, position and duration from the service.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// When the service is on another playlist, the bar is disabled and no listener or
			// updater is set up.
			if(audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
					{
						setTrackTitleText(audioService.getTrackTitle());
					}
					// A position of -1 from the service shows 0:00; the same -1 rule applies to
					// the duration below.
					int seekTo = audioService.getPosition();
					if(seekTo != -1)
					{
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.format(seekTo));
					}
					else
                    {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekTo = audioService.getDuration();
					if(seekTo != -1)
					{
						setTotalTimeText(TimeFormatter.format(seekTo));
					}
					else
                    {
						setTotalTimeText("0:00");
					}
					// The once-a-second updater is started only while playing.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
                {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by code is ignored, and the time text
						// follows the drag even when no seek is sent.
						if(fromUser && audioService != null)
						{
							if(isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
            {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons: pause only while playing this activity's
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
            {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
            {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates position and time, then posts itself again after 1000 ms while the service plays, so
	 * the loop ends on its own when playback stops.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses where present,
	 * then the URI if it is visible. Title "Song" with artist "A" and year "2001" gives "Song (A,
	 * 2001)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String currentlyPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				currentlyPlaying += title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				if(artist != null && artist.length() > 0)
				{
					haveArtist = true;
				}
				if(album != null && album.length() > 0)
				{
					haveAlbum = true;
				}
				if(year != null && year.length() > 0)
				{
					haveYear = true;
				}
				// Separators are added only between parts that exist; album alone gives "Song
				// (B)".
				if(haveArtist || haveAlbum || haveYear)
				{
					currentlyPlaying += " (";
					if(haveArtist)
					{
						currentlyPlaying += artist;
						if(haveAlbum)
						{
							currentlyPlaying += ", " + album;
						}
						if(haveYear)
						{
							currentlyPlaying += ", " + year;
						}
					}
					else if(haveAlbum)
                    {
						currentlyPlaying += album;
						if(haveYear)
						{
							currentlyPlaying += ", " + year;
						}
					}
					else if(haveYear)
                    {
						currentlyPlaying += year;
					}
					currentlyPlaying += ")";
				}
				if(item.isUriVisible())
				{
					if(currentlyPlaying.length() > 0)
					{
						currentlyPlaying += " ";
					}
					currentlyPlaying += item.uri;
				}
			}
			else
			{
				// With no title, only the URI is used.
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					currentlyPlaying += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, currentlyPlaying);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is stored; valueOf throws for a
	 * name that is not a mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences shares = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", MODE_PRIVATE);
		if(shares != null)
		{
			mode = Playlist.RepeatMode.valueOf(shares.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// valueOf returns a mode or throws, so these fallbacks apply only when no preferences
		// object is returned.
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences shares = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", MODE_PRIVATE);
		if(shares != null)
		{
			mode = Playlist.PlaylistMode.valueOf(shares.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the activity's playlist and the service's, updates the icon, stores the
	 * mode, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;
			// The service's playlist is shuffled on its own only when it does not contain the
			// activity's playlist, or when there is no activity playlist.
			if(mode == Playlist.PlaylistMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.contains(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences shares = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", MODE_PRIVATE);
		if(shares != null)
		{
			SharedPreferences.Editor editor = shares.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on tints the icon with the primary colour; off and any other mode use the secondary
	 * colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon, and stores the mode under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences shares = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", MODE_PRIVATE);
		if(shares != null)
		{
			SharedPreferences.Editor editor = shares.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK get the primary colour, OFF the
	 * secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			switch(mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * -1 means no swatch colour, leaving the control bar background unchanged; the contrast colour
	 * is still applied to the icons.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(contrastColor);
	}

	/**
	 * Picks the primary icon colour from the argument, or from the toolbar theme when it is -1,
	 * derives the secondary colour from the theme, and tints every control.
	 */
	private void applyToolbarColor(int iconColor)
	{
		if(iconColor == -1)
		{
			int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				primaryIconColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.resolveTheme(this, theme));
			}
		}
		else
        {
			primaryIconColor = iconColor;
		}
		// Without a toolbar theme attribute the secondary colour stays equal to the primary.
		secondaryIconColor = primaryIconColor;
		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			secondaryIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.resolveTheme(this, theme), primaryIconColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if(view != null)
		{
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if(view != null)
		{
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(primaryIconColor);
		}

		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if(trackTime != null)
		{
			trackTime.setTextColor(primaryIconColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if(view != null)
		{
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if(view != null)
		{
			view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view != null)
		{
			view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(primaryIconColor);
		}
	}

	/**
	 * The view is cached after its first lookup; a layout without it leaves the text unset.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the text as statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * When the menu item is not there yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
        {
			progressWhenReady = true;
		}
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays and save it afterwards,
	 * then shows refresh progress until the manager reports back.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio263650_PlaylistManager.class);
		// The manager is seeded with a playlist carrying only the key, expansion type, modes and
		// owner class.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio263650/playlist_745790_495624_263650";
		builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio263650_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263650_track_files);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263650_track_titles);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263650_track_descriptions);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263650_track_types);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263650_playlist.json");
		// SAVE_AFTER_EXPANDING is true, so the expanded playlist is saved to the same file the
		// load action reads.
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR".equals(action))
			{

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
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's own, a
	 * missing one starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: it is true when the service has no
				// playlist or is on the old version of this one, and the new list is then forced
				// onto the service.
				boolean overrideNeeded = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static slot; a null there leaves
				// everything unchanged.
				Playlist managedPlaylist = Audio263650_PlaylistManager.getCurrentPlaylist();
				if(managedPlaylist != null)
				{
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					// Done after syncServicePlaylist so the service ends on this exact instance
					// even when the sync returned early.
					if(overrideNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					setupSeekBar();
					if(audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so it is built by expansion instead.
				expandPlaylist();
			}
			else if("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same merge as a load, without re-saving, and the refresh progress is hidden
				// afterwards.
				boolean overrideNeeded = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist managedPlaylist = Audio263650_PlaylistManager.getCurrentPlaylist();
				if(managedPlaylist != null)
				{
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if(overrideNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned back into an enum; only ERROR_EXPANDING has an effect.
				String statusString = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch(status)
					{
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the file system and with what the service
	 * is doing, and refreshes the list only if a record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by the creator before execute; the task reads this activity's fields from its worker
		 * thread.
		 */
		Audio263650 activity;

		/**
		 * Returns true when any cache record was changed, which lets onPostExecute redraw the
		 * rows.
		 */
		@Override
		protected Boolean doInBackground(Void... unused)
		{
			boolean result = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean removeOrphanedFiles = CachePreferences.shouldRemoveOrphanedFiles();
				boolean downloadUndownloaded = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// When the service is on another playlist, an empty item is compared, so no
					// track here counts as current.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem item = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int tracks = activity.playlist.size();
					// Cancellation is checked before each track so a cancel from onStop stops the
					// loop early.
					for(int index = 0; index < tracks; index++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(item);
							// The current-track and live-state steps below run even for items the
							// cache has no record of.
							if(activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.cached && (!removeOrphanedFiles || !activity.cachedFileExists(uri)))
								{
									activity.cacheService.setCached(uri, false);
									result = true;
								}
								CacheItem.CacheItemState currentState = cacheItem.state;
								// With auto-download on, queued non-live downloadable items are
								// started without autoplay.
								if(downloadUndownloaded
									&& currentState == CacheItem.CacheItemState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.source.isLive())
									{
										activity.cacheService.downloadFile(audioItem.uri, false, false);
									}
								}
								else if((currentState == CacheItem.CacheItemState.PLAYING
									|| currentState == CacheItem.CacheItemState.STREAMING)
									&& (!playingPlaylist || !currentTrack))
								{
									// A track marked playing or streaming that is no longer the
									// service's current track is marked stopped.
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									result = true;
								}
							}
							// The current track's record follows the service: streaming or playing
							// while playing, and paused while paused.
							if(playingPlaylist && currentTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										result = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
                {
					// Without the audio service only the cached flags are checked.
					int tracks = activity.playlist.size();
					for(int index = 0; index < tracks; index++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(activity.cacheService.hasItem(uri)
								&& activity.cacheService.getItem(uri).cached
								&& (!removeOrphanedFiles || !activity.cachedFileExists(uri)))
							{
								activity.cacheService.setCached(uri, false);
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * A cancelled task or one with no changes leaves the list untouched.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!isCancelled() && result)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Updates the controls from the service's broadcasts, but only while the service is playing
	 * this activity's playlist; broadcasts for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every branch below is skipped unless the service's playlist is this activity's.
			if(isPlayingPlaylist())
			{
				if("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
					// The state name from the broadcast must be a PlaybackState name, or valueOf
					// throws.
					AudioService.PlaybackState newState = (AudioService.PlaybackState.valueOf(stateName));
					switch(newState)
					{
						case Preparing:
						{
							if(audioService != null)
							{
								setTrackTitleText(audioService.getTrackTitle());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped:
						{
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;
						}
						case Playing:
						{
							setupSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						}
						case Paused:
						{
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						}
						default:
							break;
					}
					// The rows are redrawn after every state change so their per-track state is
					// current.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra defaults to 0 when missing.
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					autoLoadEnabled = true;
					String newText = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string; a non-empty one is blanked when the
					// service is stopped and the title already shows something other than
					// no_track.
					if(newText == null || newText.length() == 0)
					{
						newText = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
							{
								newText = "";
							}
						}
					}
					setTrackTitleText(newText);
				}
				else if("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the track title; a missing message changes
					// nothing.
					String text = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE");
					if(text != null)
					{
						setTrackTitleText(text);
					}
				}
			}
		}
	}
}

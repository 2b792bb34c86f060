package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.misavio.laguBTSkorea.BTSkorea.Playlist.PlaylistBuilder;
import com.misavio.laguBTSkorea.BTSkorea.Playlist.PlaylistLoader;
import com.misavio.laguBTSkorea.BTSkorea.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio263652_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names, and also the SharedPreferences file where
	 * setStatus stores the status.
	 */
	public final static String NAME = "com.misavio.laguBTSkorea.BTSkorea.Audio263652.PlaylistManager";

	public final static String ACTION_LOAD = NAME + ".action.LOAD";
	public final static String ACTION_SAVE = NAME + ".action.SAVE";
	public final static String ACTION_EXPAND = NAME + ".action.EXPAND";
	public final static String ACTION_CANCEL = NAME + ".action.CANCEL";

	public final static String EXTRA_FILENAME = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID";
	public final static String KEY_STATUS = "STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast" + ".PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast" + ".PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast" + ".PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast" + ".PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = NAME + ".broadcast" + ".ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long. This is the
	 * default for EXTRA_MAX_AGE_MILLISECS.
	 */
	public final static long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24
																				// hours

	public Audio263652_PlaylistManager() {
		super("Audio263652_PlaylistManager");
	}

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 * Nothing here resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist. It
	 * is replaced only on a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param uri
	 *            the URI and filename of the playlist that is to be loaded.
	 * @return the playlist (if loaded).
	 */
	private Playlist loadPlaylist(String uri, long maxAgeMillisecs) {
		Playlist result = null;

		// Load the playlist
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}

		try {
			// Taken before open, so the age is measured against the moment the load began.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, uri);

			// A loader can stop without throwing. The result is then null, and a failure sets
			// ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				return result;
			}

			long playlistAge = now - playlistLoader.timestamp;
			// A maxAgeMillisecs of zero or less turns off the age check. A timestamp in the future
			// (negative age) counts as stale. Example: with the default limit, an age of
			// 90,000,000 ms is stale.
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				// Playlist is stale
				setStatus(PlaylistManagerStatus.STALE);
			} else {
				// read runs only for a fresh playlist. A stale one returns null with status STALE.
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Gets the current status of the playlist manager.
	 * 
	 * @param contextWrapper
	 *            the context.
	 * @return the status.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, Service.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// The stored string must name a PlaylistManagerStatus constant; setStatus writes it
			// that way.
			status = PlaylistManagerStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String fileUri) {
		// Null or empty input sets ERROR_SAVING and broadcasts the error without creating a
		// loader.
		if (playlist == null || fileUri == null || "".equals(fileUri)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileUri, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);

		// Save the current playlist
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, fileUri);
			setStatus(PlaylistManagerStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileUri);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileUri, null);
		}
	}

	/**
	 * Sets the status of the playlist manager.
	 * 
	 * @param status
	 *            the status to set.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		// The status is kept both in the field, for broadcastError, and in SharedPreferences, for
		// the static getStatus queries.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(NAME, Service.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param fileUri
	 *            the URI of the file.
	 * @param playlistId
	 *            the playlist identifier.
	 */
	private void broadcastError(String fileUri, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's current value, so setStatus must run before each call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileUri != null) {
			intent.putExtra(EXTRA_FILENAME, fileUri);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Determines whether the playlist manager is expanding a playlist.
	 * 
	 * @param contextWrapper
	 *            the context.
	 * @return <code>true</code> if expanding a playlist, otherwise
	 *         <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Determines whether the playlist manager is loading a playlist.
	 * 
	 * @param contextWrapper
	 *            the context.
	 * @return <code>true</code> if loading a playlist, otherwise
	 *         <code>false</code>.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistManagerStatus pmgrStatus = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (pmgrStatus == PlaylistManagerStatus.LOADING) || (pmgrStatus == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Determines whether the playlist manager is saving a playlist.
	 * 
	 * @param contextWrapper
	 *            the context.
	 * @return <code>true</code> if saving a playlist, otherwise
	 *         <code>false</code>.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistManagerStatus pmgrStatus = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand can end in savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (pmgrStatus == PlaylistManagerStatus.SAVING) || (pmgrStatus == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel tasks and clean up
		if ((status != PlaylistManagerStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelReason = CancelReason.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading a playlist
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileUri = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (fileUri == null || "".equals(fileUri)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileUri, null);
					return;
				}

				// Load playlist
				Playlist newPlaylist = loadPlaylist(fileUri, maxAgeMillisecs);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Loading or expanding the playlist was cancelled
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(fileUri, null);
				} else if (newPlaylist == null) {
					// An error occurred

					// Broadcast playlist not loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the reason for the null result: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileUri);

					sendBroadcast(broadcast);
				} else {
					// Playlist loaded successfully

					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, fileUri);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding a playlist
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Works on a snapshot, so a later change to currentPlaylist does not affect this
				// expand.
				Playlist pl = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String fileUri = null;
				if (pl != null) {
					playlistId = pl.id;
					// Each of the four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray rejects it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileUri = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// calls savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fileUri) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						newPlaylist = null;
						// Cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistBuilder(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								PlaylistBuilder expander = playlistExpander;
								expander.description = pl.description;
								expander.link = pl.link;
								expander.creator = pl.creator;
								expander.artwork = pl.artwork;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// An expander cancel takes priority over a null result, so the broadcast reports
				// CANCELLED_EXPANDING.
				if (pl != null && playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (cancelled && pl != null) {
					// Cancelled before the build, and already reported as CANCELLED_EXPANDING
				} else if (newPlaylist == null) {
					// An error occurred
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Playlist expanded successfully
					setStatus(PlaylistManagerStatus.EXPANDED);

					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcast);
					}

					// The EXPANDED broadcast goes out before saving, so receivers see the expand
					// even if the save then fails.
					if (saveAfterExpanding) {
						// Save the expanded playlist
						savePlaylist(newPlaylist, fileUri);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving a playlist
				setStatus(PlaylistManagerStatus.SAVING);
				String fileUri = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileUri);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives. onHandleIntent would only
		// see it after the queued work finished, so cancellation is applied here.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelReason = CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist loading, expanding and saving on the service's worker thread, one queued request
 * at a time, chosen by the intent action, and reports each outcome by broadcast. The static
 * current playlist is the shared state: LOAD fills it from a file, EXPAND builds a new playlist
 * from it plus string-array resources and can save the result, and SAVE writes it out. Each step
 * records a status in a volatile field and in private shared preferences, so other components can
 * query progress through the static readers. CANCEL is acted on in onStartCommand, on the main
 * thread, by setting a flag and signalling the active loader or expander.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background
 * thread with the capability to load and save playlists and also expand
 * playlists.
 */
public class Audio263653_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance; replaced after a successful load or
	 * expansion, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread; holds the latest loader, whether used for
	 * loading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a CANCEL request; nothing shown clears it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcasts read this copy.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Get the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Load a playlist from a file unless it is older than the maximum age
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// Returns null with status NOT_FOUND, STALE or ERROR_LOADING, or null with the caller's
		// LOADING status left in place when the loader was cancelled without failing. A
		// maxAgeMillis of zero or less disables the age check.
		Playlist playlist = null;

		// Stored in the field before loading so a CANCEL arriving meanwhile can flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when loading started, not when it
				// ended.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
				} else {
					// Example: timestamp 1000 ms before now and maxAgeMillis 86400000 gives age
					// 1000, within range, so FRESH; a timestamp later than now gives a negative
					// age and counts as STALE.
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 ||
							(age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
					} else {
						playlist = null;
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Read the last stored status of the playlist manager.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper wrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// The preference file name and the STATUS key must match those used in setStatus.
		final SharedPreferences prefs = wrapper.
				getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusString = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistManagerStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * Set the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty name fails at once; the error broadcast carries
		// whatever name was given, omitting it when null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);

		// Stored in the field so onStartCommand can still flag it; onDestroy leaves it alone while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistManagerStatus.SAVED);

				// Broadcast that we saved the playlist
				final Intent intent = new Intent();
				intent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/*
	 * Set the status and store it in the shared preferences
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus called elsewhere sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status.
	 */
	private void broadcastError(final String fileName,
			final String id) {
		// Callers set the status first, since the STATUS extra is taken from the in-memory field;
		// file name and id are added only when non-null.
		final Intent intent = new Intent();
		intent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so after the service stops this keeps reporting the last stored
	 * step.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistManagerStatus status = readStatus(wrapper);
		return (status == PlaylistManagerStatus.LOADING ||
				status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Expansion can end with a save, so both states count as writing.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistManagerStatus status = readStatus(wrapper);
		return (status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING);
	}

	public Audio263653_PlaylistManager() {
		// Names the worker thread IntentService uses for onHandleIntent.
		super("Audio263653_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Force any loader that might be active to stop
		if (status != PlaylistManagerStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader is only flagged, not stopped; one in use while status is SAVING is left
			// unflagged.
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}

		// Force any expander that might be active to stop
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Each branch first stores an in-progress status, then replaces it with a final one or
		// leaves it for the nested call to replace.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				// Load a playlist, by default at most one day old
				String fileName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME");
				// An explicit zero or negative value turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Three cancel signals are checked: the service flag, the loader's own state,
					// and an expander cancelled by the same request.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that we loaded the playlist
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast goes out, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
										fileName);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Broadcast that the playlist was not loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds what loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME",
									fileName);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						// Load cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// Reached with a null or empty file name.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expand a playlist and save it after expansion
				final Playlist originalPlaylist = currentPlaylist;
				// Expansion needs a playlist already loaded or set; without one the error
				// broadcast carries neither name nor id.
				if (originalPlaylist != null) {
					// Captured up front so error broadcasts can name the playlist even when
					// building yields null.
					final String id = originalPlaylist.id;
					// A missing extra leaves id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFileName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME");
					// A null name passes this test, since "".equals(null) is false; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(newFileName) &&
									intent.getBooleanExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Playlist playlist;

					// A cancel that arrived before this request was handled skips building
					// entirely.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a CANCEL during addTracks or
							// build can reach it; the new playlist keeps the original's id and
							// name.
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder playlistExpander = expander;
								playlistExpander.creator = originalPlaylist.creator;
								playlistExpander.link = originalPlaylist.link;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.artwork = originalPlaylist.artwork;
								playlist = playlistExpander.
										addTracks(files, titles, descriptions, trackTypes).
										build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Checked after building, catching a cancel that arrived while tracks were
					// being added.
					if (expander != null && expander.isCancelled()) {
						// Expansion cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						// Expansion completed
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// Broadcast that we expanded the playlist
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, and the save follows the EXPANDED
							// broadcast, so receivers hear of the expansion before any SAVED or
							// error broadcast.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(expandedIntent);
							if (saveAfterExpanding) {
								savePlaylist(playlist, newFileName);
							}
						} else if (!cancelled) {
							// A cancel before the build was already reported as CANCELLED_EXPANDING.
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; a null one ends as ERROR_SAVING through
				// savePlaylist.
				setStatus(PlaylistManagerStatus.SAVING);
				// Save a playlist
				final String fileName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued for
	 * onHandleIntent, which is why a cancel can reach work already in progress. The CANCEL intent
	 * is still passed on and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent,
			final int flags,
			final int startId) {
		// Cancel stuff
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Cancel loading playlist
				if (loader != null) {
					// Notify that there is a cancel request
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				// Cancel playlist expander
				if (expander != null) {
					expander.cancel();
				}
				// Calling stopSelf() without a start id asks the system to stop the service,
				// leading to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * A background service that loads, expands, saves and cancels a playlist, chosen by the action
 * string of each incoming intent. Each step records a PlaylistManagerStatus both in a volatile
 * field and in a private SharedPreferences entry, so other components can poll it through the
 * static getStatus and is… helpers. Results go out as broadcast intents that carry the file name,
 * the status or the playlist id. The loaded or expanded playlist is kept in a static field shared
 * across service instances, and EXPAND builds on that field, so it needs a prior LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, which sets flags that the worker
 * thread checks in onHandleIntent.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio263650_PlaylistManager extends IntentService
{

    /**
     * Shared by every instance and read by callers through getCurrentPlaylist. A successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the thread that delivers onStartCommand and read on the onHandleIntent worker
     * thread; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, used for both loading and saving, so onDestroy and a cancel
     * can reach whichever is active.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistManagerStatus status;

    public Audio263650_PlaylistManager()
    {
        super("Audio263650_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old. A failed
     * load sets ERROR_LOADING; a cancelled one sets no status, so the caller reports the cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with the default one-day maximum of 86400000 ms, an age of 90000000
                    // ms is STALE and null is returned. A negative age, from a timestamp later
                    // than now, is also STALE.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                } else
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistManagerStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistManagerStatus defaultStatus = PlaylistManagerStatus.UNKNOWN;
        // This preference file name and the STATUS key must match the ones setStatus writes.
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager", MODE_PRIVATE);
        // The stored string is turned back into the enum with valueOf, so it must be a constant
        // name as written by setStatus.
        return preferences != null && preferences.contains("STATUS")
                ? PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())) : defaultStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                // On success the method returns early. An IOException falls through to the same
                // ERROR_SAVING path as bad arguments.
                playlistLoader.save(this, fileName);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra uses the status field, so every caller sets the failure status before calling
        // this.
        intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistManagerStatus currentStatus = getStatus(contextwrapper);
        return currentStatus == PlaylistManagerStatus.LOADING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistManagerStatus currentStatus = getStatus(contextwrapper);
        return currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so only a pending or running load is
        // marked cancelled.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent returns without touching the status.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistManagerStatus.LOADING);
            String fileName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME");
            // Default maximum age: one day.
            long maxAgeMillis = intent.getLongExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // The cancel checks come before the null check, so a cancelled load is reported as
                // CANCELLED_LOADING, not as not loaded. A builder cancelled during an earlier
                // EXPAND also counts.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else
                if (playlist == null)
                {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    notLoaded.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoaded);
                } else
                if (playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new one. The status stays FRESH.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(loaded);
                }
            } else
            {
                // A missing or empty file name counts as a load error.
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else
        if ("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // A local copy keeps this expansion working on one playlist even if setCurrentPlaylist
            // runs meanwhile.
            Playlist current = currentPlaylist;
            if (current != null)
            {
                String playlistId = current.id;
                int filesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null file name passes this test, because "".equals(null) is false.
                // savePlaylist later rejects it with ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // A cancel that arrived before expansion starts is reported here. playlist is then
                // null, which the final else-if uses to avoid a second error report.
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                } else
                if (current != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new builder reuses the current playlist's id and name, so the
                        // expanded playlist replaces the current one under the same id.
                        playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (playlistExpander != null)
                        {
                            // The four string arrays come from resource ids given as intent
                            // extras. They go to addTracks in file, title, description and type
                            // order.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            // The remaining metadata is copied from the current playlist so the
                            // expansion does not lose it.
                            builder.description = current.description;
                            builder.artwork = current.artwork;
                            builder.creator = current.creator;
                            builder.category = current.category;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
                // The builder's cancel flag is checked first, so a cancel during the build is
                // reported even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (playlist != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    Intent expanded = new Intent();
                    expanded.setAction("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expanded.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(expanded);
                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, fileName);
                    }
                } else
                if (!cancelled)
                {
                    // A cancel before the build was already reported as CANCELLED_EXPANDING.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                // With no current playlist there is nothing to expand.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if ("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again when its arguments are valid; with a null playlist or
            // bad name, the status ends as ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME"));
        } else
        if ("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs even while onHandleIntent is busy on its worker thread, so a cancel
        // takes effect at once instead of waiting behind queued work.
        if (intent != null && "com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // builder that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it also reaches onHandleIntent, which
        // just returns for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

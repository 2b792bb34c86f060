/*
 * Runs playlist loading, expansion from string-array resources and saving inside an IntentService,
 * where the action of each queued intent picks the branch in onHandleIntent. Results leave as
 * broadcasts in the default category. The latest step is written to SharedPreferences so that the
 * static readStatus helpers can report it to other components. The loaded or expanded playlist is
 * kept in a static field that a later EXPAND or SAVE reads, so a LOAD, or a call to
 * setCurrentPlaylist, must come first. Cancellation arrives through onStartCommand, which runs
 * apart from the queued work and flags the volatile loader and expander that the worker also uses.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Classe de suporte às operações de carregamento, expansão e gravação do playlist.
 */
public class Audio263654_PlaylistManager extends IntentService
{
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio263654_PlaylistManager()
    {
        super("Audio263654_PlaylistManager");
    }

    /**
     * These actions select the branch in onHandleIntent. CANCEL is acted on in onStartCommand and
     * then still queued, where it does nothing.
     */
    public static final String ACTION_CANCEL = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.EXPAND";

    /**
     * The preferences file and the key under which the name of the status enum constant is stored.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";
    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; the filename and the
     * playlist id travel in both directions.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in milliseconds; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_MANAGER_BROADCAST_LOADED = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_SAVED = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These are written on the main thread by onStartCommand and onDestroy and read by the worker
     * in onHandleIntent, hence volatile. cancelled is never reset, so once it is set, every later
     * LOAD or EXPAND on this instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors what setStatus last stored and is sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * The same field holds the loader for a load and the wrapper for a save, since savePlaylist
     * replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so any context wrapper can query the persisted state without binding to the service.
     * It returns UNKNOWN when the key is absent. The stored string comes only from setStatus
     * through name(), so valueOf maps it back to the same constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,
                MODE_PRIVATE);

        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS))
        {
            status = PlaylistManagerStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The field is updated first, so broadcasts sent later in the same call carry the new value.
     * commit() then writes synchronously, so a readStatus right after returns it.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last step written
     * even by an instance that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * The current status name lets receivers tell which failure or cancel happened. The filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. A LOAD, EXPAND and SAVE
     * queued together therefore run in arrival order, and each sees the currentPlaylist left by
     * the one before.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before the file is read, so isLoadingOrExpanding reports true during the
                // read.
                setStatus(PlaylistManagerStatus.LOADING);

                final String loadFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // por omissão, um dia
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE,
                        86400000L);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (loadFileName != null && !"".equals(loadFileName))
                {
                    Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAge);

                    // A cancel can arrive while loadPlaylist runs, so the flags are checked after
                    // it returns. Any one of them discards the result, even a loaded playlist, and
                    // replaces the status that loadPlaylist set with CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        // A null result means loadPlaylist stored a reason such as NOT_FOUND,
                        // STALE or ERROR_LOADING. The not-loaded broadcast carries that reason.
                        if (loadedPlaylist != null)
                        {
                            // broadcast com o playlist carregado
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);

                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only here, so a failed load leaves the previous playlist in
                            // place for EXPAND and SAVE.
                            currentPlaylist = loadedPlaylist;

                            loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, loadFileName);

                            this.sendBroadcast(loadedIntent);
                        }
                        else
                        {
                            // broadcast do playlist não carregado
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, loadFileName);

                            this.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion builds a new playlist with the base playlist's id, name and metadata,
                // then adds tracks read from four string-array resources.
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist basePlaylist = currentPlaylist;
                String basePlaylistId = null;

                if (basePlaylist != null)
                {
                    basePlaylistId = basePlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String saveFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean doSave = !"".equals(saveFileName) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist = null;

                    // A cancel that came before the build is reported here, and expandedPlaylist
                    // stays null.
                    if (cancelled)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder is stored in the field before the arrays are read, so a
                            // cancel from onStartCommand or onDestroy during addTracks or build
                            // reaches it.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.name);

                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] textTitles = resources.getStringArray(titlesResId);
                                String[] textDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the base metadata so the expanded playlist keeps its
                                // creator, version, description and artwork.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.creator = basePlaylist.creator;
                                builder.version = basePlaylist.version;
                                builder.description = basePlaylist.description;
                                builder.artwork = basePlaylist.artwork;

                                expandedPlaylist = builder
                                        .addTracks(fileNames, textTitles, textDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a builder cancelled during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // broadcast com o playlist expandido
                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);

                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Becomes the input for any later SAVE, which then writes the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        this.sendBroadcast(expandedIntent);

                        // Runs after the expanded broadcast on the same thread. The status then
                        // moves on to SAVING, and finally to SAVED or ERROR_SAVING.
                        if (doSave)
                        {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else if (!cancelled)
                    {
                        // A cancel before the build was already reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    // No base playlist exists because no LOAD or setCurrentPlaylist has stored
                    // one.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);

                // Whatever currentPlaylist holds is written. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING inside savePlaylist.
                Playlist playlistToSave = currentPlaylist;
                final String saveFileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                savePlaylist(playlistToSave, saveFileName);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // este caso não faz nada (o processo é cancelado em onStartCommand()).
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy() // overrides Service.onDestroy()
    {
        // Marking the loader is skipped while the status is SAVING, which leaves a save in
        // progress untouched. The loader is flagged through cancelReason, while the expander gets
        // cancel(), and only if it is still pending or running.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) // overrides Service.onStartCommand(Intent, int, int)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, ahead of the
            // queue. Setting these flags therefore reaches a job that is running in onHandleIntent
            // right now. stopSelf then ends the service, which leads to onDestroy.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;

                if (expander != null)
                    expander.cancel();

                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent; without this call no LOAD, EXPAND
        // or SAVE would run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing (NOT_FOUND), stale (STALE), unreadable or failed
     * (ERROR_LOADING), or when the header read was cancelled. The status set here tells these
     * cases apart; a cancel is left to the caller.
     */
    private Playlist loadPlaylist(String filename, final long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field before load, so a cancel from the main thread can reach this loader
        // while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The current time is taken before the read, so the read's own duration doesn't
                // count toward the age. For example, with maxAge 86,400,000 and a saved timestamp
                // of now minus 90,000,000, elapsedTime is 90,000,000, which exceeds maxAge, so the
                // status becomes STALE and null is returned.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load that did not fail sets no status here. LOADING stays in place,
                // and the caller's cancel check reports it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long elapsedTime = (now - loader.timestamp);

                    if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge))
                    {
                        // elapsedTime < 0 significa que o relógio do telemóvel
                        // foi retardado desde que o playlist foi gravado;
                        // nesse caso o playlist é também considerado obsoleto.

                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // Caught before the general IOException, of which it is a subclass, so a missing
                // file is told apart from a read error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && (filename != null && !"".equals(filename)))
        {
            setStatus(PlaylistManagerStatus.SAVING);

            // A loader wrapping the playlist replaces the field, so onStartCommand and onDestroy
            // see it as the current loader during the write.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistManagerStatus.SAVED);

                    // broadcast com o playlist gravado
                    Intent savedIntent = new Intent();

                    savedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);

                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                    this.sendBroadcast(savedIntent);
                    // Returning here skips the error tail. Every other path, including an
                    // IOException from save, ends in ERROR_SAVING and an error broadcast.
                    return;
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}

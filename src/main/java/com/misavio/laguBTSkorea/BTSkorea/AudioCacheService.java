/*
 * Keeps a map of audio cache entries keyed by source URI and coordinates three helper services
 * through intents and broadcasts: FileDownloader fetches files, AudioCacheLoader reads a saved map
 * from a named file, and AudioCacheSaver writes the map out. Commands arrive either through
 * onStartCommand actions or through direct calls on the bound service, and the CacheConnection
 * methods delegate to the current map. Results come back as broadcasts to the three inner
 * receivers registered in onCreate, which update item state or swap in a loaded map and then
 * re-broadcast under this service's own actions. Switching cache files is sequenced: requestFile
 * saves the loaded map first and records the new name in pendingLoad, and the saver receiver
 * starts that load once the save reports any outcome.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection {

    /**
     * Current entry map, read and written by every delegate method; it is replaced wholesale when
     * a load completes and set to null in onDestroy. Only AudioCacheMap instances are ever
     * assigned here, which is what lets startSave cast it.
     */
    private CacheConnection cache;
    private final Handler handler;
    /**
     * Name of the file whose contents are now in cache; empty means nothing has been loaded yet.
     * It is set only when a LOADED broadcast matches loadingFile.
     */
    private String loadedFile;
    /**
     * Name of the load in flight, or empty when idle; it blocks duplicate loads and is matched
     * against result broadcasts so stale ones are ignored.
     */
    private String loadingFile;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * External listener that gets each status change after it has been broadcast.
     */
    private CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight, or empty when idle; used like loadingFile for duplicate
     * suppression and matching results.
     */
    private String savingFile;

    // File to load once the current save has finished
    private String pendingLoad;

    /**
     * loadingFile and savingFile stay null until onCreate sets them to empty; equals(null) is
     * false, so the duplicate checks still pass before then.
     */
    public AudioCacheService()
    {
        super();
        cache = new AudioCacheMap();
        handler = new Handler();
        loadedFile = "";
        pendingLoad = "";
    }

    /**
     * From API 33 the three-argument overload takes an export flag; RECEIVER_NOT_EXPORTED limits
     * these receivers to broadcasts sent by this app, while older releases use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra and records the target name;
     * completion is reported later to AudioCacheSaverReceiver. A null or empty name, or a null
     * cache, does nothing.
     */
    private void startSave(String filename)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            // A second request for the same file while its save is still in flight is dropped, so
            // only one saver run per file is outstanding.
            if(filename.equals(savingFile))
                return;

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is sent as it stands now; changes made after this call are not part of this
            // save.
            saveIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saveIntent);
        }
    }

    /**
     * Like the other CacheConnection methods below, this forwards to the current map and falls
     * back to a neutral value (empty item, empty string, false or NONE) when cache is null, as it
     * is after onDestroy.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }


    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no specific
     * message to pass on.
     */
    final void broadcastError() {

        Intent broadcast = new Intent();
        broadcast.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILE", "");

        sendBroadcast(broadcast);

    }

    /**
     * The status travels as its enum name, so receivers must turn it back with
     * CacheItemState.valueOf.
     */
    final void broadcastStatus(String uri, CacheItem.CacheItemState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATUS", status.name());
        broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILE", uri);

        sendBroadcast(broadcast);
    }

    @Override
    public final void setProgress(final String uri, int progress) {
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final boolean hasItem(final String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final void updateProgress(String uri, int progress, CacheItem.CacheItemState status) {
        if(cache != null)
            cache.updateProgress(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheItemState status) {
        if(cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if(cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if(cache != null)
            cache.setCached(uri, cached);
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri): "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createFileName(String uri) {
        return cache != null ? cache.createFileName(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file; the new map arrives later through
     * AudioCacheLoaderReceiver. The same guards as startSave apply, and a repeat request for the
     * file already loading is dropped.
     */
    final void startLoad(String filename)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            if(filename.equals(loadingFile))
                return;

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loadIntent);

            // Clearing pendingLoad here keeps the saver receiver from starting this same load a
            // second time when the current save ends.
            if(filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    /**
     * The name must not be null, since its length is read first. With nothing loaded the file is
     * loaded at once; otherwise the loaded map is saved first. Example: loadedFile is "a.dat" and
     * "b.dat" is requested, so pendingLoad becomes "b.dat" and a.dat is saved; when the saver
     * reports on a.dat, b.dat is loaded. Requesting "a.dat" again only clears pendingLoad.
     */
    public final void requestFile(String filename)
    {
        if(filename.length() > 0)
        {
            if((loadedFile == null || loadedFile.length() == 0))
                startLoad(filename);
            else
            {
                // Save the current cache first; the requested file is loaded afterwards
                if(!filename.equals(loadedFile))
                {
                    // Set before startSave, so even when a save of loadedFile is already running
                    // and startSave returns early, the most recent request is the one loaded when
                    // that save ends.
                    pendingLoad = filename;
                    startSave(loadedFile);
                } else
                    pendingLoad = "";
            }
        }

    }

    /**
     * Only an item in DOWNLOADING state causes a CANCEL action to be sent to FileDownloader; the
     * downloader's CANCELLED broadcast then sets the item to CANCELLED in FileDownloaderReceiver.
     * Any other state, or a null or empty uri, leaves everything unchanged.
     */
    public final void cancelDownload(final String uri) {

        if(cache == null || uri == null || uri.length() <= 0)
            return;

        final CacheItem.CacheItemState status = cache.getStatus(uri);
        if(status == CacheItem.CacheItemState.QUEUED) {

        }
        else if(status ==CacheItem.CacheItemState.DOWNLOADING)
        {
            Intent cancelDownloadIntent = new Intent("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
            startService(cancelDownloadIntent);
        }

        }

    /**
     * Returns whether the item was marked cached when called, not whether the file was removed;
     * the FileDeleter callback reports that outcome separately as a DELETED or ERROR broadcast.
     * Nothing happens when caching is disabled in CachePreferences or the entry has no path.
     */
    public final boolean deleteFile(final String uri) {
        if(cache == null || uri == null || uri.length() <= 0)
            return false;

        if(!CachePreferences.isEnabled())
            return false;


        boolean cached = cache.isCached(uri);
        if(cached) {
            final String path = cache.getPath(uri);
            if(path != null && path.length() > 0) {
                File toDelete = new File(path);
                if(toDelete.exists())
                {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // A successful delete sets the entry back to not cached and READY, and
                            // the DELETED broadcast carries both the uri and the removed path.
                            if(deleted) {
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.CacheItemState.READY);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
                                broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH", path);
                                sendBroadcast(broadcast);
                                return;
                            }

                            // The error message is built from the path, while the FILE extra
                            // carries the uri, so listeners can match the failure to the entry.
                            String message = getString(R.string.unable_to_delete_file,  path);
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILE", uri);
                            sendBroadcast(broadcast);

                            }
                    })).execute(path);
                }
                else
                {
                    // The file is already gone from disk, so the entry is simply marked as not
                    // cached and READY without a broadcast.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.CacheItemState.READY);
                }


            }
        }
        return cached;
    }

    /**
     * Returns true when a cached copy was reported or a download was handed to FileDownloader,
     * false for a null or empty uri, a null cache, or caching disabled. The downloader's progress
     * and results come back through FileDownloaderReceiver.
     */
    public final boolean downloadFile(final String uri, boolean overWrite, boolean play) {
        if(cache == null || uri == null || uri.length() <= 0)
            return false;

        // With overWrite false, an entry marked cached whose file still exists is reported as
        // ALREADY_IN_CACHE and no download starts; this check comes before the CachePreferences
        // check. If the file is missing, the method falls through and downloads it again.
        if(!overWrite) {
            boolean cached = cache.isCached(uri);
            if(cached) {
                final String path = cache.getPath(uri);
                File file = new File(path);
                if(file.exists())
                {
                    cache.setStatus(uri, CacheItem.CacheItemState.READY);
                    Intent broadcastAlreadyIntent = new Intent();
                    broadcastAlreadyIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastAlreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastAlreadyIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
                    broadcastAlreadyIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH", path);
                    broadcastAlreadyIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", play);
                    sendBroadcast(broadcastAlreadyIntent);
                    return true;
                }
            }
        }
        if(!CachePreferences.isEnabled())
            return false;

        // The entry is set to QUEUED before any intent is sent, and cancelDownload treats QUEUED
        // and DOWNLOADING differently.
        cache.setStatus(uri, CacheItem.CacheItemState.QUEUED);
        File cacheDir = new File(cache.getCacheDirPath());
        // Makes sure the cache directory exists before the downloader writes into it; the return
        // value is not checked.
        cacheDir.mkdirs();
        // The name built here is stored with setPath, and TO_PATH is read back with getPath, so
        // the downloader gets whatever value the map keeps for this uri.
        String fileName = cache.createFileName(uri);
        cache.setPath(uri, fileName);
        Intent downloadFileIntent = new Intent(this, FileDownloader.class);
        downloadFileIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
        downloadFileIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH", cache.getPath(uri));
        downloadFileIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ACCEPT_HEADER", "audio/*");
        downloadFileIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", play);
        // The downloader is always told not to overwrite; the overWrite argument only decides
        // whether the cached-copy check above is skipped.
        downloadFileIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        downloadFileIntent.putStringArrayListExtra("com.misavio.laguBTSkorea.BTSkorea.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

        startService(downloadFileIntent);
        return true;
    }

    /**
     * The uri argument goes under the FILENAME key; the loader and saver receivers pass file names
     * here too, so one action covers both cases.
     */
    final void broadcastCancelled(final String uri)
    {
        Intent broadcastDownloadCancelled = new Intent();
        broadcastDownloadCancelled.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.CANCELLED");
        broadcastDownloadCancelled.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDownloadCancelled.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME", uri);

        sendBroadcast(broadcastDownloadCancelled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance and call the CacheConnection
        // methods and requestFile directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // Replaces a missing map or the shared EMPTY instance with a new one, so the listener and
        // later updates are never applied to the shared sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Sets the static directory used by AudioCacheMap to an "audio" folder under the app's
        // private cache dir; it is set before any download can ask for getCacheDirPath.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        // Every status change on the map is broadcast as STATUS_CHANGE first and then passed to
        // the bound listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {

                broadcastStatus(uri, status);
                if(listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance would not register it twice; onDestroy nulls the fields
        // again.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The save and load state is reset when the receivers are set up, so no earlier
                // in-flight name blocks the first request.
                saving = false;
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the map is cleared, so no broadcast handler can
        // reach a null cache afterwards.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The final save runs after the saver receiver is gone, so its outcome is not tracked
        // here, and it must come before cache is set to null, because startSave does nothing
        // without a map. With nothing loaded the name is empty and nothing is saved.
        startSave(loadedFile);
        if(cache != null)
            cache.setListener((CacheListener)null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so every start intent must carry one of the
        // actions below.
        String action = intent.getAction();
        if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.START")) {
        }
        else if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.misavio.laguBTSkorea.BTSkorea_cache.dat";
            startSave(filename);
        }
        else if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.misavio.laguBTSkorea.BTSkorea_cache.dat";
            startLoad(filename);
        }
        else if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.misavio.laguBTSkorea.BTSkorea.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", false);
            downloadFile(uri, overwrite, autoplay);
        }
 else if(action.equals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
            deleteFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service just to redeliver
        // nothing after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }




    /**
     * Turns FileDownloader broadcasts into entry state changes and re-broadcasts the ones
     * listeners need under AudioCache actions. Events for uris the current map does not hold are
     * dropped, such as those for a download started before a different cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    // cache is used without a null check here; this is sound because the receiver
                    // is unregistered in onDestroy before cache is cleared.
                    if(cache.hasItem(uri))
                    {
                        String path = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH");
                        // Status goes to DOWNLOADING only when the downloader actually starts, not
                        // when the request is queued in downloadFile.
                        cache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);
                        Intent broadcastDownloadingIntent = new Intent();
                        broadcastDownloadingIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.DOWNLOADING");
                        broadcastDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastDownloadingIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
                        broadcastDownloadingIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH", path);
                        sendBroadcast(broadcastDownloadingIntent);
                    }
                }
            }
            if("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    if(cache.hasItem(uri))
                    {
                        String path = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH");
                        // The entry is marked cached before its status changes, so a status
                        // listener reacting to DOWNLOADED already sees isCached true. The AUTOPLAY
                        // flag sent with the request is passed through so the listener can decide
                        // whether to play.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean play = intent.getBooleanExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", false);
                        Intent broadcastDownloadedIntent = new Intent();
                        broadcastDownloadedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.DOWNLOADED");
                        broadcastDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastDownloadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", uri);
                        broadcastDownloadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TO_PATH", path);
                        broadcastDownloadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", play);
                        sendBroadcast(broadcastDownloadedIntent);
                    }
                }
            }
            else if("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    if(cache.hasItem(uri))
                    {
                        // No separate AudioCache broadcast is sent for a cancelled download; the
                        // status change is all that is recorded.
                        cache.setStatus(uri, CacheItem.CacheItemState.CANCELLED);
                    }
                }
            }
            else if("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    if(cache.hasItem(uri))
                    {
                        cache.setStatus(uri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the uri; without one the generic
                        // error goes out instead, with an empty FILE extra.
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcastErrorIntent = new Intent();
                            broadcastErrorIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.ERROR");
                            broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastErrorIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE", errorMessage);
                            broadcastErrorIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILE", uri);

                            sendBroadcast(broadcastErrorIntent);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }





    /**
     * Takes the results of AudioCacheLoader runs; only broadcasts whose FILENAME equals
     * loadingFile are acted on, so results of superseded loads are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The loaded map replaces the current one outright; unsaved changes in the old
                    // map are lost unless it was saved first, as requestFile does. A missing extra
                    // would leave cache null and fail on setListener below.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUDIO_CACHE");

                    if(filename.equals(pendingLoad))
                        pendingLoad = "";

                    // The new map gets the same forwarding listener as in onCreate, so status
                    // changes keep reaching broadcastStatus and the bound listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {

                            broadcastStatus(uri, status);
                            if(listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    Intent broadcastLoadedIntent = new Intent();
                    broadcastLoadedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.LOADED");
                    broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastLoadedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME", filename);
                    sendBroadcast(broadcastLoadedIntent);
                    // Loading state is cleared only after the LOADED broadcast, so a load of the
                    // same name that is started from that broadcast's handling is still treated as
                    // a duplicate.
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    // The file name goes out under FILENAME through broadcastCancelled, and then
                    // the service is ready for another load.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Takes the results of AudioCacheSaver runs, matched by name against savingFile. Each of the
     * three outcomes, SAVED, CANCELLED and ERROR, clears the save state and then starts any
     * pendingLoad, so a requested switch of cache file goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    Intent broadcastSavedIntent = new Intent();
                    broadcastSavedIntent.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCache.broadcast.SAVED");
                    broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSavedIntent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME", filename);
                    sendBroadcast(broadcastSavedIntent);
                    // Save state is cleared before startLoad, so the pending load is never blocked
                    // by this save.
                    saving = false;
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        startLoad(pendingLoad);
                        // startLoad has already cleared pendingLoad when it matched; this also
                        // clears it when startLoad returned early, for example because that file
                        // was already loading.
                        pendingLoad = "";
                    }
                }
            } else if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // The error broadcast uses the generic form with an empty FILE extra, so
                    // listeners cannot tell from it which file failed to save.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
